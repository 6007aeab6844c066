/*
 * Decodes F2F audio samples taken from a SourceQueue into bytes stored in an FskDecodeResult.
 * beginDecode loops on the calling thread and feeds each chunk to a decoder shared by all
 * instances. It reports each completed or failed frame and runs until stopDecode clears the
 * volatile flag.
 */
package com.a3650.fsk.conversion;

import com.a3650.fsk.lib.Logger;

import elvotro.ftfcoder.decode;

public class F2FDecodeWithJava implements FskDecodeImpl {
    static Logger logger = Logger.getLogger(FskDecode.class);
    private FskCodeParams fskCodeParams = null;
    private SourceQueue sourceQueue = null;
    FskDecodeResult fskDecodeResult = null;

    /**
     * Because it is static, every instance shares one decoder, and each constructor resets its
     * sample parameters.
     */
    private static decode dec = new decode();


    public F2FDecodeWithJava(FskCodeParams fskCodeParams,
                             SourceQueue sourceQueue,
                             FskDecodeResult fskDecodeResult
    ) {
        this.fskCodeParams = fskCodeParams;
        this.sourceQueue = sourceQueue;
        this.fskDecodeResult = fskDecodeResult;
        this.fskDecodeResult.setCheckHeadLeaderCode(false);//F2F解码不检查引导码

        logger.error("frequency=" + this.fskCodeParams.getSampleF() + "   band rate=" + this.fskCodeParams.getBoundRate());

        dec.setSamplePara(this.fskCodeParams);


    }


    private volatile boolean isDecodeContinue = true;

    @Override
    public void beginDecode() {


        logger.error("F2F开始解码");
        fskDecodeResult.decodeFlag = FskDecodeResult.DECODING;//相当于初始化

        byte[] source = null;
        int readLength = 0;

        while (isDecodeContinue) {


            try {

                //取数据，放进来

                if (sourceQueue.size() <= 0) {
                    Thread.sleep(10);
                    continue;
                }

                // The first chunk's array is kept and reused; later reads fill it and return how
                // many bytes were read.
                if (source == null) {

                    source = sourceQueue.get();
                    if (source == null)
                        readLength = -1;
                    else
                        readLength = source.length;
                } else
                    readLength = sourceQueue.read(source);

                dec.inputsample(source, readLength);

                dec.getsamples();

                decode.DecodeList decodelist = dec.GetFskData();
                if (decodelist != null) {
                    if (decodelist.DecodeList_flag == decode.DECODEOK) {

                        // Drops the first and last bytes of the decoded frame, so a 6-byte result
                        // yields its bytes 1 to 4.
                        byte[] readbyte = new byte[decodelist.DecodeList_result.length - 2];
                        System.arraycopy(decodelist.DecodeList_result, 1, readbyte, 0, readbyte.length);
                        fskDecodeResult.addResultWithNoHeader(readbyte, 0, readbyte.length);


                        fskDecodeResult.decodeFlag = FskDecodeResult.DECODEOK;
                    } else if (decodelist.DecodeList_flag == decode.DECODEERR) {
                        fskDecodeResult.decodeFlag = FskDecodeResult.DECODEERR;

                        // A failed frame is marked by queuing two zero bytes together with setting
                        // the DECODEERR flag.
                        byte [] temp = new byte[2];
                        fskDecodeResult.addResultWithNoHeader(temp, 0, temp.length);
                    }

                }


            } catch (Exception e) {

            }


        }
    }

    @Override
    public void stopDecode() {
        isDecodeContinue = false;
    }

    @Override
    public boolean getDecodeState() {
        return false;
    }

    @Override
    public FskDecodeResult getFskDecodeResult() {
        return null;
    }
}
