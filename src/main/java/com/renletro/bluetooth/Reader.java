/*
 * Static helpers that wrap one command byte and payload in a CommandFrame, send it over a
 * TransportLink and return only the payload of the response.
 */
package com.renletro.bluetooth;

import com.renletro.frame.CommandFrame;
import com.renletro.reader.TransportLink;

/**
 * 支持新固件的读卡器：打开身份证时带上服务器下发的密钥（applyKey），认证与读信息帧原样转给读卡器。
 */
public class Reader {
	/**
	 * Shared by every read_cmcc0 call; until setKey runs, the frame is built with null data.
	 */
	private static byte[] key;

	public static void setKey(byte[] k) {
		key = k;
	}

	private static byte[] exchange(TransportLink link, byte command, byte[] data) {
		CommandFrame resp = link.transceive(new CommandFrame().setCommand(command).setData(data));
		// A null response from transceive yields null instead of throwing.
		return resp == null ? null : resp.getData();
	}

	/** 打开身份证 */
	public static byte[] read_cmcc0(TransportLink link) {
		return exchange(link, (byte) 0x90, key);
	}

	/** 认证（-92） */
	public static byte[] read_cmcc2(TransportLink link, byte[] body) {
		return exchange(link, (byte) -92, body);
	}

	/** 读信息（-91） */
	public static byte[] read_cmcc3(TransportLink link, byte[] body) {
		return exchange(link, (byte) -91, body);
	}
}
