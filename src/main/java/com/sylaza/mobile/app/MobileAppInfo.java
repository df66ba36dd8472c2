/*
 * Exposes package and path details of the running app through a cached instance built from the
 * application Context. Package info is read once in the constructor, while the label, process name
 * and apk path are queried on each call.
 */
package com.sylaza.mobile.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.sylaza.mobile.common.MobileException;
import com.sylaza.mobile.frame.config.MobileConfig;

import java.io.File;

/**
 * 应用信息：版本、名称、进程名、安装包与SD卡路径
 */
public class MobileAppInfo {

	private static MobileAppInfo instance;

	private Context context;
	private PackageInfo packageInfo;

	private MobileAppInfo(Context context) {
		// The application Context is stored so getInstance can compare it with later callers'
		// contexts.
		this.context = context.getApplicationContext();
		try {
			packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
		} catch (Exception e) {
			// Package lookup failures are rethrown unchecked as MobileException.
			throw new MobileException(e);
		}
	}

	public static synchronized MobileAppInfo getInstance(Context context) {
		// A new instance is built when none exists or the caller's application Context differs
		// from the cached one.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new MobileAppInfo(context);
		}
		return instance;
	}

	public String getVersionName() {
		return packageInfo.versionName;
	}

	public String getAppName() {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	/** 进程名即主进程的包名 */
	public String getProcessName() {
		return context.getApplicationInfo().processName;
	}

	/** 本应用的安装包文件 */
	public File getApk() {
		return new File(context.getApplicationInfo().sourceDir);
	}

	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** SD卡上的应用目录：SD卡路径/配置的 app_path */
	public static String getSdcardAppPath(Context context) {
		// Example: with an app path of "demo" the result is the SD card path followed by /demo.
		return getSdcardPath() + File.separator + MobileConfig.getInstance().getAppPath();
	}
}
