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
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	/**
	 * 读卡器不做配对, 只有不支持非安全连接的系统才用安全连接.
	 */
	public static boolean isSecureSocketRequired() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1;
	}
}
