package com.a3650.fsk.io;

import com.a3650.fsk.audio.AudioOperatorImp;
import com.a3650.fsk.conversion.F2FDecodeWithJava;
import com.a3650.fsk.conversion.FskCodeParams;
import com.a3650.fsk.conversion.FskDecode;
import com.a3650.fsk.conversion.FskDecodeImpl;
import com.a3650.fsk.conversion.FskDecodeResult;
import com.a3650.fsk.conversion.SourceQueue;
import com.a3650.fsk.lib.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Queues the recorded audio, decodes it on its own thread and hands out the decoded bytes.
 */
public class FskInputStream {
    static Logger logger = Logger.getLogger(FskInputStream.class);

    /**
     * Thrown by a read that stopRead ended.
     */
    public static class FskInputStreamUserStop extends IOException {
        public FskInputStreamUserStop() {
            super("read stopped by the user");
        }
    }

    private final FskCodeParams fskCodeParams;
    private final SourceQueue sourceQueue = new SourceQueue();
    private final FskDecodeResult fskDecodeResult;
    private FskDecodeImpl decoder;
    private Thread decodeThread;
    private volatile boolean stopReceveData = false;
    private volatile boolean userStop = false;
    private volatile boolean recordReceveData = false;
    private volatile int timeOutTime = 5000;
    private File recordFile;

    FskInputStream(AudioOperatorImp audioOperator, FskCodeParams fskCodeParams, boolean checkHeaderData) {
        this.fskCodeParams = fskCodeParams;
        this.fskDecodeResult = new FskDecodeResult(checkHeaderData);
        audioOperator.setAudioReceiveDataHandler(this::receive);
    }

    private void receive(byte[] data) {
        if (stopReceveData)
            return;
        sourceQueue.put(data);
        if (recordReceveData) {
            try {
                recordFile.getParentFile().mkdirs();
                try (FileOutputStream file = new FileOutputStream(recordFile, true)) {
                    file.write(data);
                }
            } catch (IOException e) {
                logger.error("cannot record to " + recordFile + ": " + e.getMessage());
            }
        }
    }

    /**
     * Starts the decoder that the input's coding names; recording must have started.
     */
    void startDecode() {
        decoder = fskCodeParams.getCommType() == FskCodeParams.CommType.COM_FSK
                ? new FskDecode(fskCodeParams, sourceQueue, fskDecodeResult)
                : new F2FDecodeWithJava(fskCodeParams, sourceQueue, fskDecodeResult);
        decodeThread = new Thread(decoder::beginDecode, "FskDecode");
        decodeThread.setDaemon(true);
        decodeThread.start();
    }

    /**
     * Waits at most the time-out for decoded bytes.
     *
     * @return the number of bytes read, at most len
     * @throws FskInputStreamUserStop when stopRead was called
     * @throws IOException            when nothing came in time
     */
    public int read(byte[] b, int off, int len) throws IOException {
        long end = System.currentTimeMillis() + timeOutTime;
        while (true) {
            if (userStop) {
                userStop = false;
                throw new FskInputStreamUserStop();
            }
            if (len == 0)
                return 0;
            if (fskDecodeResult.getResultSize() > 0)
                return fskDecodeResult.getData(b, off, len);
            if (System.currentTimeMillis() >= end)
                throw new IOException("read time out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }

    /**
     * Ends the read that waits now, or else the next one.
     */
    public void stopRead() {
        userStop = true;
    }

    public void setTimeOutTime(int timeOutTime) {
        this.timeOutTime = timeOutTime;
    }

    /**
     * While true, recorded audio is dropped.
     */
    public void setStopReceveData(boolean stopReceveData) {
        this.stopReceveData = stopReceveData;
    }

    /**
     * Drops the queued audio and decoded bytes, and an earlier decode error.
     */
    public void clear() {
        while (sourceQueue.get() != null)
            ;
        while (fskDecodeResult.getData() != null)
            ;
        fskDecodeResult.setdecodeFlag(FskDecodeResult.DECODING);
    }

    public FskDecodeResult getFskDecodeResult() {
        return fskDecodeResult;
    }

    public void createRecordFilePath(String dir, String name) {
        recordFile = new File(dir, name);
    }

    /**
     * While true, the recorded audio is also appended to the record file.
     */
    public void setRecordReceveData(boolean recordReceveData) {
        this.recordReceveData = recordReceveData;
    }

    void close() {
        if (decoder != null)
            decoder.stopDecode();
        fskDecodeResult.setReadTimerBool(false);
        try {
            // the F2F decoder is shared: let this thread leave it before another link starts
            if (decodeThread != null)
                decodeThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
