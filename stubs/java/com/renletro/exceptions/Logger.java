// Stand-in for the Landi POS SDK's login failure exception, named com.renletro.exceptions.Logger here.
package com.renletro.exceptions;

public class Logger extends Exception {
	public Logger(String message) {
		super(message);
	}
}
