package com.sylaza.mobile.util;

/**
 * JavaScript escape 格式编码，同 com.ai.ipu.basic.string.EscapeUnescape
 */
public class EscapeUnescape {

	public static String escape(String src) {
		// Only forwards to the library; its behaviour on null input applies.
		return com.ai.ipu.basic.string.EscapeUnescape.escape(src);
	}
}
