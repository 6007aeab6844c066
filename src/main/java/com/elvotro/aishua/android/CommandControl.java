/*
 * Owns a single audio FSK link to the device as a process-wide singleton and runs framed request
 * and reply exchanges over it. connect builds the socket from one of the preset parameter sets,
 * chosen by communication type; until it succeeds, submit and read return null and write does
 * nothing. closeConnect tears the link down. Replies are framed as a two-byte length followed by
 * that many payload bytes, gathered into shared receive buffers. The exchange methods are
 * synchronized and share those buffers, the stop flag and the in-use flag, which GetUsedState
 * reads without locking.
 */
package com.elvotro.aishua.android;

import android.os.Build;
import android.os.Environment;

import com.a3650.fsk.conversion.FskCodeParams;
import com.a3650.fsk.conversion.FskDecodeResult;
import com.a3650.fsk.io.FskInputStream;
import com.a3650.fsk.io.FskOutputStream;
import com.a3650.fsk.io.FskSocket;
import com.a3650.fsk.lib.Logger;
import com.a3650.fsk.lib.TypeConversion;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class CommandControl {
    public static Logger logger = Logger.getLogger(CommandControl.class);

    /**
     * Encoding the default parameters
     */
    FskCodeParams inf2fCodeParams = new FskCodeParams(2000, 1000, 8000, 2,
            1000, FskCodeParams.CommType.COM_F2F);
    /**
     * Only the two input sets are retuned by setRecFrequency; the output sets keep their
     * constructor values.
     */
    FskCodeParams outf2fCodeParams = new FskCodeParams(2000, 1000, 16000, 2,
            1000, FskCodeParams.CommType.COM_F2F);
    FskCodeParams infskCodeParams = new FskCodeParams(2000, 1000, 8000, 2,
            1000, FskCodeParams.CommType.COM_F2F);
    FskCodeParams outfskCodeParams = new FskCodeParams(2200, 1200, 16000, 2,
            1200, FskCodeParams.CommType.COM_FSK);

    /**
     * Created eagerly, and the private constructor makes getInstance the only way to reach it.
     */
    private static CommandControl instance = new CommandControl();

    private FskSocket socket = null;
    public FskInputStream in = null;
    private FskOutputStream out = null;
    /**
     * Set on entry to connect, submit, write and read, and cleared on their normal returns and on
     * the IO exceptions they rethrow.
     */
    private boolean inused = false;

    public static CommandControl getInstance() {
        return instance;
    }

    private CommandControl() {

    }

    /**
     * Ends the receive loops once a full frame is gathered, on a decode error, or when
     * closeConnect sets it; submit and read reset it on entry.
     */
    private boolean stopReceive = false;
    /**
     * Gathers a whole reply, prefix included. The result of insertEnoughLengthBuffer replaces this
     * field, so it may be a different array after an exchange.
     */
    private byte[] recvAllBuffer = new byte[2048];
    /**
     * Holds one frame per pass: the two length bytes at 0 and 1, then the payload from index 2.
     */
    private byte[] recvbuf = new byte[1024];
    private int recvAllBufferIndex = 0;

    private boolean isConnect = false;
    private byte headerLen = 5;
    private byte[] recHeader = new byte[headerLen];

    /**
     * Whether connected
     * 
     * @return true if connected
     */
    public boolean isConnect() {
        return isConnect;
    }

    /**
     * Set the recording sample rate as a multiple of 8000 Hz
     * 
     * @param fq
     *            sample rate multiplier
     */
    public void setRecFrequency(int fq) {
        // A multiplier of 2 gives 16000 and 1 gives 8000, matching the 8000 the input sets start
        // with.
        this.inf2fCodeParams.setSampleF(8000 * fq);
        this.infskCodeParams.setSampleF(8000 * fq);
    }

    /**
     * Get the type of the phone
     */
    private static String getPhoneMode() {
        String ret = getDeviceName();
        logger.error(" phone device is" + ret);
        return ret;
    }

    /**
     * Get the version of the phone
     * 
     * @return the Android release string in upper case
     */
    private static String getVersion() {
        return android.os.Build.VERSION.RELEASE.toUpperCase();
    }

    private static String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String ret = "";
        // Avoids naming the maker twice: manufacturer "Maker" and model "Maker X1" give "MAKER
        // X1", while model "X1" gives "MAKER X1" too.
        if (model.startsWith(manufacturer)) {
            ret = model;
        } else {
            ret = manufacturer + " " + model;
        }
        return ret.toUpperCase();
    }

    /**
     * Sets the recording sample rate multiplier
     * 
     * @param fq
     *            sample rate multiplier
     */
    private void init(int fq) {
        setRecFrequency(fq);
    }

    /**
     * According to the type and version of the phone to set the recording
     * parameters of the device
     */
    public void setRecSampleFrequency() {
        // A device name matching a PhoneType pattern, with a major version at or above the listed
        // one, records at double rate.
        if (PhoneType.mathes(getPhoneMode(), getVersion())) {
            init(2);
        } else {
            init(1);
        }
    }

    /**
     * When already connected, it returns true and keeps the existing socket and timeout, ignoring
     * both arguments. On IOException it clears the flags and rethrows.
     */
    public synchronized boolean connect(int timeout, FskCodeParams.CommType ctype)
            throws IOException {
        inused = true;
        try {
            if (!isConnect) {
                if (ctype.equals(FskCodeParams.CommType.COM_F2F)) {
                    logger.error("通过F2F 创建FskSocket");
                    socket = new FskSocket(
                            "com.a3650.fsk.audio.AudioOperatorAndroid", true,
                            inf2fCodeParams, outf2fCodeParams);
                } else if (ctype.equals(FskCodeParams.CommType.COM_FSK)) {
                    logger.error("通过FSK 创建FskSocket");
                    socket = new FskSocket(
                            "com.a3650.fsk.audio.AudioOperatorAndroid", true,
                            infskCodeParams, outfskCodeParams);
                }
                in = socket.getFskInputStream();
                in.createRecordFilePath(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                                + "elvotro" + File.separator,
                        "in_" + new Date().getTime() + ".wav");
                // A record file path is set up, but recording of received data is switched off
                // here.
                in.setRecordReceveData(false);
                out = socket.getFskOutputStream();
                // This timeout holds only until submit or read sets its own.
                in.setTimeOutTime(timeout);
                isConnect = true;
                stopReceive = false;
                logger.error("连接完成");
            }

        } catch (IOException ex) {
            isConnect = false;
            inused = false;
            throw ex;
        }
        inused = false;
        return isConnect;
    }

    /**
     * Any exception from closing is swallowed, including when no socket exists. The flags are
     * reset regardless, so later exchanges return null until connect runs again, and a running
     * receive loop stops.
     */
    public void closeConnect() throws IOException {
        logger.error("关闭连接");

        try {
            try {

                socket.close();


            } catch (Exception e) {

            }
            socket = null;

            isConnect = false;
            stopReceive = true;
        } catch (Exception e) {
            isConnect = false;
            stopReceive = true;
        }
    }

    int keepTime = 0;

    /**
     * Send data and receive data from the server
     * 
     * 
     */
    public synchronized byte[] submit(byte[] data, int timeout)
            throws IOException {
        inused = true;
        // Reset on each call so a reply never carries bytes from the previous exchange.
        this.recvAllBufferIndex = 0;
        stopReceive = false;
        if (in != null)
            in.setTimeOutTime(timeout);
        try {

            if (!isConnect) {
                inused = false;
                return null;
            }
            logger.debug("发送到服务器数据:" + TypeConversion.byte2hex(data));
            // Receiving is paused and stale input cleared before writing, so leftover bytes are
            // not taken as the reply. Receiving resumes only after the flush.
            in.setStopReceveData(true);
            in.clear();


            logger.debug("clear receiver buffer");
            out.write(data);
            out.flush();
            in.setStopReceveData(false);
            keepTime = 5000;
            while (in != null && !stopReceive) {


                // Each pass first reads the two-byte length prefix.
                int nReadbyteLength = in.read(recvbuf, 0, 2);


                logger.debug("接收到的数据长度："
                        + TypeConversion.byte2hex(recvbuf, 0, nReadbyteLength));
                // A decode error abandons the whole exchange with null, discarding any bytes
                // already gathered.
                if (in.getFskDecodeResult().getdecodeFlag() == FskDecodeResult.DECODEERR) {
                    logger.error("接收到的数据错误");
                    stopReceive = true;
                    inused = false;
                    return null;
                }
                // Fewer than two bytes, for example when the read times out, also returns null.
                if (nReadbyteLength < 2) {
                    inused = false;
                    return null;
                }
                int len = TypeConversion.bytesToShortEx(recvbuf, 0);
                int index = 2;
                try {


                    // index becomes 2 plus the payload bytes actually read. If the array exception
                    // is caught instead, it stays at 2.
                    index += in.read(recvbuf, index, len);

                } catch (ArrayIndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
                recvAllBuffer = TypeConversion.insertEnoughLengthBuffer(
                        recvAllBuffer, recvAllBufferIndex, recvbuf, 0, index,
                        512);
                recvAllBufferIndex += index;
                // Stops when the gathered bytes minus the prefix equal the announced length. For
                // example, len 10 with a full read gives index 12, and 12 - 2 = 10.
                if (len == (recvAllBufferIndex - 2)) {
                    stopReceive = true;

                }
                logger.debug("接收数据长度:" + recvAllBufferIndex);

            }
            if (in != null) {
                if (recvAllBufferIndex > 0) {
                    byte[] Cmdary = new byte[recvAllBufferIndex];
                    // The returned copy is trimmed to the exact size and still starts with the two
                    // length bytes.
                    System.arraycopy(recvAllBuffer, 0, Cmdary, 0, recvAllBufferIndex);
                    logger.debug("接收到服务器下发数据："
                            + TypeConversion.byte2hex(Cmdary, 0, recvAllBufferIndex));
                    inused = false;
                    return Cmdary;
                } else {
                    logger.error("接收到服务器下发数据为空");
                }
            }
        } catch (FskInputStream.FskInputStreamUserStop ex) {
            // A user stop is rethrown unchanged after clearing the in-use flag.
            inused = false;
            ex.printStackTrace();
            throw ex;
        } catch (IOException iex) {
            logger.error("发送数据到服务器异常：" + iex.getMessage());
            inused = false;
            iex.printStackTrace();
            throw iex;
        }
        inused = false;
        return null;
    }

    /**
     * Send data to the servers, does not accept any information
     * 
     * @param data
     *            data to send
     */
    public synchronized void write(byte[] data) {
        // Sends without waiting for a reply and leaves receiving paused, which read re-enables.
        // Errors are printed, not thrown, and nothing is sent when not connected.
        inused = true;
        try {
            if (isConnect) {
                logger.debug("发送到服务器数据:" + TypeConversion.byte2hex(data));
                try {
                    in.setStopReceveData(true);
                    in.clear();
                    out.write(data);
                    out.flush();
                    inused = false;


                } catch (Exception ex) {
                    inused = false;
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            inused = false;
            ex.printStackTrace();
        }
    }

    /**
     * Accept the data from the server
     * 
     */
    public synchronized byte[] read(int timeout) throws IOException {
        // Works like the receive half of submit, collecting one framed reply already under way
        // without sending first.
        inused = true;
        if (!isConnect) {
            inused = false;
            return null;
        }
        this.recvAllBufferIndex = 0;
        stopReceive = false;
        if (in != null)
            in.setStopReceveData(false);
        in.setTimeOutTime(timeout);
        try {

            while (in != null && !stopReceive) {


                int nReadbyteLength = in.read(recvbuf, 0, 2);


                logger.debug("接收到的数据：" + TypeConversion.byte2hex(recvbuf, 0, nReadbyteLength));
                if (in.getFskDecodeResult().getdecodeFlag() == FskDecodeResult.DECODEERR) {
                    logger.error("接收到的数据错误");
                    stopReceive = true;
                    inused = false;
                    return null;
                }
                if (nReadbyteLength < 2) {
                    inused = false;
                    return null;
                }
                int len = TypeConversion.bytesToShortEx(recvbuf, 0);
                int index = 2;
                try {


                    index += in.read(recvbuf, index, len);

                } catch (ArrayIndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
                recvAllBuffer = TypeConversion.insertEnoughLengthBuffer(
                        recvAllBuffer, recvAllBufferIndex, recvbuf, 0, index,
                        512);
                recvAllBufferIndex += index;
                if (len == (recvAllBufferIndex - 2)) {
                    stopReceive = true;

                }
                logger.debug("接收数据长度:" + recvAllBufferIndex);

            }
            // As in submit, the copy keeps the two-byte prefix.
            if (recvAllBufferIndex > 0) {
                byte[] Cmdary = new byte[recvAllBufferIndex];
                System.arraycopy(recvAllBuffer, 0, Cmdary, 0, recvAllBufferIndex);
                logger.debug("接收到服务器下发数据："
                        + TypeConversion.byte2hex(recvAllBuffer, 0,
                        recvAllBufferIndex));
                inused = false;
                return Cmdary;
            } else {
                logger.error("接收到服务器下发数据为空");
            }
        } catch (FskInputStream.FskInputStreamUserStop ex) {
            inused = false;
            ex.printStackTrace();
            throw ex;
        } catch (IOException iex) {
            logger.error("接收数据到服务器异常：" + iex.getMessage());
            iex.printStackTrace();
            inused = false;
            throw iex;
        }
        inused = false;
        return null;
    }

    /**
     * Not synchronized, so other threads can poll it while an exchange holds the lock.
     */
    public boolean GetUsedState() {

        return inused;
    }

}
