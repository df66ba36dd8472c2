// Stand-in for the Landi POS SDK exception type this project names com.renletro.exceptions.DeviceException.
package com.renletro.exceptions;

public class DeviceException extends Exception {
	public DeviceException(String message) {
		super(message);
	}
}
