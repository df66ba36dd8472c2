/*
 * Shared parameter names and status codes for the audio recording and playback features, with 1
 * marking success and -1 failure.
 */
package com.sylaza.mobile.common.audio.util;

public class AudioConstant {

	/** 录音文件的输入路径 */
	public static final String RECORD_PATH = "RECORD_PATH";
	
	/** 录音播放的消息名称 */
	public static final String AUDIO_MSG = "msg";
	
	/** 录音文件的业务参数名称 */
	public static final String AUDIO_PATH = "path";
	
	/** 成功标示（录音成功和播放完成） */
	public static final int SUCCESS_CODE = 1;
	
	/** 失败标示（录音失败和播放错误） */
	public static final int ERROR_CODE = -1;

	/** 播放开始的时候是否自动播放 */
    public static final String IS_AUTO_PLAY = "auto_play";
    
}
