/*
 * Converts between hex strings and bytes, and searches a byte array for a value. Every toHex
 * overload funnels into the offset-and-length form.
 */
package com.renletro.util;

/**
 * 十六进制与字节互转（大写输出；解析时忽略空格，大小写均可）。
 */
public final class HexUtil {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static byte[] hexToBytes(String hex) {
		hex = hex.replace(" ", "");
		// An odd hex length drops the last digit through integer division, and a non-hex pair
		// throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

	// 只取前 len 个字符
	public static byte[] hexToBytes(String hex, int len) {
		// len counts hex characters, so the result has len / 2 bytes.
		return hexToBytes(hex.substring(0, len));
	}

	public static String toHex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++)
			sb.append(DIGITS[(b[i] >> 4) & 0x0F]).append(DIGITS[b[i] & 0x0F]);
		return sb.toString();
	}

	public static String toHex(byte[] b, int len) {
		return toHex(b, 0, len);
	}

	// base + off 为起点
	public static String toHex(byte[] b, int base, int off, int len) {
		// Example: base 4 and off 2 start reading at index 6.
		return toHex(b, base + off, len);
	}

	public static boolean containsByte(byte[] b, byte value) {
		for (byte x : b)
			if (x == value)
				return true;
		return false;
	}
}
