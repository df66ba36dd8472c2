/*
 * Declares callbacks for the four connection lifecycle events that the connection broadcasts
 * announce.
 */
package com.ai.mobile.im.receiver;

public interface IConnectListenerReceiver extends IPushReceiver {

	/**
	     * 链接成功
	     */
	public void onConnectionSucceed();

	/**
	     * 链接失败
	     * @param exception
	     */
	public void onConnectionFailed(final Exception exception);

	/**
	     * 链接关闭
	     */
	public void onConnectionClosed();

	/**
	     * 链接销毁
	     */
	public void onConnectionDestroy();

}
