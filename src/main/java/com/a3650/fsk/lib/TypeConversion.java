package com.a3650.fsk.lib;

import java.io.UnsupportedEncodingException;

/**
 * Byte, hex and text conversions used by the protocol and the decoders.
 */
public class TypeConversion {

    /**
     * Big-endian unsigned 16 bit value at index (the frames' length fields).
     */
    public static int bytesToShortEx(byte[] b, int index) {
        return ((b[index] & 0xff) << 8) | (b[index + 1] & 0xff);
    }

    /**
     * Little-endian signed 16 bit value at index (a PCM sample).
     */
    public static short bytesToShort(byte[] b, int index) {
        return (short) ((b[index] & 0xff) | (b[index + 1] << 8));
    }

    public static String byte2hex(byte[] b) {
        return byte2hex(b, 0, b.length);
    }

    /**
     * Upper-case hex, two digits a byte.
     */
    public static String byte2hex(byte[] b, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0x0f, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b[i] & 0x0f, 16)));
        }
        return sb.toString();
    }

    /**
     * Two hex digits a byte; "" gives an empty array.
     */
    public static byte[] hexStringToByte(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
                    | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return result;
    }

    public static String asciiToString(byte[] b, int offset, int length) throws UnsupportedEncodingException {
        return new String(b, offset, length, "US-ASCII");
    }

    /**
     * Copies length bytes of src from srcStart into buf at index. When they do not fit, buf is
     * first grown in blocks of step bytes. Returns the buffer that holds them.
     */
    public static byte[] insertEnoughLengthBuffer(byte[] buf, int index, byte[] src, int srcStart, int length, int step) {
        int need = index + length;
        if (need > buf.length) {
            int blocks = (need - buf.length + step - 1) / step;
            byte[] bigger = new byte[buf.length + blocks * step];
            System.arraycopy(buf, 0, bigger, 0, buf.length);
            buf = bigger;
        }
        System.arraycopy(src, srcStart, buf, index, length);
        return buf;
    }
}
