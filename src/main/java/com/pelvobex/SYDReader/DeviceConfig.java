/*
 * Mutable holder for one device's name, address, token and TlvStore session, set and read through
 * plain accessors with no validation or synchronization.
 */
package com.pelvobex.SYDReader;

public final class DeviceConfig {
	private String deviceName;
	private String address;
	private String token;
	private TlvStore session;
	private boolean enabled = false;

	public final String getDeviceName() {
		return this.deviceName;
	}
	/**
	 * Stores the given reference as is, so later changes to that TlvStore are seen by getSession
	 * callers.
	 */
	public final void setSession(TlvStore s) {
		this.session = s;
	}
	public final void setDeviceName(String name) {
		this.deviceName = name;
	}
	public final TlvStore getSession() {
		return this.session;
	}
	public final void setAddress(String address) {
		this.address = address;
	}
	public final String getAddress() {
		return this.address;
	}
	public final void setToken(String token) {
		this.token =token;
	}
	public final String getToken() {
		return this.token;
	}
}
