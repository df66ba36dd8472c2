/*
 * Builds and parses one reader or server frame. toBytes lays out head, length, command, param,
 * data and XOR checksum. The static read consumes exactly one frame from a stream and returns
 * either a plain CommandFrame or, for a JSON login body, an AccessCommand. The setters chain, so
 * reply frames are assembled in one expression.
 */
package com.renletro.frame;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 读卡器与安全模块服务器共用的帧：帧头(2) 长度(2, 高位在前, =2+数据长) 命令(1) 参数/状态(1) 数据 校验(1, 命令、参数与数据的异或)。
 * 应答帧的参数字节即状态，0 为成功。命令 0 且数据为 JSON 对象的帧是登录命令（AccessCommand）。
 */
public class CommandFrame {
	private byte[] head = { (byte) 0xAA, (byte) 0x55 };
	private byte command;
	private byte param;
	private byte[] data = new byte[0];
	private byte checksum;

	public CommandFrame setHead(byte[] head) {
		this.head = head;
		return this;
	}

	public CommandFrame setCommand(byte command) {
		this.command = command;
		return this;
	}

	public CommandFrame setParam(byte param) {
		this.param = param;
		return this;
	}

	public CommandFrame setData(byte[] data) {
		this.data = data == null ? new byte[0] : data;
		return this;
	}

	public CommandFrame setChecksum(byte checksum) {
		this.checksum = checksum;
		return this;
	}

	public byte getCommand() {
		return command;
	}

	/**
	 * The param byte is sign-extended, so a status byte 0xFF reads as -1.
	 */
	public int getStatus() {
		return param;
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return getData().length + 2;
	}

	public byte[] toBytes() {
		byte[] body = getData();
		// There are seven bytes of overhead: head 2, length 2, command, param and checksum. For
		// example, 3 data bytes give a 10-byte frame with length field 5.
		byte[] out = new byte[body.length + 7];
		out[0] = head[0];
		out[1] = head[1];
		out[2] = (byte) ((body.length + 2) >> 8);
		out[3] = (byte) (body.length + 2);
		out[4] = command;
		out[5] = param;
		System.arraycopy(body, 0, out, 6, body.length);
		// For example, command 0x90, param 0x01 and data {0x02} give checksum 0x90^0x01^0x02 =
		// 0x93.
		byte xor = (byte) (command ^ param);
		for (byte b : body)
			xor ^= b;
		out[out.length - 1] = xor;
		return out;
	}

	/** 从流中读一帧 */
	public static CommandFrame read(DataInputStream in) throws IOException {
		byte[] head = new byte[2];
		in.readFully(head);
		int len = in.readUnsignedShort();
		// Lengths 0 and 1 cannot hold command and param, and they would make the body size
		// negative.
		if (len < 2)
			throw new IOException("invalid frame length: " + len);
		byte cmd = in.readByte();
		byte param = in.readByte();
		byte[] body = new byte[len - 2];
		in.readFully(body);
		byte xor = in.readByte();
		// An AccessCommand keeps its default command byte 0, matching the received command.
		if (cmd == 0 && body.length > 0 && body[0] == '{')
			return AccessCommand.parse(body).setHead(head).setParam(param).setChecksum(xor);
		return new CommandFrame().setHead(head).setCommand(cmd).setParam(param).setData(body).setChecksum(xor);
	}
}
