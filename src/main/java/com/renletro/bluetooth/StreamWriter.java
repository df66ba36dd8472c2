/*
 * Writes hex text to the output stream as bytes, but only after open has been called; before that
 * writeHex drops the data without error.
 */
package com.renletro.bluetooth;

import android.util.Log;

import com.renletro.util.HexUtil;

import java.io.IOException;
import java.io.OutputStream;

/** 把十六进制文本按字节写到蓝牙输出流 */
class StreamWriter {
	private final BluetoothHandler handler;
	private final OutputStream out;
	private boolean open;

	StreamWriter(BluetoothHandler handler, OutputStream out) {
		this.handler = handler;
		this.out = out;
	}

	void open() {
		open = true;
	}

	/**
	 * synchronized keeps writes from two callers from interleaving on the stream; write errors are
	 * only logged.
	 */
	synchronized void writeHex(String hex) {
		if (!open)
			return;
		try {
			out.write(HexUtil.hexToBytes(hex));
			out.flush();
		} catch (IOException e) {
			Log.e("BluetoothHandler", "write failed", e);
		}
	}
}
