/*
 * Callback that receives a reader connection's integer state code.
 */
package com.renletro.reader;

public interface StateListener {
	void stateChanged(int state);
}
