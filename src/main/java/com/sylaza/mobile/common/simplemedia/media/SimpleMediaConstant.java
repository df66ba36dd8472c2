/*
 * Request codes, result codes, extra keys and message values shared by SARecorder, SAPlayer and
 * their callers. Both result kinds use the same "msg" key and are told apart by the result codes
 * RECORDER_RS_CODE and PLAYER_RS_CODE.
 */
package com.sylaza.mobile.common.simplemedia.media;

public class SimpleMediaConstant {

	/** 录音状态码 **/
	public static final int RECORDER_SUC = 5003;
	/**
	 * The value SARecorder reports by default and for clips that are too short.
	 */
	public static final int RECORDER_ERR = 5001;
	public static final int RECORDER_RQ_CODE = 4002;
	public static final int RECORDER_RS_CODE = 4004;
	public static final String RECORDER_RS_KEY_PATH = "RECORD_PATH";
	public static final String RECORDER_RS_KEY_MSG = "msg";
	/**
	 * When true, SARecorder installs no touch handling.
	 */
	public static final String RECORDER_RQ_KEY_AUTO= "autoStart";
	/** 播放器状态码 **/
	public static final int PLAYER_SUC = 5004;
	/**
	 * The player's default message; it changes to PLAYER_SUC only on an interruption callback.
	 */
	public static final int PLAYER_ERR = 5002;
	public static final int PLAYER_RQ_CODE = 4006;
	public static final int PLAYER_RS_CODE = 4008;
	public static final String PLAYER_RS_KEY_MSG = "msg";
	public static final String PLAYER_RQ_KEY_PATH = "path";
	

}
