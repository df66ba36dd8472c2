/*
 * Declares a single callback for errors delivered through the uncaught-exception broadcast.
 */
package com.ai.mobile.im.receiver;

public interface IExceptionListenerReceiver extends IPushReceiver {

	/**
	     * 异常监听
	     * @param error
	     */
	public void onUncaughtException(final Throwable error);

}
