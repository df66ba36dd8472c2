/*
 * Formatting helpers for payment fields: zero-padding an amount, stripping trailing F padding from
 * hex, and writing one TLV item into a byte array.
 */
package com.renletro.util;

public final class ConvertUtil {
	/** 以分为单位的金额补足 12 位，如 "100" -> "000000000100" */
	public static String formatAmount(String amount) {
		StringBuilder sb = new StringBuilder(amount);
		// Input longer than 12 characters comes back unchanged, not truncated.
		while (sb.length() < 12)
			sb.insert(0, '0');
		return sb.toString();
	}

	/** 去掉十六进制数字串末尾的填充 F */
	public static String normalize(String hex) {
		int len = hex.length();
		// Example: "1234FF" becomes "1234", and an all-F string becomes empty.
		while (len > 0 && Character.toUpperCase(hex.charAt(len - 1)) == 'F')
			len--;
		return hex.substring(0, len);
	}

	/** 按 TLV 写入 dst：两字节标签、一字节长度、数据；返回写入字节数 */
	public static int encodeBytes(short tag, byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		dst[dstOff] = (byte) (tag >> 8);
		dst[dstOff + 1] = (byte) tag;
		// Only the low 8 bits of len are written, so the length byte matches len only up to 255.
		// dst needs len + 3 bytes free from dstOff.
		dst[dstOff + 2] = (byte) len;
		System.arraycopy(src, srcOff, dst, dstOff + 3, len);
		return len + 3;
	}
}
