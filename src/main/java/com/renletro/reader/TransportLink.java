/*
 * USB link to a card reader. isConnected lazily opens the first attached device, claims its first
 * interface and picks the IN and OUT endpoints. transceive then sends one frame by bulk transfer
 * and reads the reply in two queued requests: the header first, then the rest. The state field
 * holds only what callers set, while usability comes from the opened connection.
 */
package com.renletro.reader;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.renletro.frame.CommandFrame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;

/**
 * USB OTG 读卡器链路：帧经批量端点发出，应答经 UsbRequest 收回。状态 3 为可用。
 */
public class TransportLink {
	private final UsbManager usbManager;
	private UsbDeviceConnection connection;
	private UsbEndpoint endpointIn;
	private UsbEndpoint endpointOut;
	private int state = 0;

	public TransportLink(Context context) {
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	private UsbDevice device() {
		// Returns whichever device the map yields first, or null when none is attached.
		for (UsbDevice d : usbManager.getDeviceList().values())
			return d;
		return null;
	}

	public boolean isConnected() {
		if (connection != null)
			return true;
		UsbDevice device = device();
		// Without USB permission nothing is opened; this class never asks for permission.
		if (device == null || !usbManager.hasPermission(device))
			return false;
		connection = usbManager.openDevice(device);
		if (connection == null)
			return false;
		if (device.getInterfaceCount() > 0) {
			UsbInterface intf = device.getInterface(0);
			connection.claimInterface(intf, true);
			// Every non-IN endpoint is taken as OUT. With several of one kind, the last one wins.
			for (int i = 0; i < intf.getEndpointCount(); i++) {
				UsbEndpoint ep = intf.getEndpoint(i);
				if (ep.getDirection() == UsbConstants.USB_DIR_IN)
					endpointIn = ep;
				else
					endpointOut = ep;
			}
		}
		return true;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	private byte[] receive(UsbRequest request, int length) {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		if (!request.queue(buffer, length))
			return null;
		// If requestWait returns any other completed request, the read counts as failed.
		if (connection.requestWait() != request)
			return null;
		// Returns the whole buffer, so bytes not filled by the transfer stay zero.
		return buffer.array();
	}

	/** 发一帧，收一帧；失败返回 null */
	public synchronized CommandFrame transceive(CommandFrame frame) {
		if (!isConnected())
			return null;
		UsbRequest request = new UsbRequest();
		try {
			if (!request.initialize(connection, endpointIn))
				return null;
			byte[] out = frame.toBytes();
			if (connection.bulkTransfer(endpointOut, out, out.length, 3000) < 0)
				return null;
			// The first read takes the head and the two-byte length. For example, length 5 means
			// command, param and 3 data bytes, so len+1 = 6 more bytes are read, checksum
			// included.
			byte[] header = receive(request, 4);
			if (header == null)
				return null;
			int len = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
			byte[] rest = receive(request, len + 1);
			if (rest == null)
				return null;
			byte[] all = new byte[header.length + rest.length];
			System.arraycopy(header, 0, all, 0, 4);
			System.arraycopy(rest, 0, all, 4, rest.length);
			// The reassembled bytes go through CommandFrame.read, which also turns a command-0
			// JSON body into an AccessCommand.
			return CommandFrame.read(new DataInputStream(new ByteArrayInputStream(all)));
		} catch (Exception e) {
			ReaderLog.writeLog("usb transceive: " + e);
			return null;
		} finally {
			// The request is closed on every path, including the early returns.
			request.close();
		}
	}

	/** 原始命令：按帧发出，返回应答帧的数据 */
	public byte[] send_cmd_to_reader(byte[] cmd) {
		if (cmd == null || cmd.length < 2)
			return null;
		CommandFrame resp = transceive(new CommandFrame().setCommand(cmd[0]).setParam(cmd[1])
				.setData(java.util.Arrays.copyOfRange(cmd, 2, cmd.length)));
		return resp == null ? null : resp.toBytes();
	}

	/** 每次收发各用一个 UsbRequest，结束读卡无须另行停止 */
	public void stopReading() {
	}

	/**
	 * Clearing connection makes the next isConnected reopen the device.
	 */
	public void close() {
		state = 0;
		if (connection != null)
			connection.close();
		connection = null;
	}
}
