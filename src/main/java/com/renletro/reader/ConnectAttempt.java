/*
 * One connection to a security-module server. connect closes any earlier socket and opens a new
 * one with a 4 s connect timeout and a 7 s read timeout. It then logs in through
 * AccessRequestSubmitter. transmitFrame sends one frame over the RequestChannel and waits for one
 * reply.
 */
package com.renletro.reader;

import com.renletro.channel.RequestChannel;
import com.renletro.frame.CommandFrame;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 一次到安全模块服务器的连接：connect 登录（0 成功，负数网络错误，正数服务器拒绝），transmitFrame 转发帧。
 */
class ConnectAttempt {
	private final StateListener stateListener;
	private ReaderServerInfo server;
	private Socket socket;
	private RequestChannel channel;

	ConnectAttempt(StateListener listener) {
		stateListener = listener;
	}

	void setServer(ReaderServerInfo server) {
		this.server = server;
	}

	ReaderServerInfo getServer() {
		return server;
	}

	ReaderServerInfo getServerInfo() {
		return server;
	}

	int connect(ManagerInfo info) {
		finish();
		try {
			socket = new Socket();
			socket.setSoTimeout(7000);
			socket.connect(new InetSocketAddress(server.host(), server.port()), 4000);
			channel = new RequestChannel(socket.getInputStream(), socket.getOutputStream());
		} catch (Exception e) {
			ReaderLog.writeLog("connect " + server + " failed: " + e);
			finish();
			// -3 marks a network failure. Otherwise the submitter's login result is returned as it
			// is.
			return -3;
		}
		return new AccessRequestSubmitter(info, server).submitRequest(channel);
	}

	CommandFrame transmitFrame(CommandFrame frame) {
		try {
			channel.send(frame);
			return channel.receive();
		} catch (Exception e) {
			ReaderLog.writeLog("transmit failed: " + e);
			return null;
		}
	}

	/**
	 * channel is left set; the next connect replaces it.
	 */
	void finish() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
		socket = null;
	}

	void release() {
		finish();
	}
}
