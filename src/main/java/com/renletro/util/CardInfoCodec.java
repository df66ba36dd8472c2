/*
 * Extracts the card number from track 2 data and can mask its middle digits.
 */
package com.renletro.util;

public final class CardInfoCodec {
	/** 从二磁道（或主账号）取卡号；mask 为 true 时只留前 6 后 4 位 */
	public static String encode(String track2, boolean mask) {
		// The card number is everything before the first D, = or d separator; input with no
		// separator is returned whole.
		String pan = track2.split("[D=d]")[0];
		if (!mask || pan.length() <= 10)
			return pan;
		StringBuilder sb = new StringBuilder(pan.substring(0, 6));
		// Example: a 16-digit number keeps digits 1-6 and 13-16 with six asterisks between them.
		// Numbers of 10 or fewer digits come back unmasked.
		for (int i = 6; i < pan.length() - 4; i++)
			sb.append('*');
		return sb.append(pan.substring(pan.length() - 4)).toString();
	}
}
