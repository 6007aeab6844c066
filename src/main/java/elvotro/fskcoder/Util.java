package elvotro.fskcoder;

import com.a3650.fsk.lib.TypeConversion;

import java.nio.charset.StandardCharsets;

/**
 * Hex and byte helpers of the decoders and encoders.
 */
public class Util {

    public static String BinToHex(byte[] b, int offset, int length) {
        return TypeConversion.byte2hex(b, offset, length);
    }

    public static byte[] HexToBin(String hex) {
        return TypeConversion.hexStringToByte(hex);
    }

    /**
     * Two hex digits.
     */
    public static String toHex(byte b) {
        return TypeConversion.byte2hex(new byte[] { b });
    }

    /**
     * The byte as an unsigned value, 0 to 255.
     */
    public static int UnB(byte b) {
        return b & 0xff;
    }

    /**
     * The bytes as text (e.g. the reader's version).
     */
    public static String BytesToString(byte[] b, int offset, int length) {
        return new String(b, offset, length, StandardCharsets.US_ASCII);
    }
}
