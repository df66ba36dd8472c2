// Stand-in for the closed Newland SDK's connection event (com.newland.mtype.ConnectionCloseEvent).
package com.newland.mtype;

public class ConnectionCloseEvent {
	private final boolean success;

	public ConnectionCloseEvent(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailed() {
		return !success;
	}
}
