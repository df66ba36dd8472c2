/*
 * Pulls framed replies one byte at a time out of a 4096-byte ring buffer through readFromBuffer.
 * recvServer uses the 0x5A...0x5B framing in recvServer_u12. recvServer_nomal instead waits for
 * eight 0x55 sync bytes and checks a CRC16 before returning the frame without its sync header.
 * Both poll until a deadline, sleeping 500 ms whenever the buffer is empty, and return 0 on
 * timeout. The caller's data array serves as the working buffer, and its length bounds the frame
 * size.
 */
package com.pelvobex.SYDReader;

import android.os.SystemClock;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UartCominicat {
	private String TAG = "UartCominicat";
	private boolean debugEnabled = false;

	private boolean isOpen = false;
	
	/**
	 * Ring buffer: readPos is the next unread slot, and availableBytes counts the unread bytes.
	 * Reads wrap modulo 4096.
	 */
	private byte[] buffer = new byte[4096];
	private byte[] oneByte = new byte[5];
	private int availableBytes;
	private int pendingFlag = 0;
	private int readPos;
	private ReentrantReadWriteLock bufferLock = new ReentrantReadWriteLock();//声明buffer同步锁
	
	/** 同步帧头 */
	private static final byte[] SYNC_HEADER = { 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55 };
	
	private boolean isReceiving = false;//是否在接收数据
	private ReceiveCallback listener = null;//数据回调

	/**
	 * 接收服务器数据
	 * @param data 	address
	 * @param overtime 	超时时间（毫秒）
	 * @return
	 */
	public int recvServer(byte[] data, int overtime) {
		return recvServer_u12(data, overtime);
	}

	/**
	 * 接收服务器数据帧
	 * @param data 接收缓冲区
	 * @param milliseconds 超时时间（毫秒）
	 * @return 去掉同步头后的帧长度，超时返回0
	 */
	public int recvServer_nomal(byte[] data, int milliseconds) {
		// Because each empty poll sleeps 500 ms, the wait can run up to about 500 ms past the
		// deadline.
		long maxReadTime = SystemClock.uptimeMillis() + milliseconds;
		boolean bReceiveFinish = false;// 同步头接收完成时设置为true
		byte[] singByte = new byte[1];
		int nFrameLen = 0;
		byte[] frameData = new byte[4096];

		int nTempPos = 0;
		while (maxReadTime >= SystemClock.uptimeMillis()) {
			if (!readFromBuffer(singByte)) {
				// 如果串口数据没有准备好， 延时500ms
				SystemClock.sleep(500);
				continue;
			}
			if (!bReceiveFinish) {
				// 同步头未完成时
				data[nTempPos++] = singByte[0];
				// 缓冲区开头是否为完整的同步头
				boolean bSyncMatched = data.length >= SYNC_HEADER.length;
				// Compares data[0..7] with the sync header, including bytes left in those slots
				// from earlier windows, not only bytes received since the last reset.
				for (int n = 0; bSyncMatched && n < SYNC_HEADER.length; n++) {
					if (data[n] != SYNC_HEADER[n]) {
						bSyncMatched = false;
					}
				}
				if (bSyncMatched) {
					DebugLog.debug(TAG, "接收到同步帧");
					bReceiveFinish = true;
					// nTempPos is now 8, so the frame body is written from data[8] onward.
					continue;
				} else
				if(nTempPos >= SYNC_HEADER.length){
					// After eight bytes with no match, writing starts again at data[0].
					nTempPos = 0;
				}
			} else {
				if (nTempPos >= data.length) {
					// 超出接收缓冲区仍未收到包尾，丢弃当前帧重新同步
					DebugLog.debug(TAG, "帧长度超出缓冲区 " + nTempPos);
					nTempPos = 0;
					bReceiveFinish = false;
					// Clearing the last sync slot stops the stale header from matching again on
					// the very next byte.
					data[SYNC_HEADER.length - 1] = 0;
					continue;
				}
				data[nTempPos++] = singByte[0];
				// 0x06 is only a possible trailer. If the length check below fails, receiving just
				// continues.
				if (singByte[0] == 0x06 && nTempPos >= 17) {
					DebugLog.debug(TAG, "接收到包尾");
					if (data[7] == 0x6 && data[8] == 0x3) {
						// 如蓝牙接口只读到事件命令，则返回忽略，下一位置继续读取
						if (listener == null) {
							nTempPos = 0;
							bReceiveFinish = false;
							data[7] = 0;
							data[8] = 0;
							continue;
						}
					}
					// 接收回来的是否达到长度
					nFrameLen = (int) (((int) data[9] & 0x000000ff) + (((int) data[10] & 0x000000ff) * 256));
					// A complete frame is 8 sync bytes, data[8], nFrameLen bytes from data[9], 2
					// CRC bytes and the trailer, which totals 12 + nFrameLen.
					if (nTempPos == 12 + nFrameLen && nTempPos - 8 <= frameData.length) {
						// 接收回来的数据，需要进行解码操作
						System.arraycopy(data, 9, frameData, 0, nFrameLen);
						int wIndex;
						char crcFlag;
						// The CRC covers nFrameLen bytes starting at data[9], length bytes
						// included. It is compared with the little-endian value stored just after
						// them.
						crcFlag = Crc16.calcCrc(frameData, nFrameLen);
						wIndex = (int) (((int) data[9 + nFrameLen] & 0x000000ff) + (((int) data[9 + nFrameLen + 1] & 0x000000ff) * 256));
						if (wIndex == (int) crcFlag) {
							DebugLog.debug(TAG,"计算CRC正确 长度" + nTempPos);
							// Moves data[8..] to the front through frameData, dropping the sync
							// header. The returned length is 4 + nFrameLen.
							System.arraycopy(data, 8, frameData, 0,
									nTempPos - 8);
							System.arraycopy(frameData, 0, data, 0,
									nTempPos - 8);
							return nTempPos - 8;
						} else {
							// On a CRC mismatch nTempPos is not reset, so bytes keep piling up
							// until the buffer-overflow reset.
							DebugLog.debug(TAG,"计算器出来的crc:" + (int) crcFlag
									+ "帧中的crc:" + wIndex);
							if (debugEnabled) {
								System.out.println("CRC错误计算器出来的crc:" + (int) crcFlag
										+ "帧中的crc:" + wIndex);
							}
						}
					} else {
						DebugLog.debug(TAG,"长度不正确nTempPos " + nTempPos
								+ "nFrameLen = " + nFrameLen);
					}
				}

			}

		}
		DebugLog.warn("", "接收蓝牙RFID数据超时...");
		if (debugEnabled) {
			System.out.println("接收蓝牙RFID数据超时...");
		}
		return 0;
	}
	
	public boolean openDevice(){
		return true;
	}
	
	public boolean closeDevice(){
		return true;
	}
	
	/**
	 * 接收串口转发回来的数据帧（0x5A开头，0x5B结尾）
	 * @param data 接收缓冲区
	 * @param milliseconds 超时时间（毫秒）
	 * @return 帧长度，超时返回0
	 */
	public int recvServer_u12(byte[] data, int milliseconds){
		long maxReadTime = SystemClock.uptimeMillis() + milliseconds;
		boolean bReceiveFinish = false;// 收到帧头0x5A时设置为true
		byte[] singByte = new byte[1];
		int nFrameLen = 0;

		int nTempPos = 0;
		while (maxReadTime >= SystemClock.uptimeMillis()) {
			if (!readFromBuffer(singByte)) {
				// 如果串口数据没有准备好， 延时500ms
				SystemClock.sleep(500);
				continue;
			}
			if (!bReceiveFinish) {
				// 同步头未完成时
				if (singByte[0] == 0x5A) {
					data[nTempPos++] = singByte[0];
					bReceiveFinish = true;
				}
			} else {
				// Overflow drops the partial frame and waits again for a 0x5A header.
				if (nTempPos >= data.length) {
					// 超出接收缓冲区仍未收到帧尾，丢弃当前帧重新等待帧头
					DebugLog.debug(TAG, "帧长度超出缓冲区 " + nTempPos);
					nTempPos = 0;
					bReceiveFinish = false;
					continue;
				}
				data[nTempPos++] = singByte[0];
				// Frame layout: 0x5A, a little-endian length, nFrameLen payload bytes, then 0x5B,
				// for 4 + nFrameLen bytes in total. A length of 5 therefore gives 9 bytes, header
				// and trailer included.
				if (singByte[0] == 0x5B && nTempPos > 3) {
					nFrameLen = (int) (((int) data[1] & 0x000000ff) + (((int) data[2] & 0x000000ff) * 256));
					// A 0x5B inside the payload fails this check, and reading continues.
					if (nTempPos == 4 + nFrameLen) {
						return nTempPos;
					} else {
						DebugLog.debug(TAG,"长度不正确nTempPos " + nTempPos
								+ "nFrameLen = " + nFrameLen);
					}
				}

			}
		}
		DebugLog.warn("", "数据超时...");
		return 0;
	}

	/** 读缓存数据并弹出 */
	private boolean readFromBuffer( final byte[] oByte){
		// Pops one byte into oByte[0], or returns false without touching oByte when the buffer is
		// empty.
		boolean bRet = true;
		if(availableBytes != 0){
			oByte[0]=buffer[readPos++];
			readPos %= buffer.length;
			availableBytes--;
		}else{
			bRet = false;
		}
	
		return bRet;
	}
	
	public boolean send(byte[] data,int offset,int length){
		byte[] datas = new byte[2048];
		System.arraycopy(data, offset, datas, 0, length);
		return false;
	}

	public void startRecvThread_uart() {
		
	}

	public void setmListener(ReceiveCallback listener) {
		this.listener = listener;
	}
	
	
}
