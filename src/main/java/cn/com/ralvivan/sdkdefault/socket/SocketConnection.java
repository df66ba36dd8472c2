/*
 * Keeps one TCP connection to a server, sends byte arrays over it and hands incoming data to a
 * FrameListener as whole frames. connect opens the socket with a four-second timeout and starts a
 * background ReadThread. send writes on a short-lived thread and waits for it to finish. close
 * interrupts the reader and closes the streams and the socket. connect, send and close are
 * synchronized on the instance. The listener field is volatile so that a listener set from another
 * thread is seen by the reader.
 */
package cn.com.ralvivan.sdkdefault.socket;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils2;
import cn.com.ralvivan.sdkdefault.helper.ThreadExceptionHandler;
import cn.com.ralvivan.sdkdefault.listener.FrameListener;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class SocketConnection {
	private Socket socket = null;
	private InputStream input = null;
	private OutputStream output = null;
	private ReadThread readThread = null;
	/**
	 * The 1024-byte buffer is allocated in connect and reused by every read, so a single read
	 * never returns more than 1024 bytes.
	 */
	private byte[] readBuffer;
	private volatile FrameListener listener;
	public static int frameCount = 0;
	private long  startTime=0;

	public void setListener(FrameListener listener) {
		this.listener = listener;
	}

	public boolean isConnected() {
		if ((null != socket) && socket.isConnected() && !socket.isClosed()) {
			return true;
		} else {
			return false;
		}
	}

	public synchronized boolean connect(String serverIP, int serverPort)
			throws IOException {
		// A second connect first tears down the previous socket and reader, so only one connection
		// is live at a time.
		if (null != socket) {
			close();
		}
		if (null == socket) {
			socket = new Socket();
		}
		// Connect to server
		InetSocketAddress sockaddr = new InetSocketAddress(serverIP, serverPort);
		socket.setTcpNoDelay(true);
		int timeoutMs = 4000; // 4 seconds
		if (null != socket) {
			try {
				// A failed connect is logged, not rethrown. The isConnected/isClosed check below
				// then makes connect return false.
				socket.connect(sockaddr, timeoutMs);
			} catch (Exception e) {
				DeviceLog.d("EXAMPLE.DEVICE_LOG", "连接出现异常："+e.toString());
				e.printStackTrace();
			}

			if (!socket.isConnected() || socket.isClosed()) {
				return false;
			}
		} else
			return false;

		input = socket.getInputStream();
		output = socket.getOutputStream();
		readBuffer = new byte[1024];
		ThreadExceptionHandler threadHandler = new ThreadExceptionHandler();
		// close sets readThread to null, so a connect after close gets a new thread. A Thread
		// object cannot be started twice.
		if (null == readThread) {
			readThread = new ReadThread();
		}
		readThread.setName("socketreadThread");
		readThread.setUncaughtExceptionHandler(threadHandler);
		readThread.start();
		
		return true;
	}

	private volatile boolean writeFailed=false;
	/**
	 * The write runs on a separate thread that is joined, so the caller blocks until the write
	 * finishes. The result is true when the data or connection was missing and two 0xFF bytes were
	 * written instead, or when the write threw. It is false after a normal write, and also when
	 * output is null.
	 */
	public synchronized boolean send(byte[] data) {
		writeFailed=false;
		// Send data to server	
		ThreadExceptionHandler threadHandler = new ThreadExceptionHandler();
		class SendThread extends Thread {
			@Override
			public void run() {
				try {
					DeviceLog.d("EXAMPLE.DEVICE_LOG", "发送:" + ByteUtils2.toHex(data));			
					if ((null != data) && (null != output) && isConnected()) {
						output.write(data);
						output.flush();
					}else if (null != output ) {
						DeviceLog.d("EXAMPLE.DEVICE_LOG", "强制发送出错数据!");		
						output.write(new byte[] {(byte) 255, (byte) 255});
						output.flush();
						writeFailed=true;
					}
				} catch (IOException e) {
					DeviceLog.d("EXAMPLE.DEVICE_LOG", "写异常e" + e);					
					writeFailed=true;
				}
			}
		}
		SendThread t = new SendThread();
		t.setName("sendthread");
		t.setUncaughtExceptionHandler(threadHandler);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			// Restores the interrupt status that the caught exception cleared, so the caller can
			// still see it.
			Thread.currentThread().interrupt();
		}
		return writeFailed;
	}

	public synchronized void close() throws IOException {

		if (null != readThread) {
			// Interrupting does not unblock a blocked socket read. Closing the streams and socket
			// below is what makes read throw so that the reader loop exits.
			readThread.interrupt();
			readThread = null;
		}
		
		if (null != socket) {
			if (null != input) {
				input.close();
				input = null;
			}
			if (null != output) {
				output.flush();
				output.close();
				output = null;
			}
			socket.close();
			socket = null;
		}
	}
 
    private  class ReadThread extends Thread
    {
		@Override
		public void run() {
			// src collects the bytes of a frame that spans several reads. flag is true when the
			// next read begins a new frame with a header. While flag is false, frame_length holds
			// the number of bytes still missing.
			byte[] src=null;
			byte[] frame=null;
			int frame_length=-1;
			boolean flag = true;
			while (true) {
				int byteCount;
				try {
					// End of stream ends the thread quietly, without notifying the listener.
					if (-1==(byteCount = input.read(readBuffer)))
						return;
					
					DeviceLog.d("EXAMPLE.DEVICE_LOG", "rcv原始数据***:"+ByteUtils2.toHex(readBuffer));
					byte [] frame_leng_buffer = new byte[4];
					if(flag)
					{
						// A header starting 02 00 carries a little-endian length at offset 4 and 8
						// header bytes; any other header carries it at offset 2 and 6 header
						// bytes. For example, 02 00 xx xx 64 00 00 00 gives 100 + 8 = 108.
						if(readBuffer[0]==0X02 && readBuffer[1]==0X00) {
							frame_leng_buffer[0]=readBuffer[4];frame_leng_buffer[1]=readBuffer[5];
							frame_leng_buffer[2]=readBuffer[6];frame_leng_buffer[3]=readBuffer[7];
							frame_length=ByteUtils2.bytesToInt(frame_leng_buffer)+8;
						}else {
							frame_leng_buffer[0]=readBuffer[2];frame_leng_buffer[1]=readBuffer[3];
							frame_leng_buffer[2]=readBuffer[4];frame_leng_buffer[3]=readBuffer[5];
							frame_length=ByteUtils2.bytesToInt(frame_leng_buffer)+6;
						}
					}
					DeviceLog.d("EXAMPLE.DEVICE_LOG", "rcv原始数据***:"+String.format("frame_length = %d ,buffer_length = %d", frame_length,byteCount));			
					if(frame_length==byteCount)
					{
						// An exact match completes the frame: the bytes gathered earlier are
						// joined with this chunk, delivered, and the state is reset for a new
						// header.
						frame=ByteUtils2.concat(src, Arrays.copyOfRange(readBuffer, 0, frame_length));
						if(listener!=null)
							listener.onReceive(frame);
						src=null;
						flag=true;
					}
					else if(frame_length > byteCount)
					{
						// If 108 bytes are expected and 60 arrive, src keeps those 60 and
						// frame_length becomes 48. A following read of 48 then completes the
						// 108-byte frame.
						src=ByteUtils2.concat(src, Arrays.copyOfRange(readBuffer, 0, byteCount));
						flag=false;
						frame_length=frame_length  - byteCount;
					}else if(frame_length < byteCount)
					{
						// When a read holds more bytes than expected, all of them are delivered
						// together as one frame.
						frame=ByteUtils2.concat(src, Arrays.copyOfRange(readBuffer, 0, byteCount));
						if(listener!=null)
							listener.onReceive(frame);
						src=null;
						flag=true;
					}
					
				} catch (Exception e) {
					// Any exception, including one thrown by listener.onReceive, ends the loop and
					// the thread. No reconnect happens here.
					e.printStackTrace();
					DeviceLog.d("EXAMPLE.DEVICE_LOG", "IOException读异常e" + e.toString());					
					
					break;					
				}
			}
		}
    }
}
