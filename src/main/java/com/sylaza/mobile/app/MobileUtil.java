/*
 * Answers connectivity questions from the active network reported by ConnectivityManager, and
 * guesses emulator use from Build fields.
 */
package com.sylaza.mobile.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * 网络与设备判断
 */
public class MobileUtil {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service gives null, so both network checks return false.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** 当前是否经WiFi联网 */
	public static boolean checkWifiActive(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Returns false when connected over a non-WiFi network or when no network is active.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** 当前是否联网 */
	public static boolean checkNetWork(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** 是否运行在模拟器上 */
	public static boolean isEmulator(Context context) {
		// A match on any one check is enough: the generic fingerprint prefix, either model
		// substring, or either hardware name.
		return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for") || "goldfish".equals(Build.HARDWARE)
				|| "ranchu".equals(Build.HARDWARE);
	}
}
