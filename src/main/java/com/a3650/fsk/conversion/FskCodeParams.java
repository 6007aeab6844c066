package com.a3650.fsk.conversion;

/**
 * Parameters of one audio direction: the frequency of a 0 bit and of a 1 bit, the sample rate,
 * the baud rate and the coding. The recorder stores its buffer size here for the decoders.
 */
public class FskCodeParams {

    public enum CommType {
        COM_F2F, COM_FSK
    }

    private final int f0;
    private final int f1;
    private int sampleF;
    private final int boundRate;
    private final CommType commType;
    private int bufferSizeInBytes;

    /**
     * @param x a fourth value that nothing reads
     */
    public FskCodeParams(int f0, int f1, int sampleF, int x, int boundRate, CommType commType) {
        this.f0 = f0;
        this.f1 = f1;
        this.sampleF = sampleF;
        this.boundRate = boundRate;
        this.commType = commType;
    }

    public int getF0() {
        return f0;
    }

    public int getF1() {
        return f1;
    }

    public int getSampleF() {
        return sampleF;
    }

    public void setSampleF(int sampleF) {
        this.sampleF = sampleF;
    }

    public int getBoundRate() {
        return boundRate;
    }

    public CommType getCommType() {
        return commType;
    }

    public int getBufferSizeInBytes() {
        return bufferSizeInBytes;
    }

    public void setBufferSizeInBytes(int bufferSizeInBytes) {
        this.bufferSizeInBytes = bufferSizeInBytes;
    }
}
