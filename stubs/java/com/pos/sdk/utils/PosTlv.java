// Stand-in for the closed POS SDK's TLV cursor (com.pos.sdk.utils.PosTlv): walks BER-TLV objects
// (one-byte tag; length one byte, or 0x81 n / 0x82 nn nn) in buffer[offset, offset+length).
package com.pos.sdk.utils;

public class PosTlv {
	private final byte[] buf;
	private final int end;
	private int pos;
	private int dataStart;
	private int dataLen = -1;

	public PosTlv(byte[] buf, int offset, int length) {
		this.buf = buf;
		this.end = offset + length;
		this.pos = offset;
		parse();
	}

	private void parse() {
		dataLen = -1;
		if (pos + 2 > end)
			return;
		int p = pos + 1;
		int len = buf[p++] & 0xFF;
		if (len == 0x81 && p < end) {
			len = buf[p++] & 0xFF;
		} else if (len == 0x82 && p + 1 < end) {
			len = ((buf[p] & 0xFF) << 8) | (buf[p + 1] & 0xFF);
			p += 2;
		} else if (len > 0x80) {
			return;
		}
		if (p + len > end)
			return;
		dataStart = p;
		dataLen = len;
	}

	public boolean isValidObject() {
		return dataLen >= 0;
	}

	public byte[] getData() {
		byte[] d = new byte[dataLen];
		System.arraycopy(buf, dataStart, d, 0, dataLen);
		return d;
	}

	public void nextObject() {
		pos = dataStart + dataLen;
		parse();
	}
}
