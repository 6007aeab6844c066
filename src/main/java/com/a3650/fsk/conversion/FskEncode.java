/*
 * Turns bytes into 16-bit little-endian PCM audio by binary frequency-shift keying. encode can
 * wrap the payload in a packet with a header and checksum, then appends eight zero bytes. It emits
 * a preamble of bits, then frames each byte as a zero start bit, eight data bits least significant
 * first and a one stop bit. SetOneBit makes each bit's samples and keeps phase and the
 * fractional-sample carry in fields, so bits join without phase jumps. Those two fields carry over
 * between encode calls; the sample count is reset at each call.
 */
package com.a3650.fsk.conversion;

import android.util.Log;

import com.a3650.fsk.lib.Logger;

import elvotro.fskcoder.Util;

import java.util.ArrayList;

public class FskEncode {
    Logger logger = Logger.getLogger(FskEncode.class);
    public static final int SINGLE_ZERO = 0;
    public static final int SINGLE_ONE = 1;
    private static double POINT0_PER_RAD = 0;
    private static double POINT1_PER_RAD = 0;
    private FskCodeParams fskCodeParams = null;

    private boolean checkHeaderData = false;

    private byte checkSunResult = 0x00;

    /**
     * The constructor sets them from this encoder's parameters.
     */
    private int SampleFrequency =  16000;
    private int boundrate = 1200;
    private int Frequency1 = 1200;
    private int Frequency0 = 2200;

    /**
     * Fraction of a sample left over after the last bit, kept in [0,1) so bit lengths average to
     * the exact samples-per-bit ratio.
     */
    private double difference = 0.0;
    private double phase = 0.0;
    private int countsend = 0;
    private int count0 = 300, count1 = 80;

    public  FskEncode(FskCodeParams fskCodeParams,boolean checkHeaderData)
    {
        this.fskCodeParams = fskCodeParams;
        this.checkHeaderData = checkHeaderData;
        SampleFrequency = this.fskCodeParams.getSampleF();
        boundrate = this.fskCodeParams.getBoundRate();
        Frequency1 = this.fskCodeParams.getF1();
        Frequency0 = this.fskCodeParams.getF0();
    }

    // 校验算法，将数据逐字节异或
    int CalCrc(byte[] buf,int startpos, int len)
    {
        // Sign-extended bytes may set high bits of the int, but callers keep only the low byte;
        // for example 0x4D, 0x00, 0x01, 0x12 gives 0x5E.
        int checksum = 0x00;
        for (int i = startpos; i < startpos+len; i++)
        {
            checksum ^= buf[i];
        }
        return checksum;
    }

    /**
     * @param source 待封装的源数据
     * @param offset 起始位置
     * @param length 数据长度
     */
    private byte[] DataPackage(byte[] source,int offset,int length)
    {
        //封装到设备的数据中包含两部分数据
        //前部分3个字节,标志数据包的类型和大小
        //前第1个字节代表是数据还是设置数据
        //后部分两个字节代表数据的大小
        //字节数据，最后1字节是前面数据的校验和
        int cmdlength = length+3+1;
        // The packet is a marker byte, two length bytes, the payload and a checksum, so it is four
        // bytes longer than the payload.
        byte[] cmd = new byte[cmdlength];
        java.lang.System.arraycopy(source, offset, cmd, 3, length);
        cmd[0] = 0x4D;
        // cmdlength-4 equals the payload length, sent high byte first; for example 300 gives 0x01
        // then 0x2C.
        cmd[1] = (byte)((cmdlength-4)/256);
        cmd[2] = (byte)((cmdlength-4)%256);
        // The checksum covers the marker and length bytes as well as the payload.
        cmd[cmd.length-1] = (byte)CalCrc(cmd, 0, cmd.length-1);

        return cmd;
    }

    /**
     * @param source 数据源
     * @param offset 起始位置
     * @param length 数据长度
     */
    public FskEnCodeResult encode(byte[] source,int offset,int length) {
        byte[] sendsource;
        if(checkHeaderData) {
            byte[] tempdata = DataPackage(source, offset, length);
            // The eight extra bytes stay zero and go out as trailing zero-valued frames.
            sendsource = new byte[length + 4 + 8];
            java.lang.System.arraycopy(tempdata, 0, sendsource, 0, tempdata.length);
        }else{
            sendsource = new byte[length + 8];
            java.lang.System.arraycopy(source, offset, sendsource, 0, length);
        }
        logger.debug("_______________________ send fsk:" + Util.BinToHex(sendsource,0,sendsource.length));
        ArrayList<short []> playbuffer = new ArrayList<short []>();
        // Reset so countsend totals only this call's samples, which sizes the output array.
        countsend = 0;
        Log.d("elvotro", "cound send start");
        playbuffer.clear();
        // The preamble is count0 alternating zero-one pairs, then count1 steady ones before the
        // first start bit.
        if(count0 != 0)
            for(int i = 0;i < count0;i++) {
                playbuffer.add(SetOneBit(SINGLE_ZERO));
                playbuffer.add(SetOneBit(SINGLE_ONE));
            }

        if(count1 != 0)
            for(int i = 0;i < count1;i++)
                playbuffer.add(SetOneBit(SINGLE_ONE));

        if(sendsource.length!= 0)
            for (int j = 0; j < sendsource.length; j++) {
                playbuffer.add(SetOneBit(SINGLE_ZERO));
                for (int i = 0; i < 8; i++) {
                    if (((sendsource[j] >> i) & 1) == 1) {
                        playbuffer.add(SetOneBit(SINGLE_ONE));
                    } else {
                        playbuffer.add(SetOneBit(SINGLE_ZERO));
                    }
                }
                playbuffer.add(SetOneBit(SINGLE_ONE));
            }
        // Three trailing one bits follow the last frame.
        playbuffer.add(SetOneBit(SINGLE_ONE));
        playbuffer.add(SetOneBit(SINGLE_ONE));
        playbuffer.add(SetOneBit(SINGLE_ONE));
        byte[] fskoutbuff = new byte[countsend * 2];
        int k = 0;
        for (int i = 0; i < playbuffer.size(); i++) {
            for (int j = 0; j < playbuffer.get(i).length; j++) {
                // Each sample is stored low byte first.
                fskoutbuff[2 * k] = (byte) playbuffer.get(i)[j];
                fskoutbuff[2 * k + 1] = (byte) (playbuffer.get(i)[j] >> 8);
                k++;
            }
        }
        FskEnCodeResult fskencoderesult=new FskEnCodeResult();
        fskencoderesult.code = fskoutbuff;
        // index is the byte count, two per sample.
        fskencoderesult.index = countsend * 2;
        return fskencoderesult;

    }

    public short[] SetOneBit(int value) {
        double difflast = difference;
        // At 16000 Hz and 1200 baud the ratio is 13.333, so successive bits get about 13, 13 and
        // 14 samples.
        int len = (int) (difference + SampleFrequency * 1.0 / boundrate);
        difference += SampleFrequency * 1.0 / boundrate - len;
        short[] bitbuffer = new short[len];
        countsend += len;
        short oneSample=0;
        int Frequency = Frequency0;
        if (value == SINGLE_ONE)
            Frequency = Frequency1;

        for (int i = 0; i < len; i++) {
            // The first step is shortened by the fraction the previous bit already covered;
            // difflast is then zeroed so later steps are full.
            phase += 2 * Math.PI * Frequency * (1.0 - difflast) / SampleFrequency;
            difflast = 0;
            oneSample= (short)(32760.0 * Math.sin(phase));
            bitbuffer[i] = oneSample;
        }
        // Advancing through the leftover fraction lets the next bit start at the phase a
        // continuous wave would have.
        phase += 2 * Math.PI * Frequency * difference / SampleFrequency;
        return bitbuffer;
    }
    public FskEnCodeResult encode(byte[] source) {
        return encode( source,0,source.length);
    }
}
