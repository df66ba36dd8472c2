/*
 * Wraps a BluetoothHandler link to a SIM card reader. register opens a fresh link to the device at
 * a MAC address. powerOn, transmit and powerOff send ReaderCodes commands over that link, and
 * close disconnects and drops it. Before register has set the handler, or after close, powerOn
 * returns false, transmit returns null and powerOff does nothing.
 */
package com.renletro.reader;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.imagpay.ReaderCodes;
import com.renletro.bluetooth.BluetoothHandler;

/**
 * 蓝牙 SIM 卡读写器（基于 BluetoothHandler）：上电、下电与 APDU 透传，APDU 与应答均为十六进制文本。
 */
public class Logger {
	private final Context context;
	private BluetoothHandler handler;

	public Logger(Context context) {
		this.context = context;
	}

	/** 每次注册新建一条连接 */
	public boolean register(String mac) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A missing adapter or a malformed address fails before any handler is built.
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac))
			return false;
		handler = new BluetoothHandler(context);
		return handler.connect(adapter.getRemoteDevice(mac));
	}

	private static boolean failed(String resp) {
		// A null reply counts as failure, as does any of the three reader failure replies,
		// compared without regard to case.
		return resp == null || resp.equalsIgnoreCase(ReaderCodes.FAIL_RESPONSE)
				|| resp.equalsIgnoreCase(ReaderCodes.ERROR_RESPONSE)
				|| resp.equalsIgnoreCase(ReaderCodes.INVALID_RESPONSE);
	}

	public boolean powerOn() {
		return handler != null && !failed(handler.transmit(ReaderCodes.IC_POWER_ON));
	}

	public void powerOff() {
		if (handler != null)
			handler.transmit(ReaderCodes.IC_POWER_OFF);
	}

	public String transmit(String apdu) {
		// The APDU is sent behind the IC_APDU prefix. A good reply has its spaces removed, so the
		// caller gets one unbroken hex string.
		String resp = handler == null ? null : handler.transmit(ReaderCodes.IC_APDU + apdu);
		return failed(resp) ? null : resp.replaceAll(" ", "");
	}

	/** 断开并放下当前连接，之后须重新 register */
	public void close() {
		if (handler != null)
			handler.disconnect();
		handler = null;
	}
}
