package com.renletro.bytes;

public final class IntCodec {
	/**
	 * 从 data[offset] 起读 length 个字节为无符号整数；littleEndian 为 false 时高位在前。
	 */
	public static int toInt(boolean littleEndian, int offset, int length, byte... data) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			// For example, bytes 12 34 read as 0x1234 big-endian and 0x3412 little-endian. Four
			// bytes with the top bit set give a negative int, and more than four bytes lose the
			// high bytes.
			int b = data[offset + (littleEndian ? length - 1 - i : i)] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}
}
