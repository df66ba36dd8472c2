package com.ralvivan.ndk;

/**
 * <pre>
 * 1头设备so到android方法封装类。
 * </pre>
 */
public class serialnetcomm {
	
	/*初始化环境
	 * */
	public native void setJNIEnv();
	/*=====断开串口连接======
	 * */
	public native void Close();
	/** 传入参数
	 * @param IP 安全模块ip
	 * @param Port  端口号
	 * @param cert_file  安全模块初始端口号
	 * @param server_file  安全模块交易端口
	 * @param adhoc_file  设备号（厂商编码）
	 * @return  boolean
	 * */
	public native boolean Connect(String IP,int Port,String cert_file,String server_file,String adhoc_file);

}
