/*
 * Ends the app by killing its own process immediately.
 */
package com.sylaza.mobile.app;

/**
 * 应用操作
 */
public class MobileOperation {

	/** 退出应用：结束本进程 */
	public static void exitApp() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
