/*
 * C-style helpers for filling, copying and hex-formatting byte arrays.
 */
package com.brilavex;

public class Util {
	public static void memset(byte[] buf, int value, int len) {
		// Fills only the first len bytes, with the value cut down to a byte.
		for (int i = 0; i < len; i++)
			buf[i] = (byte) value;
	}

	public static void memcpy(byte[] dst, int dstPos, byte[] src, int srcPos, int len) {
		// Destination comes first, as in C memcpy, and is swapped into System.arraycopy's order.
		System.arraycopy(src, srcPos, dst, dstPos, len);
	}

	public static String toHexStringNoSpace(byte[] buf, int len) {
		StringBuilder sb = new StringBuilder();
		// Two uppercase digits per byte, e.g. {0x0A, 0xFF} gives 0AFF.
		for (int i = 0; i < len; i++)
			sb.append(String.format("%02X", buf[i] & 0xff));
		return sb.toString();
	}
}
