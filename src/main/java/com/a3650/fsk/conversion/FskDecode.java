/*
 * Runs a polling loop on the caller's thread until stopDecode clears a volatile flag shared with
 * other threads. Each pass takes one whole chunk from the SourceQueue. When the queue is empty,
 * the loop sleeps 10 ms. Otherwise it hands the chunk to the decode object, then drains every
 * frame that object has ready. Good frames go to the FskDecodeResult, and a checksum error adds a
 * two-byte marker. Each outcome also sets the result's flag, which readers poll.
 */
package com.a3650.fsk.conversion;

import com.a3650.fsk.lib.Logger;

import elvotro.fskcoder.decode;

/**
 * FSK (1200 baud) counterpart of F2FDecodeWithJava: feeds queued PCM to elvotro.fskcoder.decode
 * and queues the frames it finds, without their first and last byte, in the FskDecodeResult.
 */
public class FskDecode implements FskDecodeImpl {
    static Logger logger = Logger.getLogger(FskDecode.class);
    private final SourceQueue sourceQueue;
    private final FskDecodeResult fskDecodeResult;
    private final decode dec = new decode();
    private volatile boolean isDecodeContinue = true;

    public FskDecode(FskCodeParams fskCodeParams, SourceQueue sourceQueue, FskDecodeResult fskDecodeResult) {
        this.sourceQueue = sourceQueue;
        this.fskDecodeResult = fskDecodeResult;
        logger.error("frequency=" + fskCodeParams.getSampleF() + "   band rate=" + fskCodeParams.getBoundRate());
        dec.setSamplePara(fskCodeParams);
    }

    @Override
    public void beginDecode() {
        logger.error("FSK开始解码");
        // Set before the first chunk is taken, so readers see DECODING until a frame has been
        // handled.
        fskDecodeResult.decodeFlag = FskDecodeResult.DECODING;
        // The flag is volatile, so stopDecode on another thread is seen here. The loop ends only
        // after the current chunk's frames are drained or a 10 ms sleep ends.
        while (isDecodeContinue) {
            byte[] source = sourceQueue.get();
            if (source == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends decoding without clearing isDecodeContinue, so
                    // getDecodeState still returns true afterwards.
                    return;
                }
                continue;
            }
            // A chunk that inputsample refuses is not put back; the next chunk is taken.
            if (!dec.inputsample(source, source.length))
                continue;
            dec.getsamples();
            for (decode.DecodeList list = dec.GetFskData(); list != null; list = dec.GetFskData()) {
                // For a ten-byte frame 0x6D, 0, 6, six payload bytes, XOR, the result gets bytes 1
                // to 8. A DECODEOK frame shorter than two bytes is skipped and leaves the flag as
                // it was.
                if (list.DecodeList_flag == decode.DECODEOK && list.DecodeList_result.length >= 2) {
                    fskDecodeResult.addResultWithNoHeader(list.DecodeList_result, 1, list.DecodeList_result.length - 2);
                    fskDecodeResult.decodeFlag = FskDecodeResult.DECODEOK;
                } else if (list.DecodeList_flag == decode.DECODEERR) {
                    fskDecodeResult.decodeFlag = FskDecodeResult.DECODEERR;
                    // a checksum error shows up as two zero bytes, as with F2F
                    fskDecodeResult.addResultWithNoHeader(new byte[2], 0, 2);
                }
            }
        }
    }

    @Override
    public void stopDecode() {
        isDecodeContinue = false;
    }

    @Override
    public boolean getDecodeState() {
        // Reports whether a stop was asked, not whether the decoding thread is still running.
        return isDecodeContinue;
    }

    @Override
    public FskDecodeResult getFskDecodeResult() {
        return fskDecodeResult;
    }
}
