/*
 * TCP client whose connect opens the socket, replaces the streams, empties a 4096-byte ring buffer
 * and starts a ReceiveThread that fills it. recFromServer drains that buffer on the caller's
 * thread to rebuild one packet, while send writes straight to the socket. Ring indices and count
 * are shared with the thread and are only changed under the write lock. Failures go through
 * reportError, which sets closed.
 */
package com.pelvobex.SYDReader;

import android.os.Handler;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class SocketClient {
	public Socket socket = null;
	InputStream input;
	private OutputStream output;
	private DataOutputStream dataOutput;
	boolean closed = false;
	byte[] buffer = new byte[4096];
	/**
	 * Holds the one or two bytes of a packet start that arrived at the end of a read, until the
	 * length bytes come in.
	 */
	byte[] header = new byte[5];
	int headerLength = 0;
	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private Handler handler = null;
	boolean inPacket = false;
	private int pending = 0;
	private int readIndex;
	int writeIndex;
	int count;
	ReceiveCallback listener;
	
	public SocketClient(ReceiveCallback l) {
		this.listener = l;
	}

	private void reportError(String msg) {
		System.out.println("socket错误:" + msg);
		this.closed = true;
	}
	//接收服务器的应答数据
	public final int recFromServer(byte[] buf) {
		// The six-second deadline is fixed at entry and is not extended as bytes arrive. An empty
		// buffer is polled every 500 ms.
		long end = 6000L + SystemClock.uptimeMillis();
		int length = 0;
		int bufIndex = 0;
		boolean rec = false;
		byte[] recByte = new byte[1];
		while(end >= SystemClock.uptimeMillis()) {
			boolean recData = false;
			this.lock.writeLock().lock();
			if(this.count == 0) {
				recData = false;
			} else {
				recByte[0] = this.buffer[this.readIndex++];
				this.readIndex %= 4096;
				recData = true;
				this.count--;
			}
			this.lock.writeLock().unlock();
			if(!recData) {
				SystemClock.sleep(500L);
			} else {
				if(rec) {
					if(bufIndex >= buf.length) {
						DebugLog.warn("NewSocketClient", "接收数据长度超出缓冲区大小");
						return 0;
					}
					buf[bufIndex++] = recByte[0];
					// Bytes 2 and 3 form the length, low byte first, and the call returns once
					// length + 2 bytes are stored: 7E 05 00 plus four more bytes returns 7. A zero
					// length never completes, so the call waits until the deadline and returns 0.
					if(2 == bufIndex) {
						length += recByte[0] & 0xFF;
					} else if(3 == bufIndex) {
						length += (recByte[0] & 0xFF) << 8;
					} else if(0 < length && length + 2 == bufIndex) {
						return bufIndex;
					}
				} else if(recByte[0] == 126 && buf.length > 0) {
					DebugLog.debug("NewSocketClient", "接收到包头");
					buf[bufIndex++] = recByte[0];
					rec = true;
				}
			}
		}
		DebugLog.info("", "socket数据超时...");
		return 0;
	}

	public final void close() throws java.io.IOException {
		if(this.socket != null && this.socket.isConnected()) {
			DebugLog.info("NewSocketClient", "close");
			try {
				this.socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.closed = true;
		}
		this.socket = null;
	}
	public final void setHandler(Handler h) {
		this.handler = h;
	}
	public final void send(byte[] buf, int offset, int len) {
		if(this.socket != null || this.dataOutput != null) {
			try {
				this.dataOutput.write(buf, offset, len);
				this.dataOutput.flush();
			} catch (Exception e) {
				this.reportError("与服务器通信失败,请检查网络状态.");
				e.printStackTrace();
			}
		} else if(this.socket == null) {
			DebugLog.warn("socket_send", "发送的链接出现问题！m_socket=null");
			this.reportError("发送的链接出现问题！m_socket=null");
		} else {
			DebugLog.warn("socket_send", "发送的链接出现问题！m_socket.getOutputStream()=null");
			this.reportError("发送的链接出现问题！m_socket.getOutputStream()=null");
		}
	}

	public final boolean connect(String host, int port) {
		try {
			DebugLog.warn("socket_conn", host+ "," + port);
		    InetSocketAddress address;
			// An already connected socket returns true without starting another reader.
			if(this.socket != null && this.socket.isConnected()) {
				return true;
			} else {
				address = new InetSocketAddress(host, port);
				this.socket = new Socket();
				this.socket.connect(address, 5000);
	            DebugLog.warn("socket_conn ok", host+ "," + port);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.socket = null;
			this.reportError("连接服务器失败,请检查您的网络和服务器设置!");
			return false;
		}
		try {
		    this.socket.setTcpNoDelay(true);
		    // Linger on with a zero timeout makes close abort the connection at once rather than
		    // wait for unsent data.
		    this.socket.setSoLinger(true, 0);
		    this.socket.setKeepAlive(true);
		    this.socket.setTrafficClass(20);
		    // Streams from an earlier connection are closed before this socket's streams replace
		    // them.
		    if(this.input != null) {
		        this.input.close();
		        this.input = null;
		    }

		    if(this.output != null) {
		        this.output.close();
		        this.output = null;
		    }

		    if(this.dataOutput != null) {
		        this.dataOutput.close();
		        this.dataOutput = null;
		    }

		    this.input = this.socket.getInputStream();
		    this.output = this.socket.getOutputStream();
		    this.dataOutput = new DataOutputStream(this.output);
		    // Emptying the ring buffer before the new reader starts keeps stale bytes from a
		    // previous connection out of recFromServer.
		    this.lock.writeLock().lock();
		    this.writeIndex = 0;
		    this.readIndex = 0;
		    this.count = 0;
		    this.lock.writeLock().unlock();
			new ReceiveThread(this).start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();

			try {
				DebugLog.info("NewSocketClient", "close EX");
				this.socket.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			this.socket = null;
			this.reportError("Socket启动接收线程失败");
			return false;
		}
	}
}
