/*
 * Decodes hex into text, one character per two-digit pair; null or unparsable input yields null.
 */
package com.renletro.device;

public final class HexCodec {
	public static String hexToAscii(String hex) {		
		String text = null;
		try {
			if (hex != null) {
				// Spacing each pair, so "4142" becomes "41 42 ", lets split yield "41" and "42",
				// which decode to "AB".
				hex = hex.replaceAll("..", "$0 ");
				String[] hexTemp = hex.split(" ");
				StringBuffer strBuf = new StringBuffer();
				for (int i = 0; i < hexTemp.length; i++) {
					strBuf.append((char) Integer.parseInt(hexTemp[i], 16));
				}
				text = strBuf.toString();
			}
		} catch (Exception exception) {
			text = null;
		}
		return text;
	}
}
