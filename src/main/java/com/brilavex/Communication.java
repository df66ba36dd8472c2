/*
 * Bluetooth SPP link to a card reader that connects in the constructor and then lets callers send
 * raw frames and poll for one complete reply. ReceiveMessage checks the available bytes every 10
 * ms. It stops when the buffered data forms a whole frame by its length field, when the timeout
 * passes, when the stream ends or when the thread is interrupted. ccOk turns true only after the
 * socket and both streams are ready, and Destroy clears it.
 */
package com.brilavex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

/**
 * 蓝牙串口(SPP)通讯：发送命令帧，在超时内收取一帧应答。
 * 应答帧: 联通帧(8个0x55, 0x04, 长度低/高字节 ...)共 12+长度 字节；
 * 身份证模块帧(AA AA AA 96 69, 长度高/低字节 ...)共 7+长度 字节。
 */
public class Communication {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public boolean ccOk = false;
	private BluetoothSocket socket;
	private InputStream in;
	private OutputStream out;

	public Communication(String mac) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Fails before any device lookup when there is no adapter or it is switched off.
		if (adapter == null || !adapter.isEnabled())
			throw new IOException("bluetooth not available");
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		// connect blocks the calling thread until the link is up or an IOException is thrown.
		socket.connect();
		in = socket.getInputStream();
		out = socket.getOutputStream();
		ccOk = true;
	}

	public void ClearBuff() {
		try {
			int n;
			// Discards bytes already buffered so that a following ReceiveMessage starts on fresh
			// data.
			while (in != null && (n = in.available()) > 0)
				in.skip(n);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void SendMessage(byte[] data, int len) throws IOException {
		if (out == null)
			throw new IOException("not connected");
		out.write(data, 0, len);
		out.flush();
	}

	/**
	 * @return recvData(byte[]) 与 recvBuffLen(int)；超时无数据时为空表
	 */
	public HashMap<String, Object> ReceiveMessage(int timeOut) throws IOException {
		HashMap<String, Object> result = new HashMap<String, Object>();
		if (in == null)
			throw new IOException("not connected");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] tmp = new byte[1024];
		// timeOut is in milliseconds, measured against the wall clock.
		long end = System.currentTimeMillis() + timeOut;
		while (System.currentTimeMillis() < end) {
			int n = in.available();
			if (n > 0) {
				// Reading no more than is available keeps the read from blocking.
				n = in.read(tmp, 0, Math.min(n, tmp.length));
				if (n < 0)
					break;
				buf.write(tmp, 0, n);
				// The whole buffer is re-checked after each chunk because a frame may arrive in
				// pieces.
				if (isComplete(buf.toByteArray()))
					break;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		// A partial frame is returned as it is when time runs out; only an empty buffer gives an
		// empty map.
		if (buf.size() > 0) {
			result.put("recvData", buf.toByteArray());
			result.put("recvBuffLen", buf.size());
		}
		return result;
	}

	private static boolean isComplete(byte[] d) {
		// The 0x55 frame has a little-endian length at bytes 9-10: 0x20 0x01 means 12 + 0x0120 =
		// 300 bytes.
		if (d.length >= 11 && d[0] == 0x55)
			return d.length >= 12 + (d[9] & 0xff) + ((d[10] & 0xff) << 8);
		// The AA frame has a big-endian length at bytes 5-6: 0x05 0x08 means 7 + 0x0508 = 1295
		// bytes.
		if (d.length >= 7 && d[0] == (byte) 0xAA && d[3] == (byte) 0x96 && d[4] == 0x69)
			return d.length >= 7 + ((d[5] & 0xff) << 8) + (d[6] & 0xff);
		return false;
	}

	public void Destroy() {
		// Streams are cleared first, so later Send or Receive calls throw IOException instead of
		// touching the closed socket.
		ccOk = false;
		in = null;
		out = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
}
