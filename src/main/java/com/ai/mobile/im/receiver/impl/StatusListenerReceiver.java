/*
 * Handles two status broadcasts: a system connectivity change, for which it looks up the active
 * network itself instead of reading intent extras, and a connection-status broadcast that carries
 * a boolean. The default callbacks only log.
 */
package com.ai.mobile.im.receiver.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ai.mobile.im.receiver.IStatusListenerReceiver;

/**
 * 系统网络状态变化监听
 */
public class StatusListenerReceiver extends BroadcastReceiver implements IStatusListenerReceiver
{
	protected Context context;

	private final String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		if (intent.getAction().equals(ACTION_NETWORK_CHANGED))// 网络状态变化
		{
			Log.d(TAG, "*******Receive Action*******:" + intent.getAction());
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The active network is queried at delivery time; it is null when no network is
			// active, and that null is passed on to onNetworkChanged.
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			this.onNetworkChanged(info);
		}
		else if (intent.getAction().equals(ACTION_CONNECTION_STATUS))// 连接状态
		{
			Log.d(TAG, "*******Receive Action*******:" + intent.getAction());
			// A missing "KEY_CONN_STATUS" extra is reported as not connected.
			onConnectionStatus(intent.getBooleanExtra("KEY_CONN_STATUS", false));
		}
	}

	public void onConnectionStatus(boolean isConnected)
	{
		Log.d(TAG, "连接状态事件");
	}

	public void onNetworkChanged(NetworkInfo networkinfo)
	{
		Log.d(TAG, "网络改变事件");
	}

}
