/*
 * Daemon thread that reads in chunks of up to 1024 bytes and passes each chunk on as hex text, so
 * one device frame may arrive split over several calls or merged with another.
 */
package com.renletro.bluetooth;

import java.io.IOException;
import java.io.InputStream;

/**
 * 读线程：每次读到的数据以空格分隔的小写十六进制（如 "23 fb 23"）交给 dispatchData。
 */
class StreamReader extends Thread {
	private final BluetoothHandler handler;
	private final InputStream in;

	StreamReader(BluetoothHandler handler, InputStream in) {
		this.handler = handler;
		this.in = in;
		setDaemon(true);
		setName("BT-Reader");
	}

	void start2() {
		start();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		try {
			int n;
			// A read returning 0 or -1 ends the loop, and an IOException ends the thread silently.
			while ((n = in.read(buffer)) > 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < n; i++) {
					if (i > 0)
						sb.append(' ');
					sb.append(String.format("%02x", buffer[i] & 0xFF));
				}
				handler.dispatchData(sb.toString());
			}
		} catch (IOException e) {
			// 连接断开
		}
	}
}
