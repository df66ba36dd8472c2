/*
 * Registers and unregisters broadcast listeners on an Activity, and keeps every listener it adds
 * in one static list shared by all callers. Each listener is registered for the whole set of push
 * actions, whatever interface it implements, so its own onReceive must pick out the actions it
 * handles. Both unregister methods act only on listeners found in that list, so a listener
 * registered some other way is never unregistered here.
 */
package com.ai.mobile.im.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * PUSH消息监听接口管理
 */
public class PushReceiverManager {

	/**
	 * Static, so it lives as long as the process and holds listeners from any Activity; add makes
	 * no duplicate check, so the same receiver can appear twice.
	 */
	private static List<BroadcastReceiver> pushReceivers = new ArrayList<BroadcastReceiver>();

	/**
	     * 注册消息监听
	     *
	     * @param context
	     */
	public static void registerMessageListener(Activity context, BroadcastReceiver pushReceiver) {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(IPushReceiver.ACTION_MESSAGE_RECEIVED);
		intentFilter.addAction(IPushReceiver.ACTION_SENT_FAILED);
		intentFilter.addAction(IPushReceiver.ACTION_SENT_SUCCESS);
		intentFilter.addAction(IPushReceiver.ACTION_CONNECTION_SUCCESS);
		intentFilter.addAction(IPushReceiver.ACTION_CONNECTION_FAILED);
		intentFilter.addAction(IPushReceiver.ACTION_CONNECTION_CLOSED);
		intentFilter.addAction(IPushReceiver.ACTION_CONNECTION_DESTROY);
		intentFilter.addAction(IPushReceiver.ACTION_REPLY_RECEIVED);
		intentFilter.addAction(IPushReceiver.ACTION_NETWORK_CHANGED);
		intentFilter.addAction(IPushReceiver.ACTION_UNCAUGHT_EXCEPTION);
		intentFilter.addAction(IPushReceiver.ACTION_CONNECTION_STATUS);
		pushReceivers.add(pushReceiver);
		// From API 33 on, the receiver is registered as not exported, so broadcasts sent by other
		// apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(pushReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(pushReceiver, intentFilter);
		}
	}

	/**
	     * 注销消息监听
	     *
	     * @param context
	     */
	public static void unregisterMessageListener(Activity context, BroadcastReceiver pushReceiver) {
		for (BroadcastReceiver receiver : pushReceivers) {
			if (receiver.equals(pushReceiver)) {
				context.unregisterReceiver(pushReceiver);
				pushReceivers.remove(pushReceiver);
				// the list was modified, so the iteration must stop here
				break;
			}
		}
	}

	/**
	     * 注销全部消息监听
	     *
	     * @param context
	     */
	public static void unregisterMessageListener(Activity context) {
		for (BroadcastReceiver pushReceiver : pushReceivers) {
			context.unregisterReceiver(pushReceiver);
		}
		pushReceivers.clear();
	}

}
