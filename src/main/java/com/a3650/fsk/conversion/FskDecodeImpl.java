package com.a3650.fsk.conversion;

/**
 * A decoder that turns queued PCM into bytes of an FskDecodeResult on its own thread.
 */
public interface FskDecodeImpl {
    /**
     * Decodes until stopDecode is called.
     */
    void beginDecode();

    void stopDecode();

    boolean getDecodeState();

    FskDecodeResult getFskDecodeResult();
}
