/*
 * Holds reader configuration in package-private static fields that code in com.renletro.apdu can
 * read; each public setter only overwrites one field, with no checks or encoding.
 */
package com.renletro.apdu;

/**
 * 读卡前下发给读卡器的配置参数（联通认证流程）：读卡模式、卡模式、密钥索引、算法、交易类型、卡号、设备号与交易数据；
 * 蓝牙读卡器（ReaderDriver）的联机模式、下电模式、提示模式、响铃模式、卡类型、卡序列号、终端号与认证数据。
 */
public class ApduCommandBuilder {
	/**
	 * These values are shared across the whole process, so a later setter call replaces the value
	 * for every use until it is set again.
	 */
	static byte readerMode;
	static byte cardMode;
	static byte keyIndex;
	static byte algorithm;
	static byte transactionType;
	/**
	 * Array setters keep the caller's array itself, so changing that array afterwards changes the
	 * stored value.
	 */
	static byte[] cardNo;
	static byte[] deviceId;
	static byte[] transactionData;
	static byte onlineMode;
	static byte powerOffMode;
	static byte alertMode;
	static byte ringMode;
	static byte cardType;
	static byte[] cardSerial;
	static byte[] terminalId;
	static byte[] authData;

	public static void setReaderMode(byte mode) {
		readerMode = mode;
	}

	public static void setCardMode(byte mode) {
		cardMode = mode;
	}

	public static void setKeyIndex(byte index) {
		keyIndex = index;
	}

	public static void setAlgorithm(byte alg) {
		algorithm = alg;
	}

	public static void setTransactionType(byte type) {
		transactionType = type;
	}

	public static void setCardNo(byte[] no) {
		cardNo = no;
	}

	public static void setDeviceId(byte[] id) {
		deviceId = id;
	}

	public static void setTransactionData(byte[] data) {
		transactionData = data;
	}

	public static void setOnlineMode(byte mode) {
		onlineMode = mode;
	}

	public static void setPowerOffMode(byte mode) {
		powerOffMode = mode;
	}

	public static void setAlertMode(byte mode) {
		alertMode = mode;
	}

	public static void setRingMode(byte mode) {
		ringMode = mode;
	}

	public static void setCardType(byte type) {
		cardType = type;
	}

	public static void setCardSerial(byte[] serial) {
		cardSerial = serial;
	}

	public static void setTerminalId(byte[] id) {
		terminalId = id;
	}

	public static void setAuthData(byte[] data) {
		authData = data;
	}
}
