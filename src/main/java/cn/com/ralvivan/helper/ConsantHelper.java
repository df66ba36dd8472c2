/*
 * Holds shared constants: a version string, integer status codes for card reading and connection
 * results, and log tag names.
 */
package cn.com.ralvivan.helper;

public final class ConsantHelper {
	public final static String VERSION = "5";

	/**
	 * The leading digit groups the codes: 1 for start, 2 for progress, 3 for success or result, 4
	 * for photo, and 9 for failure, warning or connection error.
	 */
	public final static int SERVER_CANNOT_CONNECT = 90000001;

	public final static int READ_CARD_START = 10000001;

	public final static int READ_CARD_PROGRESS = 20000002;

	public final static int READ_CARD_SUCCESS = 30000003;

	public final static int READ_CARD_RESULT = 30000004;
	
	public final static int READ_PHOTO_SUCESS = 40000004;
	
	public final static int READ_CARD_WARNING=90000008;
	
	public final static int READ_CARD_FAILED=90000009;

	//定义日志文件
	public final static  String STAGE_LOG="SENTER.STAGE_LOG";
	public final static  String DEVICE_LOG="SENTER.DEVICE_LOG";
	public final static  String CARD_LOG="SENTER.NFC_CARD_LOG";
}
