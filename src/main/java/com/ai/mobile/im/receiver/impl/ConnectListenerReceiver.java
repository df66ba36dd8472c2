/*
 * Receives the connection lifecycle broadcasts and turns each one into the matching callback after
 * logging the action. By default a failed connection destroys the push session and a closed one
 * triggers re-registration; the other two callbacks only log, and subclasses can override any of
 * them.
 */
package com.ai.mobile.im.receiver.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ai.mobile.im.PushManager;
import com.ai.mobile.im.receiver.IConnectListenerReceiver;

public class ConnectListenerReceiver extends BroadcastReceiver implements IConnectListenerReceiver
{
	/**
	 * Set on every onReceive, because the callbacks take no context but still need one to reach
	 * PushManager.
	 */
	protected Context context;

	private final String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		if (intent.getAction().equals(ACTION_CONNECTION_SUCCESS))// 链接成功
		{
			Log.d(TAG, "*******Receive Action*******:" + intent.getAction());
			this.onConnectionSucceed();
		}
		else if (intent.getAction().equals(ACTION_CONNECTION_FAILED))// 链接失败
		{
			Log.d(TAG, "*******Receive Action*******:" + intent.getAction());
			// The cause is read from the "exception" extra; if the sender left it out, the
			// callback receives null.
			this.onConnectionFailed((Exception) intent.getSerializableExtra("exception"));
		}
		else if (intent.getAction().equals(ACTION_CONNECTION_CLOSED))// 链接关闭
		{
			Log.d(TAG, "*******Receive Action*******:" + intent.getAction());
			this.onConnectionClosed();
		}
		else if (intent.getAction().equals(ACTION_CONNECTION_DESTROY))// 链接
																				// 销毁
		{
			Log.d(TAG, "*******Receive Action*******:" + intent.getAction());
			this.onConnectionDestroy();
		}
	}

	public void onConnectionSucceed()
	{
		Log.d(TAG, "链接创建成功");
	}

	public void onConnectionFailed(Exception e)
	{
		Log.d(TAG, "链接创建失败");
		PushManager.destory(context);
	}

	public void onConnectionClosed()
	{
		Log.d(TAG, "链接关闭");
		// Re-registers with the context taken from the broadcast that reported the close.
		PushManager.reRegister(context);
	}

	public void onConnectionDestroy()
	{
		Log.d(TAG, "链接销毁");
	}

}
