package com.a3650.fsk.conversion;

/**
 * An encoder's output: 16-bit little-endian PCM in code, of which the first index bytes are to be
 * played.
 */
public class FskEnCodeResult {
    public byte[] code;
    public int index;
}
