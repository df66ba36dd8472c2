/*
 * Formats bytes as uppercase, space-separated hex pairs.
 */
package com.pelvobex.reader.util;

import java.util.Locale;

public final class HexUtil
{
	private static final char[]	hexDigits	=
	{'0', '1', '2', '3',
	 '4', '5', '6', '7', 
	 '8', '9', 'A', 'B',
	 'C', 'D', 'E', 'F' };

	public static String toHexString(byte[] bytes, int len)
	{
		StringBuilder dataStr = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			// Masking with 0xFF before shifting keeps negative bytes in range, so 0xA5 gives 'A'
			// then '5'. len must not exceed bytes.length.
			dataStr.append(hexDigits[(bytes[i] & 0xFF) >> 4]);
			dataStr.append(hexDigits[bytes[i] & 0x0F]);
			dataStr.append(' ');
		}

		return (dataStr.toString().trim().toUpperCase(Locale.US));
	}
}
