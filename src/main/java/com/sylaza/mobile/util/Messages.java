package com.sylaza.mobile.util;

import com.ai.ipu.basic.string.NLS;

/**
 * 框架的消息定义，由 messages.properties 填充
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.sylaza.mobile.util.messages";

	public static String CONFIRM_CLOSE; //确认关闭应用
	public static String UPDATE_APK; //更新客户端
	public static String FOUND_NEW_VERSION; //发现新版本
	public static String THREAD_STOP; //线程执行过长时，停止执行
	public static String DOWNLOAD_RES; //下载资源
	public static String UPDATE_CONFIG_URL; //未配置更新地址
	public static String INSTALL_APK; //安装客户端
	public static String CONN_SERVER_FAILED; //连接服务器失败

	static {
		// Runs on first use of the class, so the fields are filled before any caller reads them.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class.getName());
	}
}
