/*
 * Sends a single UDP datagram from a new socket, which is always closed afterwards.
 */
package com.ai.ipu.basic.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP工具类
 *
 */
public class UdpUtil {

	/**
	 * UDP发送
	 *
	 * @param host
	 * @param port
	 * @param content
	 * @throws IOException
	 */
	public static void send(String host, int port, String content) throws IOException {
		DatagramSocket ds = null;
		try {
			ds = new DatagramSocket();
			// A null content sends an empty datagram.
			byte[] data = new byte[0];
			if (null != content) {
				// getBytes() uses the platform default charset, so the receiver must decode with
				// the same one.
				data = content.getBytes();
			}
			// Host resolution failures and send errors propagate after the socket is closed.
			DatagramPacket dp = new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
			ds.send(dp);
		} finally {
			if (null != ds) {
				ds.close();
			}
		}
	}

}
