/*
 * Holds the shared constants: reader types, handler message codes and frame command bytes.
 * BtReaderCallback and BtReaderHandler use these in their switches.
 */
package com.brisara.client;

public class Value {
	//阅读器类型：电信
	public static final int TYPE_TELECOM = 1;
	//阅读器类型：联通
	public static final int TYPE_UNICOM = 2;	
	// 自动寻卡：识别后上传身份信息
	public static final byte UL_PROTO_IDCARD_UPLOAD= (byte) 0x30;
	//校验设备
	public static final byte UNICOM_PROTO_DEVICE_CHECK = (byte) 0x01;
	//读身份证ID
	public static final byte UNICOM_PROTO_READ_IDCARD = (byte) 0x04;
	// Message types sent from the BTReaderClient Handler
	public static final int MESSAGE_CONNECT_BT = 1;
	/**
	 * BtReaderHandler carries the Bluetooth state in arg1 of this message.
	 */
	public static final int MESSAGE_STATE_CHANGE = 2;
	/**
	 * BtReaderHandler accepts this code but takes no action on it.
	 */
	public static final int MESSAGE_IDCARD_DATA = 3;
	// 设备类型 
	public static final int DEVICE_TYPE = 2;
	/**
	 * The DL_ codes and UL_PROTO_IDCARD_UPLOAD are compared with byte 3 of a frame in
	 * onDataHandle. The Unicom handler uses the literals 0x01 and 0x04 at byte 13, which equal the
	 * UNICOM_ codes.
	 */
	public static final byte DL_PROTO_DEVICE_CHECK = (byte) 0x10;// 阅读器验证设备
	
	/**
	 * onDataHandle has no case for this code, so such replies are ignored.
	 */
	public static final byte DL_PROTO_UPGRADE_FRAME = (byte) 0x51;// 阅读器固件升级
	public static final byte DL_PROTO_READ_IDCARD_READ_ICCID= (byte) 0x52;// 读ICCID
	public static final byte DL_PROTO_READ_IDCARD= (byte) 0x53;// 读取身份证
	public static final byte DL_PROTO_MODIFY_DESKEY = (byte) 0x54;// 修改阅读器默认密钥
	public static final byte DL_PROTO_MODIFY_MAJOR_ID = (byte) 0x55;// 修改阅读器设备号Major
	public static final byte DL_PROTO_MODIFY_MINOR_ID = (byte) 0x56;// 修改阅读器设备号Minor
	/**
	 * The reply carries the major id at bytes 6–7 and the minor id at bytes 8–9.
	 */
	public static final byte DL_PROTO_GET_MAJOR_ID = (byte) 0x57;// 读阅读器设备号
	/**
	 * The reply carries a big-endian length at bytes 4–5, followed by that many bytes.
	 */
	public static final byte DL_PROTO_GET_RANDOM = (byte) 0x58;// 获取随机数
	public static final byte DL_PROTO_READ_IDCARD_ENCRYPT= (byte) 0x59;// 读身份证[加密内容]	
	/**
	 * The reply's bytes 6–13 are turned into an 8-character string in reader.response.
	 */
	public static final byte DL_PROTO_READ_IDCARD_ISKAER = (byte) 0x5B;// 读卡
	public static final byte DL_PROTO_READ_IDCARD_READ_IMSI = (byte) 0x61;// 读IMSI
	public static final byte DL_PROTO_READ_IDCARD_WRITE_IMSI = (byte) 0x62;// 写IMSI	
	public static final byte DL_PROTO_READ_IDCARD_WRITE_SMSC = (byte) 0x63;// 写SMSC [短信中心]	
	/**
	 * onDataHandle has no case for this code either.
	 */
	public static final byte DL_PROTO_MODIFY_READ_IDCARD_TIME= (byte) 0x65;// 修改阅读器寻卡次数
	
}
