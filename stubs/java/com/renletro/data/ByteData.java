// Stand-in for the Landi POS SDK's byte buffer holder (named com.renletro.data.ByteData here).
package com.renletro.data;

public class ByteData {
	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
