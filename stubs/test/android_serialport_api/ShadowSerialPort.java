/*
 * Test shadow of the serial-port stand-in (android_serialport_api.SerialPort): instead of a device
 * node, each frame written to the port goes to the CardReaderDevice stand-in and its answer is
 * what SerialPort_ReadData returns next, in bursts of up to 8 bytes as a UART delivers it (no data
 * when it did not answer).
 */
package android_serialport_api;

import cn.com.ralvivan.standin.CardReaderDevice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SerialPort.class, isInAndroidSdk = false)
public class ShadowSerialPort {

	private final ConcurrentLinkedQueue<byte[]> replies = new ConcurrentLinkedQueue<byte[]>();

	private final OutputStream output = new OutputStream() {
		@Override
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			byte[] reply = CardReaderDevice.active.frame(Arrays.copyOfRange(b, off, off + len));
			for (int i = 0; reply != null && i < reply.length; i += 8) {
				replies.add(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 8)));
			}
		}
	};

	@Implementation
	protected void __constructor__(File device, int baudrate, int flags) {
	}

	@Implementation
	protected InputStream getInputStream() {
		return new ByteArrayInputStream(new byte[0]);
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return output;
	}

	@Implementation
	protected SerialReadResult SerialPort_ReadData(SerialPort port) {
		SerialReadResult result = new SerialReadResult();
		result.data = replies.poll();
		result.length = result.data == null ? 0 : result.data.length;
		return result;
	}

	@Implementation
	protected void close() {
	}
}
