/*
 * Collects decoded bytes and queues them in a SourceQueue, from which readers take them through
 * getData. With header checking on, addResult assembles frames byte by byte: it can check the
 * leader on the first byte, reads the length from bytes 1 and 2, and applies an XOR check once the
 * frame is complete, queuing only the payload. A daemon ReadTimerOut thread shares the frame
 * buffer under the dataIndexObject lock and flushes a partial frame once bytes stop arriving for
 * about a second. With header checking off, bytes are queued as given.
 */
package com.a3650.fsk.conversion;

import com.a3650.fsk.lib.Logger;
import com.a3650.fsk.lib.TypeConversion;

public class FskDecodeResult {
    static Logger logger = Logger.getLogger(FskDecodeResult.class);

    public static final int ZERO = 0xffff0000;
    public static final int ONE = 0x0000fffe;

    public static final int DECODING = 0;//正在解码
    public static final int DECODEOK = 1;//解码正常
    public static final int DECODEERR = 2;//解码出错

    private boolean checkHeaderData = false;
    private boolean ReadTimerBool = true;
    protected SourceQueue resultDataList = null;
    protected int decodeFlag;



    protected byte[] data = null;//解码后的数据
    protected IntegerClass dataIndexObject = new IntegerClass();

    protected boolean checkHeadLeaderCode = true;


    public int getdecodeFlag() {
        return decodeFlag;
    }


    public void setReadTimerBool(boolean state) {
        ReadTimerBool = state;
    }

    public void setdecodeFlag(int flag)
    {
        decodeFlag = flag;
    }

    private class IntegerClass {
        int dataIndex = 0;
    }

    private ReadTimerOut readTimerOut = null;

    public FskDecodeResult(boolean checkHeaderData) {
        this(checkHeaderData, true);
    }

    public FskDecodeResult(boolean checkHeaderData, boolean mCheckHeadLeaderCode) {
        this.checkHeaderData = checkHeaderData;
        resultDataList = new SourceQueue();
        checkHeadLeaderCode = mCheckHeadLeaderCode;


        // The timeout thread is started only in header mode and runs until setReadTimerBool(false)
        // is called.
        if (checkHeaderData) {
            readTimerOut = new ReadTimerOut();
            readTimerOut.setDaemon(true);
            readTimerOut.start();
        }
    }

    public void addResult(byte value) {
        if (checkHeaderData)
            addResultWithHeader(value);
        else
            addResultWithNoHeader(value);

    }

    public void addResult(byte[] values, int start, int length) {
        if (checkHeaderData)
            addResultWithHeader(values, start, length);
        else
            addResultWithNoHeader(values, start, length);
    }

    public void addResultWithNoHeader(byte value) {


        synchronized (resultDataList) {
            if (data == null)   //一个字节
                data = new byte[1];
            data[0] = value;
            resultDataList.put(data);
        }

    }


    public void addResultWithNoHeader(byte[] values, int start, int length) {


        // A range that runs past the end of the array is dropped without any error.
        if ((values == null) || (values.length < (start + length)))
            return;

        synchronized (dataIndexObject) {
            resultDataList.put(values, start, length);
        }

    }


    private int headLength = 4;
    private int dataLength = 0;
    private boolean fErr = false;   //是否出错
    private byte[] prefix = new byte[2 + 2 + 1];  //头之前收到的字节
    private int headDataIndex = 0;

    public static final int READ_OUT_TIME = 1000; //ms
    public static final int READ_OUT_WAIT_TIME = 100; //ms



    public void addResultWithHeader(byte[] values, int start, int length) {
        synchronized (dataIndexObject) {
            if ((values == null) || (values.length < (start + length)))
                return;
            for (int i = start; i < (start + length); i++) {
                addResult(values[i]);
            }
        }

    }

    public void addResultWithHeader(byte value) {


        synchronized (dataIndexObject) {

            // With leader checking on, a frame can start only on a 0x4d that checkDataHeader
            // accepts; rejected bytes are discarded and the frame does not grow.
            if ((dataIndexObject.dataIndex == 0) && (checkHeadLeaderCode)) {
                checkDataHeader(value);
                if (fErr)
                    return;
            }

            if (data == null) {
                data = new byte[512];
                dataIndexObject.dataIndex = 0;
            } else if (dataIndexObject.dataIndex >= data.length) {  //到达长度后进行扩充
                byte[] temp = data;
                data = new byte[dataIndexObject.dataIndex + 256];
                System.arraycopy(temp, 0, data, 0, dataIndexObject.dataIndex);
            }
            data[dataIndexObject.dataIndex] = value;
            dataIndexObject.dataIndex++;

            synchronized (outTime)
            {
                // Each new byte restarts the one-second countdown that ReadTimerOut decrements.
                outTime = READ_OUT_TIME;    //未读出时间
            }


            if (dataIndexObject.dataIndex == 3) { //读取长度
                // Once bytes 0 to 2 are in, the expected total is the length field plus 4 for the
                // marker, the two length bytes and the checksum; a field of 5 gives 9.
                dataLength = TypeConversion.bytesToShortEx(data, 1) + headLength;

            }
            if (dataIndexObject.dataIndex >= headLength) {
                if (dataLength == dataIndexObject.dataIndex) {
                    // The checksum byte makes the XOR of an intact frame zero; a nonzero result
                    // drops the frame and restarts at index 0.
                    if (checkSun(data, 0, dataIndexObject.dataIndex) != 0) {
                        dataIndexObject.dataIndex = 0;
                        dataLength = 0;
                    } else {
                        // Only the payload, from offset 3 up to the checksum, is queued; for a
                        // 9-byte frame that is put(data, 3, 5).
                        if (dataIndexObject.dataIndex > headLength)  //包含数据
                        {
                            synchronized (resultDataList) {
                                //剔除头部固定长度4
                                resultDataList.put(data, 3, dataIndexObject.dataIndex - 4);
                            }
                        }

                        // The index is reset whether or not anything was queued; a 4-byte frame
                        // with an empty payload passes the check but queues nothing.
                        dataIndexObject.dataIndex = 0;
                        dataLength = 0;
                    }
                }
            }
        }
    }

    /**
     * prefix holds the five bytes seen before this one, newest in prefix[0]. A 0x4d is accepted
     * only if all five are 0x55, except that the newest may also be 0xd5, 0xf5, 0xfd or 0xff. So
     * 55 55 55 55 D5 then 4D passes, while 55 D5 55 55 55 then 4D fails. Until five bytes have
     * been shifted in, the initial zeros hit the default case and fail.
     */
    public void checkDataHeader(byte value) {
        fErr = false;
        if (value == 0x4d) //判断头

        {

            for (headDataIndex = 0; headDataIndex < prefix.length; headDataIndex++)     //头之前的字节应为0x55，紧挨头的字节也可为0xd5、0xf5、0xfd或0xff
            {

                switch (prefix[headDataIndex]) {
                    case (byte) 0xd5:
                    case (byte) 0xf5:
                    case (byte) 0xfd:
                    case (byte) 0xff:
                        fErr |= (headDataIndex > 0);  //只允许出现在紧挨头的位置
                        break;
                    case 0x55:
                        break;
                    default:
                        fErr = true;

                        break;
                }
            }
        } else
            fErr = true;

        // The byte is shifted in whether or not it passed, including the 0x4d itself.
        for (headDataIndex = prefix.length - 1; headDataIndex > 0; headDataIndex--)
            prefix[headDataIndex] = prefix[headDataIndex - 1];
        prefix[0] = value;
    }

    public byte checkSun(byte[] data, int start, int length) {
        byte result = 0;
        int end = start + length;
        for (int i = start; i < end; i++)
            result ^= data[i];
        return result;
    }

    private Integer outTime = READ_OUT_TIME;

    /**
     * Every 100 ms it subtracts 100 from outTime. After ten ticks with no new byte, it puts the
     * partial frame on the queue as it is, header bytes included, and restarts the index at 0.
     * outTime keeps falling until the next byte resets it, but with the index at 0 nothing more is
     * flushed.
     */
    public class ReadTimerOut extends Thread {
        public void run() {
            while(ReadTimerBool) {
                synchronized (dataIndexObject) {
                    outTime -= READ_OUT_WAIT_TIME;
                    if (outTime <= 0) {
                        if (dataIndexObject.dataIndex > 0) {
                            resultDataList.put(data, 0, dataIndexObject.dataIndex);
                        }
                        dataIndexObject.dataIndex = 0;
                    }
                }
            try {
                sleep(READ_OUT_WAIT_TIME);
            } catch (Exception e) {
            }
        }
      }
    }

    public int getDataIndex() {
        synchronized (dataIndexObject) {
            return dataIndexObject.dataIndex;
        }
    }

    public int getData(byte[] buffer, int start, int length) {
        synchronized (resultDataList) {
            return resultDataList.read(buffer, start, length);
        }
    }

    public byte[] getData() {
        synchronized (resultDataList) {
            return resultDataList.get();
        }
    }

    public int getResultSize() {
        return resultDataList.size();
    }

    public void setCheckHeadLeaderCode(boolean checkHeadLeaderCode) {
        this.checkHeadLeaderCode = checkHeadLeaderCode;
    }

    public boolean isCheckHeaderData() {
        return checkHeaderData;
    }
}
