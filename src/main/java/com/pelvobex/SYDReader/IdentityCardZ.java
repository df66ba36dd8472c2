/*
 * Holds one identity card read: its text fields, fixed-size photo and fingerprint buffers, and a
 * status code.
 */
package com.pelvobex.SYDReader;

public class IdentityCardZ{
	
	public String UUID;
	public String cardNo;//证件号码
	public String timeTag;
	public String name;//人员姓名
	public String address ;//通信地址
	public String authority;//签发机关
	public String period;//有效期限
	public String dn;
	public String ethnicity; //民族
	public String sex;//性别
	public String birth;//出生年月
	public String nfcSignature;

	/**
	 * Both buffers are allocated with every instance, at a fixed 1024 and 2048 bytes, whether or
	 * not any data is later written into them.
	 */
	public byte []avatar = new byte[1024];//照片
	public byte []Fingerprint = new byte[2048];//指纹

	/**
	 * Starts at -1, the same value as READER_NOT_FOUND_INDEX, until something assigns it.
	 * getStatusCode returns it as is.
	 */
	public int mStCode = -1;

	public int getStatusCode() {
		return mStCode;
	}
}
