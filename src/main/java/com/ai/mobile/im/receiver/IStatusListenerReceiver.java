/*
 * Declares callbacks for the connection-status broadcast and for system network changes.
 */
package com.ai.mobile.im.receiver;

import android.net.NetworkInfo;

public interface IStatusListenerReceiver extends IPushReceiver{

	public void onConnectionStatus(boolean isConnected);

	/**
	     * 网络连接监听
	     * @param info
	     */
	public void onNetworkChanged(NetworkInfo info);

}
