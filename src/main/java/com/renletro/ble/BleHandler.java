/*
 * Abstract base that keeps the Context passed in and leaves sending, receiving, request-reply
 * exchange and status checks, all carrying data as strings, to subclasses.
 */
package com.renletro.ble;

import android.content.Context;

/**
 * 读卡器连接的基类：子类负责发数据（sendData）、收数据（dispatchData）与一问一答（transmit）。
 */
public abstract class BleHandler {
	protected final Context context;

	public BleHandler(Context context) {
		this.context = context;
	}

	public abstract void dispatchData(String dataString);

	public abstract void sendData(String dataString);

	public abstract String transmit(String dataString);

	public abstract boolean isConnected();

	public abstract boolean isReady();
}
