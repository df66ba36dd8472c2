// Stand-in for the Landi POS SDK exception type this project names com.renletro.exceptions.SessionException.
package com.renletro.exceptions;

public class SessionException extends Exception {
	public SessionException(String message) {
		super(message);
	}
}
