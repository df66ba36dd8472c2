// Stand-in for the closed Newland ME SDK's device manager (com.newland.me.DeviceManager): a plain
// terminal stand-in; connect reports a successful ConnectionCloseEvent to the listener given to init.
package com.newland.me;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.nseries.NSConnV100ConnParams;

public class DeviceManager {
	private DeviceEventListener<ConnectionCloseEvent> listener;
	private Device device;

	public void init(Context context, String driver, NSConnV100ConnParams params,
			DeviceEventListener<ConnectionCloseEvent> listener) {
		if (context == null)
			throw new IllegalStateException("no context");
		this.listener = listener;
	}

	public void connect() {
		if (listener == null)
			throw new IllegalStateException("not initialised");
		device = new Device();
		listener.onEvent(new ConnectionCloseEvent(true), listener.getUIHandler());
	}

	public void disconnect() {
		device = null;
	}

	public Device getDevice() {
		return device;
	}
}
