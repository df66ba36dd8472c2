/*
 * Holds the reader's result codes and their lookup tables. Success is 0 and failures run from -1
 * to -14. ERROR_DESC holds one message per code, found by negating it. ERROR_TIP and ERROR_CODE
 * each hold twelve entries, and ERROR_NUM holds the codes 0 to -12. As interface fields, all of
 * them are implicitly public, static and final.
 */
package com.pelvobex.SYDReader;

public interface ConsantHelper {
	public int READ_IDCARD_SUCC = 0;
	public int READER_NOT_FOUND_INDEX = -1;
	public int READER_ONLY_MATCH_ONE_PHONE = -2;
	public int NETWORK_UNAVAILABLE = -3;
	public int IDCARD_NOT_FOUND = -4;
	public int SERVER_ERROR = -5;
	public int READER_ERROR = -6;
	public int SOMETHING_WRONG_NEED_RETRY = -7;
	
	public int READ_IDCARD_INFO_ERROR = -8;
	public int READ_IDCARD_CANNOT_CONNECT_TO_SERVER = -9;
	
	public int CONNET_TO_SERVER_TIMEOUT = -10;
	public int CONNECT_TO_SERVER_ERROR = -11;
	public int SERVER_BUSY_ERROR = -12;
	
	public int UART_PASSTHOUGH_OPEN_ERROR = -13;
	public int UART_PASSTHOUGH_CLOSE_ERROR = -14;
	/**
	 * Indexed by the negated status code, so READER_ERROR (-6) maps to index 6. The array has
	 * fourteen entries, covering codes 0 through -13.
	 */
	public static String[] ERROR_DESC = {"成功","没有找到阅读器设备","不允许阅读器设备匹配多部手机","网络异常，请检查当前网络状况","请检查证件信息是否放置在设备上","服务器处理异常","阅读器异常错误","出现错误需要重试","打开身份证错误","无法连接服务器","服务器连接超时","服务器连接失败","服务器处理繁忙","串口透传打开失败"};
	public static String[] ERROR_TIP = {"阅读器连接失败，证件信息获取失败，请勿销售","阅读器繁忙，证件信息获取失败，请勿销售","网络异常，证件信息获取失败，请勿销售" ,
		"读取失败，证件信息获取失败，请勿销售","服务器处理失败。证件信息获取失败，请勿销售","阅读器错误。证件信息获取失败，请勿销售",
		"读取失败。证件信息获取失败，请勿销售","取失败。证件信息获取失败，请勿销售","服务器处理失败。证件信息获取失败，请勿销售",
		"服务器连接超时。证件信息获取失败，请勿销售","服务器处理失败。证件信息获取失败，请勿销售","服务器繁忙。证件信息获取失败，请勿销售"};
	public static int[] ERROR_NUM = createErrorNum();
	
	String[] ERROR_CODE = {"40001","40002","40003","40004","40005","40006","40007","40008","40009","400010","400011","400012"};
	
	/**
	 * Index 0 keeps the default int value 0. Every other slot k holds -k, so the result is {0, -1,
	 * ..., -12} and lines up with the first thirteen constants above.
	 */
	static int[] createErrorNum(){
		int[] i = new int[13];
		i[1] = -1;
		i[2] = -2;
		i[3] = -3;
		i[4] = -4;
		i[5] = -5;
		i[6] = -6;
		i[7] = -7;
		i[8] = -8;
		i[9] = -9;
		i[10] = -10;
		i[11] = -11;
		i[12] = -12;
		return i;
		
	}
}
