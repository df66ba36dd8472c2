// Stand-in for the USB OTG ID-card reader (a device), on Robolectric's ShadowUsbManager and
// ShadowUsbDeviceConnection: it plugs a "SUNRISE" device in and answers each frame the driver
// sends (com.renletro.frame.CommandFrame) from the card data it is given: 0x90 open (card serial),
// -92 authenticate (echoes the server's challenge), -91 read (256 bytes of text + photo),
// 0x28 card number, 0x11 power on, 0x13 activate, 0x12 APDU (answers 9000), -12 battery (mV).
package com.renletro.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.renletro.frame.CommandFrame;

import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.util.Arrays;

public class UsbIdReader {
	public final byte[] serial = "S7E1A00001".getBytes();
	public int millivolts = 4000;
	private final byte[] block;
	private final UsbDevice device;

	public UsbIdReader(Context context, byte[] text, byte[] photo) {
		block = Arrays.copyOf(text, 256 + photo.length);
		System.arraycopy(photo, 0, block, 256, photo.length);
		UsbInterface intf = new UsbInterface(0, 0, "bulk", 0xFF, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "reader", 0x80, 50);
		config.setInterfaces(new UsbInterface[] { intf });
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0, 0, 0, "SUNRISE", "ID reader", "1.0",
				new UsbConfiguration[] { config }, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}

	/** Starts answering on the connection the driver opened (TransportLink.connection). */
	public void attach(TransportLink link) {
		ShadowUsbDeviceConnection conn = shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(link, "connection"));
		Thread t = new Thread(() -> {
			DataInputStream in = new DataInputStream(conn.getOutgoingDataStream());
			while (ReflectionHelpers.getField(link, "connection") != null) {
				try {
					CommandFrame req = CommandFrame.read(in);
					conn.writeIncomingData(answer(req).toBytes());
				} catch (java.io.IOException e) {
					// the driver's writing thread ended ("Write end dead"): wait for the next one
					if ("Pipe closed".equals(e.getMessage()))
						return;
				} catch (Exception e) {
					return;
				}
			}
		}, "usb-id-reader");
		t.setDaemon(true);
		t.start();
	}

	private CommandFrame answer(CommandFrame req) {
		CommandFrame resp = new CommandFrame().setCommand(req.getCommand());
		switch (req.getCommand()) {
		case (byte) 0x90:
			return resp.setData(Arrays.copyOf(serial, 8));
		case (byte) -92:
			return resp.setData(req.getData());
		case (byte) -91:
			return resp.setData(block);
		case 0x28:
			return resp.setData(serial);
		case 0x11:
			return resp.setData(new byte[] { 0x3B, 0x6E, 0x00, 0x00 });
		case 0x13:
			return resp;
		case 0x12:
			return resp.setData(new byte[] { (byte) 0x90, 0x00 });
		case (byte) -12:
			return resp.setData(new byte[] { (byte) (millivolts >> 8), (byte) millivolts });
		default:
			return resp.setParam((byte) 1);
		}
	}
}
