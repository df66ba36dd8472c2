/*
 * Reads the device's Android ID and decodes two-byte voltage readings.
 */
package com.renletro.reader;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Gives an empty string when ANDROID_ID is unavailable.
		return id == null ? "" : id;
	}

	/** 两字节毫伏值（高位在前）换算为伏 */
	public static double parseVoltage(byte[] data, int offset) {
		// For example, bytes 0x0C 0xE4 give 3300 mV, or 3.3 V.
		return (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF)) / 1000.0;
	}
}
