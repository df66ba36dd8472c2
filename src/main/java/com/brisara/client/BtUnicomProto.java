/*
 * Builds one downlink sync frame for a function number and optional payload through
 * PacketCodec.encodeSyncFrame, then trims the work buffer to the length that call returns.
 */
package com.brisara.client;

import com.pelvobex.packet.PacketCodec;

/**
 * 联通协议下行帧：8个0x55同步头, 0x04, 长度(低字节在前), 加密标志, 模块号, 功能号, 数据, CRC16, 0x06
 */
public class BtUnicomProto
{
	public static byte[] FormatDownLinkData(byte funcNum, byte[] payloadData)
	{
		int dataLen = payloadData == null ? 0 : payloadData.length;
		// 17 bytes cover the framing: 8 sync, 1 marker, 2 length, 3 header bytes, 2 CRC and 1
		// trailer.
		byte[] buf = new byte[17 + dataLen];
		int len = PacketCodec.encodeSyncFrame((byte) 0, funcNum, payloadData, dataLen, buf);
		byte[] rtnData = new byte[len];
		System.arraycopy(buf, 0, rtnData, 0, len);
		return rtnData;
	}
}
