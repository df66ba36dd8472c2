/*
 * Turns raw card bytes into hex text, passing null straight through.
 */
package com.renletro.icardreader.tools;

import com.renletro.util.HexUtil;

public class IDInforUtils {
	/** 读卡原始字节的可读形式（十六进制） */
	public static String bytes2String(byte[] data) {
		return data == null ? null : HexUtil.toHex(data, data.length);
	}
}
