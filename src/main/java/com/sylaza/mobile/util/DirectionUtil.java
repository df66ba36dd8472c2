package com.sylaza.mobile.util;

import android.content.Context;

import com.sylaza.mobile.app.MobileAppInfo;

/**
 * 应用在SD卡上的目录
 */
public class DirectionUtil {

	private static DirectionUtil instance;
	private Context context;

	private DirectionUtil(Context context) {
		// Holds the application context so the singleton keeps no Activity alive; contexts passed
		// on later calls are ignored.
		this.context = context.getApplicationContext();
	}

	public static synchronized DirectionUtil getInstance(Context context) {
		if (instance == null) {
			instance = new DirectionUtil(context);
		}
		return instance;
	}

	/** 音频目录：SD卡应用目录/audio；isCreate 为 true 时不存在则创建 */
	public String getAudioDirection(boolean isCreate) {
		String path = FileUtil.connectFilePath(MobileAppInfo.getSdcardAppPath(context), "audio");
		if (isCreate) {
			FileUtil.createDir(path);
		}
		return path;
	}
}
