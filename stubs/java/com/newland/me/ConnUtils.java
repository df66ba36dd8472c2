// Stand-in for the closed Newland ME SDK (com.newland.me.ConnUtils).
package com.newland.me;

public class ConnUtils {
	private static final DeviceManager manager = new DeviceManager();

	public static DeviceManager getDeviceManager() {
		return manager;
	}
}
