package com.sylaza.mobile.util;

/**
 * Base64 编码，同 com.ai.ipu.basic.string.Base64
 */
public class Base64 {

	public static String encode(byte[] data) {
		// Only forwards to the library; its behaviour on null input applies.
		return com.ai.ipu.basic.string.Base64.encode(data);
	}
}
