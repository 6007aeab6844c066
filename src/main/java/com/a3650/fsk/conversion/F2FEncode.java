/*
 * Turns a byte payload into square-wave FSK audio as 16-bit PCM bytes, low byte first. encode can
 * wrap the payload in a 0x4d frame with a length and an XOR checksum, and it always appends eight
 * 0x7f bytes. It then emits a leader of one-bits, followed by each byte as a start bit, eight data
 * bits least significant first, and a stop bit. SetOneBit builds the samples for one bit and keeps
 * the fractional sample count and the wave phase in fields between calls, so consecutive bits join
 * without phase jumps; encode resets both before each message.
 */
package com.a3650.fsk.conversion;

import com.a3650.fsk.lib.Logger;

import elvotro.fskcoder.Util;

import java.util.ArrayList;

public class F2FEncode {
    Logger logger = Logger.getLogger(F2FEncode.class);

    public static final int SINGLE_ZERO = 0;
    public static final int SINGLE_ONE = 1;

    private static double POINT0_PER_RAD = 0;
    private static double POINT1_PER_RAD = 0;
    private FskCodeParams fskCodeParams = null;//FSK参数类
    private boolean checkHeaderData = false; //是否检查数据头
    private byte checkSunResult = 0;
    /**
     * The constructor sets them from this encoder's parameters.
     */
    private int SampleFrequency = 16000;//采样率
    private int boundrate = 1000;//波特率
    private int Frequency1 = 1000;//频率1 1 1
    private int Frequency0 = 2000;//频率0 0 0
    private double difference = 0.01;//相位的差值 0.01
    private double phase = 0;//相位

    private int countsend = 0;//总共播放了多长
    private int count0 = 0;//逻辑0的个数
    /**
     * With count0 at 0 and count1 at 500, the leader is 500 one-bits and contains no alternating
     * pairs.
     */
    private int count1 = 500;//逻辑1的个数


    public F2FEncode(FskCodeParams fskCodeParams, boolean checkHeaderData) {
        this.fskCodeParams = fskCodeParams;
        this.checkHeaderData = checkHeaderData;//添加包头吧，创建实例的时候传递进来的

        SampleFrequency = this.fskCodeParams.getSampleF();
        boundrate = this.fskCodeParams.getBoundRate();
        Frequency1 = this.fskCodeParams.getF1();
        Frequency0 = this.fskCodeParams.getF0();


    }

    /**
     * Returns the XOR of the bytes; DataPackage stores the low byte of the result.
     */
    int CalCrc(byte[] buf, int startpos, int len) {
        int sum = 0;
        for (int i = startpos; i < startpos + len; i++) {
            sum ^= buf[i];
        }
        return sum;
    }

    /**
     * For a 5-byte payload this builds 9 bytes: 0x4d, 0x00, 0x05, the payload, and a checksum that
     * makes the XOR of all 9 bytes zero, which is the test FskDecodeResult applies.
     */
    private byte[] DataPackage(byte[] source, int offset, int length) {
        byte[] cmd = new byte[length + 3 + 1];  //最后的1为了校验和
        System.arraycopy(source, offset, cmd, 3, length);
        cmd[0] = 0x4d;
        cmd[1] = (byte) ((cmd.length - 4) / 256);
        cmd[2] = (byte) ((cmd.length - 4) % 256);
        cmd[cmd.length - 1] = (byte) CalCrc(cmd, 0, cmd.length - 1);
        return cmd;
    }


    public FskEnCodeResult encode(byte[] source, int offset, int length) {


        byte[] Appenddata = new byte[]{0x7f, 0x7f, 0x7f, 0x7f, 0x7f, 0x7f, 0x7f, 0x7f};//往后面添加这些数据
        byte[] sendsource;
        if (checkHeaderData) {//是否添加数据头
            byte[] tempdata = DataPackage(source, offset, length);// lenth + data.crc + length + 0x4d
            sendsource = new byte[length + 4 + Appenddata.length];
            System.arraycopy(tempdata, 0, sendsource, 0, tempdata.length);
            System.arraycopy(Appenddata, 0, sendsource, tempdata.length, Appenddata.length);
        } else {

            sendsource = new byte[length + Appenddata.length];
            System.arraycopy(source, offset, sendsource, 0, length);
            System.arraycopy(Appenddata, 0, sendsource, length, Appenddata.length);
        }

        logger.debug("_______________________ send fsk:" + Util.BinToHex(sendsource, 0, sendsource.length));

        ArrayList<short[]> playbuffer = new ArrayList<short[]>();
        // SetOneBit carries these three fields from one call to the next, so they must be reset
        // before each message.
        countsend = 0;
        difference = 0.01;
        phase = 0;

        logger.debug("cound send start");
        //生成数据位
        playbuffer.clear();

        if (count0 != 0) {
            for (int i = 0; i < count0; i++) {
                playbuffer.add(SetOneBit(SINGLE_ZERO));
                playbuffer.add(SetOneBit(SINGLE_ONE));
            }
        }
        if (count1 != 0) {
            for (int i = 0; i < count1; i++) {
                playbuffer.add(SetOneBit(SINGLE_ONE));
            }
        }

        if (sendsource.length != 0) {
            for (int j = 0; j < sendsource.length; j++) {
                playbuffer.add(SetOneBit(SINGLE_ZERO));

                for (int i = 0; i < 8; i++) {
                    if (((sendsource[j] >> i) & 0x1) == 1) //按字节发送
                        playbuffer.add(SetOneBit(SINGLE_ONE));//1 1 1
                    else
                        playbuffer.add(SetOneBit(SINGLE_ZERO));//0 0 0
                }
                playbuffer.add(SetOneBit(SINGLE_ONE));//1 1 1
            }
        }

        // SetOneBit added each bit's length to countsend, so countsend equals the total number of
        // samples in playbuffer, and the array holds two bytes per sample.
        byte[] fskoutbuff = new byte[countsend * 2];

        int k = 0;

        for (int i = 0; i < playbuffer.size(); i++) {
            for (int j = 0; j < playbuffer.get(i).length; j++) {


                fskoutbuff[2 * k] = (byte) (playbuffer.get(i)[j] );//低八位
                fskoutbuff[2 * k + 1] = (byte) (playbuffer.get(i)[j] >> 8);//高八位


                k++;
            }
        }

        FskEnCodeResult fskencoderesult = new FskEnCodeResult();

        fskencoderesult.code = fskoutbuff;
        fskencoderesult.index = countsend * 2;

        return fskencoderesult;
    }

    public short[] SetOneBit(int value) {


        //采样率为16000，  此采样率指的是，每秒钟采集到16000个数据，你的声音是一个波，周期是0.001秒，
        // 也就是在0.001秒有某个数据最大，某个数据最小，也就是说采样率16000，有可能其中没有最大的一个数，没有最小的数
        // 当你波特率为1000时，一个数据位所包含的正负波个数为 16　个，在采样率为16000时此16个数据占比为0.001帧对应采样率尺子上16个格子
        double difflast = difference;
        // At 44100 Hz and 1000 baud a bit spans 44.1 samples. Starting from 0.01, bits get 44
        // samples while the carried fraction grows by 0.1 per bit, until the sum reaches 45.01 and
        // a 45-sample bit absorbs it. At 16000 Hz and 1000 baud every bit is 16 samples.
        int len = (int) (difference + (SampleFrequency * 1.0) / boundrate);//一个数据位的采样点数

        POINT0_PER_RAD = 2 * Math.PI * fskCodeParams.getF0() / fskCodeParams.getSampleF();
        difference = difference + (SampleFrequency * 1.0) / boundrate - len;//多余出来的值会在相位随频率调整


        short[] bitbuffer = new short[len];
        countsend += len;

        short oneSample = 0;
        int Frequency;//频率
        Frequency = Frequency0;// 0 0 0

        if (value == SINGLE_ONE)
            Frequency = Frequency1;//1 1 1


        for (int i = 0; i < len; i++) {

            // The first sample of a bit advances the phase by only 1 minus the fraction carried
            // in, and the step after the loop adds the fraction left over, so the phase follows
            // the exact bit boundary.
            phase += 2 * Math.PI * Frequency * (1 - difflast) / SampleFrequency;
            difflast = 0.0;//只影响第一个采样点
            oneSample = (short) (32760 * Math.sin(phase));
            // Only the sign of the sine is kept, so the output is a square wave at ±32760, and a
            // sample of exactly zero becomes -32760.
            if (oneSample > 0) {
                oneSample = 32760;
            } else {
                oneSample = -32760;
            }
            bitbuffer[i] = oneSample;
        }
        phase += 2 * Math.PI * Frequency * difference / SampleFrequency;//把剩余的差值计入相位

        return bitbuffer;
    }


    public FskEnCodeResult encode(byte[] source) {
        return encode(source, 0, source.length);
    }

}
