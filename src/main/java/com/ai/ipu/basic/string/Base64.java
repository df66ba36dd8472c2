package com.ai.ipu.basic.string;

/**
 * Base64编码工具
 */
public class Base64 {

	/**
	 * 编码为Base64字符串(不换行)
	 *
	 * @param data
	 * @return String
	 */
	public static String encode(byte[] data) {
		// Basic encoder: standard alphabet with padding.
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * 解码Base64字符串，忽略换行等非Base64字符
	 *
	 * @param data
	 * @return byte[]
	 */
	public static byte[] decodeByte(String data) {
		// Null input throws.
		return java.util.Base64.getMimeDecoder().decode(data);
	}

}
