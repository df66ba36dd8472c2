/*
 * Message texts loaded at class initialisation; each public static field name is a key in the
 * messages bundle.
 */
package com.ai.ipu.basic.util;

import com.ai.ipu.basic.string.NLS;

/**
 * 
 * IPU基础库的消息定义
 *
 */

public class Messages {
	
	public static String THREAD_STOP; //线程执行过长时，停止执行
	
	public static String DOWNLOAD_SUCCESS; //下载成功
	public static String EXCEPTION_DOWNLOAD; //下载发生错误
	
	public static String EXCEPTION_CONN; //获取URL连接错误
	public static String EXCEPTION_FILE_SIZE; //获取图片地址的大小错误
	
	public static String FILE_STREAM_NULL; //未能获取文件输入流
	
	static {
		// Runs on first use of the class, so Messages.THREAD_STOP already holds the bundle text;
		// absent keys leave null.
		NLS.initializeMessages("com.ai.ipu.basic.util.messages", Messages.class.getName());
	}
	
}
