/*
 * Stand-in for the closed native serial-port library android_serialport_api.SerialPort
 * (libserial_port.so): opens the device node as plain file streams instead of a native
 * termios setup; only the members the ID-card reader calls.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private final InputStream inputStream;
	private final OutputStream outputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("no access to " + device);
		}
		inputStream = new FileInputStream(device);
		outputStream = new FileOutputStream(device);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	/**
	 * Blocks for the next chunk the port delivers; data is null at end of stream.
	 */
	public SerialReadResult SerialPort_ReadData(SerialPort port) throws IOException {
		SerialReadResult result = new SerialReadResult();
		byte[] buffer = new byte[1024];
		int n = port.getInputStream().read(buffer);
		if (n > 0) {
			result.data = java.util.Arrays.copyOf(buffer, n);
			result.length = n;
		}
		return result;
	}

	public void close() {
		try {
			inputStream.close();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
