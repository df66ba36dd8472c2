package com.brilavex;

import com.pelvobex.packet.Crc16;

/** 联通协议帧校验 CRC16 (多项式 0x1021, 初值 0) */
public class CRC16 {
	public static short getCrc16(byte[] data, int len) {
		// The 16-bit result is narrowed to short, so values above 0x7FFF come out negative.
		return (short) Crc16.crc16(data, 0, len);
	}
}
