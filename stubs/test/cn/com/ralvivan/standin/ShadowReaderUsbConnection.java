/*
 * Test shadow of UsbDeviceConnection for the OTG reader: bulk OUT packets go to the
 * CardReaderDevice stand-in, bulk IN returns its queued answer packets (-1 when none), and
 * getSerial reports the device's serial.
 */
package cn.com.ralvivan.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(value = UsbDeviceConnection.class, isInAndroidSdk = false)
public class ShadowReaderUsbConnection extends ShadowUsbDeviceConnection {

	private final Deque<byte[]> incoming = new ArrayDeque<byte[]>();

	@Implementation
	protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			incoming.addAll(CardReaderDevice.active.usb(Arrays.copyOf(buffer, length)));
			return length;
		}
		// The timeout is ignored: with nothing queued this returns -1 at once, without waiting.
		byte[] packet = incoming.poll();
		if (packet == null) {
			return -1;
		}
		int n = Math.min(length, packet.length);
		System.arraycopy(packet, 0, buffer, 0, n);
		return n;
	}

	@Implementation
	protected String getSerial() {
		return CardReaderDevice.active.serial;
	}
}
