/*
 * Turns the uncaught-exception broadcast into onUncaughtException, whose default logs the error
 * message and stack trace at error level.
 */
package com.ai.mobile.im.receiver.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ai.mobile.im.receiver.IExceptionListenerReceiver;

public class ExceptionListenerReceiver extends BroadcastReceiver implements IExceptionListenerReceiver
{
	public Context context;

	private final String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Stored for subclasses; the default handler here does not use it.
		this.context = context;
		if (intent.getAction().equals(ACTION_UNCAUGHT_EXCEPTION))// 异常
		{
			Log.d(TAG, "*******Receive Action*******:" + intent.getAction());
			this.onUncaughtException((Exception) intent.getSerializableExtra("exception"));
		}

	}

	public void onUncaughtException(Throwable e)
	{
		Log.e(TAG, "异常信息:" + e.getMessage(), e);
	}

}
