/*
 * Sends text reports as single UDP datagrams to one server address and port, off the caller's
 * thread. sendReport hands the content to a new cached thread pool, and that pool's worker calls
 * send. send resolves SERVER_IP, wraps the content's bytes in one packet and transmits it. An
 * IOException is only printed, so callers get no result and no error.
 */
package com.sylaza.mobile.util.udp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IpuUDPHelper {

	private static final String TAG = IpuUDPHelper.class.getName();

	// The mobileconfig.xml setting udp_report_ip, when present, replaces the fixed address.
	private static String SERVER_IP = com.sylaza.mobile.frame.config.MobileConfig.getInstance().getConfigValue("udp_report_ip") != null
			? com.sylaza.mobile.frame.config.MobileConfig.getInstance().getConfigValue("udp_report_ip") : "203.0.113.10";
	private static int SERVER_PORT = 9999;
	public static String LOG_SEPERATOR = "###";

	/**
	 * Each send opens its own socket and closes it afterwards, so concurrent sends do not share
	 * one.
	 */
	private static void send(String content) throws IOException {
		DatagramSocket socket = new DatagramSocket();
		// getByName parses a literal address or resolves a host name on each call.
		InetAddress serverAddress = InetAddress.getByName(SERVER_IP);
		// Null content sends an empty datagram instead of failing.
		byte[] data = new byte[] {};
		if (content != null) {
			// Bytes use the platform default charset.
			data = content.getBytes();
		}
		DatagramPacket packet = new DatagramPacket(data, data.length,
				serverAddress, SERVER_PORT);
		socket.send(packet);
		if (socket != null) {
			socket.close();
			socket = null;
		}

		Log.d(TAG, "send 发送日志完成！！！");
	}

	public static void sendReport(final String content) {
		// Each call creates a fresh pool, and execute returns at once.
		ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
		cachedThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				try {
					send(content);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
