package cn.com.ralvivan.sdkdefault.helper;

import android.os.Build;

/**
 * 蓝牙 socket 的建立方式随系统版本而定.
 */
public class SystemFeature {

	/**
	 * 2.3.3 以前的系统没有公开的 createInsecureRfcommSocketToServiceRecord, 需要反射取得通道.
	 */
	public static boolean isReflectiveSocketRequired() {
		// True only below API 10 (GINGERBREAD_MR1).
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	/**
	 * 4.2 起的 Bluedroid 协议栈上, 读卡器按已配对设备走安全 SPP 连接; 更早的协议栈用非安全连接.
	 */
	public static boolean isSecureSocketRequired() {
		// JELLY_BEAN_MR1 is API 17; every later version also returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
}
