/*
 * Static helpers that read device and app facts: the telephony device id, the OS release, the
 * first non-loopback IPv4 address, the app label, the package name and the current time. The
 * methods keep no state and do not depend on each other, except that getAppName uses
 * getPackageName. Failures in the IP and app-name lookups are printed and give a null result.
 */
package com.sylaza.mobile.util.udp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class IpuUDPUtil {

	public static String getImei(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// On Android this call needs the phone-state permission, and without it the platform
		// throws SecurityException.
		String szImei = telephonyManager.getDeviceId();
		return szImei;
	}

	public static String getOSVersion() {
		String osversion = Build.VERSION.RELEASE;
		return osversion;
	}

	public static String getIP() {
		try {
			// Interfaces and addresses are scanned in enumeration order and the first match wins,
			// so on a device with several networks the result depends on that order.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Loopback addresses are skipped, and an IPv6 address such as fe80::1 fails
					// the IPv4 check.
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		// Reached when no interface has a non-loopback IPv4 address or the scan threw.
		return null;
	}

	public static String getAppName(Context context) {
		String appName = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getPackageName(context), 0);
			// loadLabel gives the app's display label from its application info.
			appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appName;
	}

	public static String getPackageName(Context context) {
		return context.getApplicationInfo().packageName;
	}

	public static long getTime() {
		// Milliseconds since the Unix epoch.
		return System.currentTimeMillis();
	}
}
