/*
 * Builds the byte commands sent to the device. Fixed requests are static arrays parsed from hex
 * text, and per-call requests get their timer, length and control fields patched in.
 */
package com.elvotro.aishua.android;

import com.a3650.fsk.lib.TypeConversion;

/**
 * 
 * System constant
 * 
 */
public class CommandConstant {
	/**
	 * Lays out a six-byte header, then the control byte, then each optional block as a one-byte
	 * length followed by its bytes, or a single zero byte when it is null. With an 8-byte random
	 * and null data, len is 17 and bytes 4 and 5 hold 0 and 11.
	 */
	public byte[] RRQUEST_CARDDATA(int ctrlbit, byte[] random, byte[] data,
								   int timer) {
		int len = 9;
		if (random != null)
			len += random.length;
		if (data != null)
			len += data.length;
		byte[] cmd = new byte[len];
		cmd[0] = (byte) 0x00;
		cmd[1] = (byte) 0x02;
		cmd[2] = (byte) 0x03;
		// Only the low eight bits of timer are kept.
		cmd[3] = (byte) timer;
		// The length field is big-endian and excludes the six header bytes.
		cmd[4] = (byte) ((len - 6) / 256);
		cmd[5] = (byte) ((len - 6) % 256);
		cmd[6] = (byte) (ctrlbit);
		int index = 7;
		if (random != null) {
			cmd[index++] = (byte) (random.length);
			System.arraycopy(random, 0, cmd, index, random.length);
			index += random.length;
		} else
			cmd[index++] = (byte) (0x00);
		if (data != null) {
			cmd[index++] = (byte) (data.length);
			System.arraycopy(data, 0, cmd, index, data.length);
			index++;
		} else
			cmd[index++] = (byte) (0x00);
		return cmd;
	}

	// 000200040000
	public static byte[] RRQUEST_GETKSN = TypeConversion
			.hexStringToByte("000200040000".toUpperCase());
	public static byte[] RRQUEST_CARD = TypeConversion.hexStringToByte("");

	/**
	 * Copies a fixed six-byte template and overwrites byte 3 with the timer, truncated to eight
	 * bits.
	 */
	public byte[] RRQUEST_CARDNO(int timer) {

		byte[] cmd = TypeConversion.hexStringToByte("0003001c0000"
				.toUpperCase());
		cmd[3] = (byte) timer;
		return cmd;
	}

	public static byte[] TEST_CMD = TypeConversion
			.hexStringToByte("11223344556677889900112233445566778899001122334455667788990011223344556677889900112233445566778899001122334455667788990011223344556677889900112233445566778899001122334455667788990011223344556677889900");

	public static byte[] SET_F2F_HEIHT = null;
	public static byte[] SET_F2F_LOW = null;
	// 000907040000
	public static byte[] RRQUEST_EXIT = TypeConversion
			.hexStringToByte("000907040000".toUpperCase());

}
