/*
 * Singleton Bluetooth SPP link to the reader. connect starts a thread that opens the socket,
 * reports state, then polls the input and appends bytes to a shared 8 KB reassembly buffer.
 * onReceive cuts that buffer into frames at an A5 A5 header or at eight 0x55 bytes plus 0x04,
 * checks each frame's XOR or CRC and hands good frames to the callback. linkThread marks the
 * current link: a loop that finds it replaced or cleared stops, so stop or a new connect retires
 * the old loop without joining it.
 */
package com.brisara.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.brisara.client.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙串口链路：连接阅读器、发送数据帧、接收并拆分上行帧
 * (A5 A5 帧交给 onDataHandle，8个0x55同步头的联通帧交给 onDataHandle_Unicom)。
 * 连接结果通过 Handler 的 MESSAGE_STATE_CHANGE(2) 消息上报，arg1: 0 无连接, 3 已连接。
 */
public class BT
{
	/**
	 * Data and onRcvHead callbacks run on the link thread; onRcvHead means a header is buffered
	 * but its frame is not yet complete.
	 */
	public interface IBtCallback
	{
		void onDataHandle(byte[] data);

		void onDataHandle_Unicom(byte[] data);

		void onRcvHead();

		void onState(boolean isConnect);
	}

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTED = 3;
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Idle rcvTimeHandle calls tolerated before a partial frame is dropped; at the documented 100
	 * ms period that is about 1.1 s.
	 */
	private static final int RCV_TIMEOUT_TICKS = 10;

	private static BT instance = null;

	private Context context;
	private Handler handler;
	private IBtCallback callback;
	private BluetoothSocket socket;
	private OutputStream out;
	/**
	 * volatile so that the link loop sees stop or a newer connect replace it without taking the
	 * lock.
	 */
	private volatile Thread linkThread;

	/**
	 * rcvBuf, rcvLen and rcvIdleTicks are read and changed under this object's lock.
	 */
	private final byte[] rcvBuf = new byte[8 * 1024];
	private int rcvLen = 0;
	private int rcvIdleTicks = 0;

	public static synchronized BT getInstance()
	{
		if (instance == null)
			instance = new BT();
		return instance;
	}

	public void setContext(Context ctx)
	{
		context = ctx;
	}

	public void setHandler(Handler h)
	{
		handler = h;
	}

	public void setCallBack(IBtCallback cb)
	{
		callback = cb;
	}

	private void setState(int newState)
	{
		Handler h = handler;
		// Posts the new state in arg1 with arg2 set to -1 and also calls onState; either target
		// may be absent.
		if (h != null)
			h.obtainMessage(Value.MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
		IBtCallback cb = callback;
		if (cb != null)
			cb.onState(newState == STATE_CONNECTED);
	}

	public synchronized void connect(final BluetoothDevice device)
	{
		// Tears down any previous link first, which reports STATE_NONE if one existed.
		stop();
		linkThread = new Thread("BT-link")
		{
			public void run()
			{
				link(device, this);
			}
		};
		linkThread.start();
	}

	private void link(BluetoothDevice device, Thread self)
	{
		InputStream in;
		try
		{
			BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// connect blocks outside the lock so that stop can still run while it waits.
			s.connect();
			synchronized (this)
			{
				// A stop or a newer connect during the blocking connect leaves this socket
				// unwanted, so it is closed instead of installed.
				if (linkThread != self)
				{
					s.close();
					return;
				}
				socket = s;
				out = s.getOutputStream();
				in = s.getInputStream();
				// Bytes left over from an earlier link are discarded.
				rcvLen = 0;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
			// Only the current link reports the failure, so an abandoned attempt announces no
			// state change.
			if (linkThread == self)
				setState(STATE_NONE);
			return;
		}
		setState(STATE_CONNECTED);

		byte[] buf = new byte[1024];
		try
		{
			while (linkThread == self)
			{
				// Polling available every 10 ms lets the loop notice a change of linkThread
				// between reads.
				int n = in.available();
				if (n <= 0)
				{
					Thread.sleep(10);
					continue;
				}
				n = in.read(buf, 0, Math.min(n, buf.length));
				if (n < 0)
					break;
				onReceive(buf, n);
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// A loop that ended through an error or end of stream tears the link down; one retired by
		// stop leaves that to stop.
		if (linkThread == self)
		{
			stop();
		}
	}

	public void write(byte[] data)
	{
		// The field is read once so that a concurrent stop cannot null it between the check and
		// the write; a failed write drops the whole link.
		OutputStream o = out;
		if (o == null || data == null)
			return;
		try
		{
			o.write(data);
			o.flush();
		} catch (IOException e)
		{
			e.printStackTrace();
			stop();
		}
	}

	public synchronized void stop()
	{
		// STATE_NONE is reported only when a link thread existed, so repeated stop calls report it
		// once.
		boolean wasLinked = linkThread != null;
		// Clearing linkThread is what makes the link loop exit at its next check.
		linkThread = null;
		out = null;
		if (socket != null)
		{
			try
			{
				socket.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			socket = null;
		}
		if (wasLinked)
			setState(STATE_NONE);
	}

	/** 由定时线程每100ms调用：半帧数据长时间无后续则丢弃 */
	public synchronized void rcvTimeHandle()
	{
		// With RCV_TIMEOUT_TICKS at 10, the 11th idle call clears the buffer; onReceive resets the
		// counter on every arrival.
		if (rcvLen > 0 && ++rcvIdleTicks > RCV_TIMEOUT_TICKS)
		{
			rcvLen = 0;
			rcvIdleTicks = 0;
		}
	}

	private void onReceive(byte[] data, int len)
	{
		byte[] frame;
		boolean unicom;
		synchronized (this)
		{
			rcvIdleTicks = 0;
			// On overflow the buffer is emptied and the new chunk starts afresh at index 0.
			if (rcvLen + len > rcvBuf.length)
				rcvLen = 0;
			System.arraycopy(data, 0, rcvBuf, rcvLen, len);
			rcvLen += len;
		}
		// Drains every complete frame in the buffer, invoking callbacks outside the lock.
		while (true)
		{
			synchronized (this)
			{
				int start = findHead();
				if (start < 0)
					return;
				// Bytes before the header are dropped so that the frame always starts at index 0.
				if (start > 0)
				{
					System.arraycopy(rcvBuf, start, rcvBuf, 0, rcvLen - start);
					rcvLen -= start;
				}
				unicom = rcvBuf[0] == 0x55;
				int total = frameLength(unicom);
				// Too few bytes to read the length, or fewer than the length needs, leaves
				// everything buffered for the next chunk.
				if (total < 0 || rcvLen < total)
				{
					frame = null;
				}
				else
				{
					frame = new byte[total];
					System.arraycopy(rcvBuf, 0, frame, 0, total);
					System.arraycopy(rcvBuf, total, rcvBuf, 0, rcvLen - total);
					rcvLen -= total;
				}
			}
			IBtCallback cb = callback;
			if (cb == null)
				return;
			if (frame == null)
			{
				cb.onRcvHead();
				return;
			}
			// A frame that fails its check has already been removed, so it is dropped and the loop
			// moves on.
			if (unicom && checkUnicom(frame))
				cb.onDataHandle_Unicom(frame);
			else if (!unicom && checkXor(frame))
				cb.onDataHandle(frame);
		}
	}

	// A5 A5 或 8个0x55加0x04 开头的帧头位置
	private int findHead()
	{
		// Stopping at i + 1 < rcvLen means a single trailing byte is never returned as a header.
		for (int i = 0; i + 1 < rcvLen; i++)
		{
			if (rcvBuf[i] == (byte) 0xa5 && rcvBuf[i + 1] == (byte) 0xa5)
				return i;
			if (rcvBuf[i] == 0x55)
			{
				int j = i;
				while (j < rcvLen && j - i < 8 && rcvBuf[j] == 0x55)
					j++;
				// Eight 0x55 bytes followed by 0x04, or by the end of the data, mark a header; the
				// end case lets a header split across chunks wait for more bytes.
				if (j - i == 8 && (j == rcvLen || rcvBuf[j] == 0x04))
					return i;
				// A shorter 0x55 run reaching the end, e.g. a trailing 55 55 55, is also kept as a
				// possible header start.
				if (j == rcvLen)
					return i;
			}
		}
		return -1;
	}

	private int frameLength(boolean unicom)
	{
		if (unicom)
		{
			if (rcvLen < 11)
				return -1;
			// Sync frames keep a little-endian length at bytes 9-10 plus 12 framing bytes: 0x10
			// 0x00 gives 12 + 16 = 28.
			return 12 + (rcvBuf[9] & 0xff) + ((rcvBuf[10] & 0xff) << 8);
		}
		if (rcvLen < 6)
			return -1;
		// A5 frames keep a big-endian length at bytes 4-5 plus 7 framing bytes: 0x01 0x00 gives 7
		// + 256 = 263.
		return 7 + ((rcvBuf[4] & 0xff) << 8) + (rcvBuf[5] & 0xff);
	}

	private static boolean checkXor(byte[] frame)
	{
		// The XOR runs from byte 2 to the second-to-last byte, skipping the two A5 bytes, and must
		// equal the last byte.
		byte x = frame[2];
		for (int i = 3; i < frame.length - 1; i++)
			x ^= frame[i];
		return x == frame[frame.length - 1];
	}

	private static boolean checkUnicom(byte[] frame)
	{
		int n = frame.length;
		// The frame must end with 0x06; the CRC covers bytes 9 to n-4, which is n-12 bytes, and is
		// stored low byte first just before that trailer.
		if (frame[n - 1] != 0x06)
			return false;
		char crc = com.pelvobex.packet.Crc16.crc16(frame, 9, n - 12);
		return frame[n - 3] == (byte) crc && frame[n - 2] == (byte) (crc >> 8);
	}
}
