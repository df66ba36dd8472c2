// Stand-in for the Landi POS SDK exception type this project names com.renletro.exceptions.ProcessException.
package com.renletro.exceptions;

public class ProcessException extends Exception {
	public ProcessException(String message) {
		super(message);
	}
}
