/*
 * Encodes a string one char at a time the way JavaScript escape does.
 */
package com.ai.ipu.basic.string;

/**
 * 与JavaScript的escape/unescape相同格式的编码
 */
public class EscapeUnescape {

	// JavaScript escape不编码的字符
	private static final String KEEP = "@*_+-./";

	/**
	 * 按JavaScript的escape编码：字母数字与@*_+-./不变，其余字符为%XX或%uXXXX
	 *
	 * @param src
	 * @return String
	 */
	public static String escape(String src) {
		// Three chars per input char fits the %XX case; longer %uXXXX output simply grows the
		// builder.
		StringBuilder buf = new StringBuilder(src.length() * 3);
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || KEEP.indexOf(c) >= 0) {
				buf.append(c);
			} else if (c < 256) {
				// Chars below 256 outside the kept set become %XX, e.g. space gives %20; higher
				// chars become %uXXXX, e.g. U+4E2D gives %u4E2D.
				buf.append(String.format("%%%02X", (int) c));
			} else {
				buf.append(String.format("%%u%04X", (int) c));
			}
		}
		return buf.toString();
	}

}
