package com.renletro.apdu;

/**
 * 读卡前下发给读卡器的配置参数（联通认证流程）：读卡模式、卡模式、密钥索引、算法、交易类型、卡号、设备号与交易数据。
 */
public class ApduCommandBuilder {
	static byte readerMode;
	static byte cardMode;
	static byte keyIndex;
	static byte algorithm;
	static byte transactionType;
	static byte[] cardNo;
	static byte[] deviceId;
	static byte[] transactionData;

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
}
