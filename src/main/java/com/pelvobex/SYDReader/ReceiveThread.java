/*
 * Background reader that copies only framed packets from the client's socket input into the
 * client's shared 4096-byte ring buffer, where recFromServer consumes them. A packet starts at
 * byte 126, whose next two bytes give a length low byte first, and ends at a matching byte 127;
 * bytes outside a packet are dropped. Framing state lives on the client so it survives between
 * reads, and the listener is told after each complete packet.
 */
package com.pelvobex.SYDReader;

import android.os.SystemClock;

final class ReceiveThread extends Thread {
	final SocketClient client;

	ReceiveThread(SocketClient client) {
		this.client = client;
	}
	public final void run() {
		this.client.closed = false;
		byte[] rBuffer = new byte[1600];
		int length = 0;
		int readLen = 0;
		int i;
		while(!this.client.closed) {
			try {
				int readCount = this.client.input.read(rBuffer, 0, 1600);
				if(readCount < 0) throw new java.io.EOFException();
				// Only a zero-byte read reaches here, since negative counts throw; the short sleep
				// avoids a busy spin.
				if(readCount <= 0) {
					SystemClock.sleep(1L);
				} else {
					// a packet header split across reads: finish it from the stashed bytes
					if(this.client.headerLength > 0) {
						// With one stashed byte, the new read supplies both length bytes; with
						// two, it supplies only the high byte.
						if(this.client.headerLength + readCount >= 3) {
							if(this.client.headerLength == 2) {
								length = (this.client.header[1] & 255) + (rBuffer[0] << 8);
							} else {
								length = (rBuffer[2 - this.client.headerLength] & 0xFF) << 8 | rBuffer[1 - this.client.headerLength] & 0xFF;
							}
							for(i = 0; i < this.client.headerLength; ++i) {
								byte lock = this.client.header[i];
								this.client.lock.writeLock().lock();
								if(this.client.count >= 4096) {
									DebugLog.warn("NewSocketClient", "蓝牙接收缓冲溢出!");
								} else {
									this.client.buffer[this.client.writeIndex++] =lock;
									this.client.writeIndex %= 4096;
									++this.client.count;
								}
								this.client.lock.writeLock().unlock();
							}
							readLen = this.client.headerLength;
							this.client.headerLength = 0;
						} else {
							System.arraycopy(rBuffer, 0, this.client.header, this.client.headerLength, readCount);
							this.client.headerLength += readCount;
							continue;
						}
					}

					for(i = 0; i < readCount; ++i) {
						if(rBuffer[i] == 126) {
							if(!this.client.inPacket) {
								// If fewer than three bytes remain from the start byte, the length
								// is not complete yet, so the tail is stashed and finished on the
								// next read.
								if(readCount > 0 && readCount - i < 3) {
									this.client.headerLength = 0;
									System.arraycopy(rBuffer, i, this.client.header, this.client.headerLength, readCount - i);
									this.client.headerLength = readCount - i;
									this.client.inPacket = true;
									break;
								}

								length = (rBuffer[i + 2] & 0xFF) << 8;
								length += rBuffer[i + 1] & 0xFF;
								this.client.inPacket = true;
								readLen = 0;
							}
						} else if(rBuffer[i] == 127 && this.client.inPacket && length + 2 == readLen + 1) {
							this.client.inPacket = false;
							this.client.lock.writeLock().lock();
							if(this.client.count >= 4096) {
								DebugLog.warn("NewSocketClient", "蓝牙接收缓冲溢出!");
							} else {
								this.client.buffer[this.client.writeIndex++] = rBuffer[i];
								this.client.writeIndex %= 4096;
								++this.client.count;
							}
							this.client.lock.writeLock().unlock();
							this.client.listener.OnRecServerData();
							readLen = 0;
						}
						if(this.client.inPacket) {
							this.client.lock.writeLock().lock();
							if(this.client.count >= 4096) {
								DebugLog.warn("NewSocketClient", "蓝牙接收缓冲溢出!");
							} else {
								this.client.buffer[this.client.writeIndex++] = rBuffer[i];
								this.client.writeIndex %= 4096;
								++this.client.count;
							}
							this.client.lock.writeLock().unlock();
							++readLen;
						}
					}
					SystemClock.sleep(1L);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				if(this.client.closed) {
					this.client.closed = false;
					DebugLog.info("NewSocketClient", "服务器接收线程退出!");
				} else {
					DebugLog.info("NewSocketClient", "服务器接收线程发生异常!");
					try { this.client.close(); } catch (java.io.IOException e2) { e2.printStackTrace(); }
				}
				break;
			}
		}
	}
}
