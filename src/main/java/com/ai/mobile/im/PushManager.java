/*
 * Static entry points that turn app calls into Intents for PushService. Each Intent carries an
 * action under KEY_SERVICE_ACTION and, where needed, a host, port or message body. register saves
 * the account in shared preferences under PUSH_STORAGE and ACCOUNT, and reRegister, destory and
 * sendMessage read that value back.
 */
package com.ai.mobile.im;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ai.mobile.im.msg.RegisterMessage;
import com.ai.mobile.im.msg.TextMessage;
import com.ai.mobile.im.util.PushSharedPrefHelper;

import java.io.File;

public class PushManager {
	static final String TAG = PushManager.class.getSimpleName();
	public static final String PUSH_STORAGE = "PUSH_STORAGE";
	public static final String ACCOUNT = "ACCOUNT";

	public static void connect(Context context, String ip, int port) {
		// App 建立socket长链接
		Intent intent = new Intent(context, PushService.class);
		// The port is stored as an int extra; the service reads it with getIntExtra and falls back
		// to 8080 when the extra is absent.
		intent.putExtra(PushService.KEY_HOST, ip);
		intent.putExtra(PushService.KEY_PORT, port);
		intent.putExtra(PushService.KEY_SERVICE_ACTION, PushService.ACTION_CONNECTION);
		// startService calls in a row reach onStartCommand one after another, so a connect Intent
		// sent before a register Intent is handled first.
		context.startService(intent);
	}

	/** (应用接口)向服务端注册 */
	public static void register(Context context, String account) {
		// The account is stored before sending, so reRegister and sendMessage can read it later.
		PushSharedPrefHelper.put(context, PUSH_STORAGE, ACCOUNT, account);

		// The device id from TelephonyManager identifies this handset in the registration message.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		RegisterMessage msg = new RegisterMessage();
		msg.setAccount(account);
		msg.setDeviceId(deviceId);
		msg.setDeviceType("android");
		msg.setDeviceModel(Build.MODEL);
		Intent intent = new Intent(context, PushService.class);
		intent.putExtra(PushService.KEY_SEND_BODY, msg);
		intent.putExtra(PushService.KEY_SERVICE_ACTION, PushService.ACTION_SENDREQUEST);
		context.startService(intent);
	}

	/** 重启连接时可调用此方法 */
	public static void reRegister(Context context) {
		// get returns null when register has never stored an account, so nothing is sent in that
		// case.
		String account = PushSharedPrefHelper.get(context, PUSH_STORAGE, ACCOUNT);
		if (account != null) {
			register(context, account);
		}else{
			Log.e(TAG, "重新注册失败 : 账号为空!");
		}
	}

	/** (应用接口)断开socket长链接 */
	public static void disconnect(Context context) {
		Intent intent = new Intent(context, PushService.class);
		intent.putExtra(PushService.KEY_SERVICE_ACTION, PushService.ACTION_DISCONNECTION);
		context.startService(intent);
	}

	/**
	 * 向服务器发送注销命令，然后断开长链接，结束进程
	 */
	public static void destory(Context context) {
		// Builds the same fields as a registration message, but sets the handle key
		// client_unregister so the server treats it as a logout.
		String account = PushSharedPrefHelper.get(context, PUSH_STORAGE, ACCOUNT);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		RegisterMessage msg = new RegisterMessage();
		msg.setAccount(account);
		msg.setDeviceId(deviceId);
		msg.setDeviceType("android");
		msg.setDeviceModel(Build.MODEL);
		msg.setHandleKey("client_unregister");
		Intent intent = new Intent(context, PushService.class);
		intent.putExtra(PushService.KEY_SEND_BODY, msg);
		// The service sends this message only if a session is still connected, then tears down the
		// connector and stops itself.
		intent.putExtra(PushService.KEY_SERVICE_ACTION, PushService.ACTION_DESTORY);
		context.startService(intent);
	}

	/** (应用接口)向消息服务器发送消息 */
	public static void sendMessage(Context context, String receiver, String content) {
		TextMessage msg = new TextMessage();
		msg.setContent(content);
		msg.setReceiver(receiver);
		// The sender is the stored account, which is null if register was never called.
		msg.setSender(PushSharedPrefHelper.get(context, PUSH_STORAGE, ACCOUNT));
		Intent intent = new Intent(context, PushService.class);
		intent.putExtra(PushService.KEY_SEND_BODY, msg);
		intent.putExtra(PushService.KEY_SERVICE_ACTION, PushService.ACTION_SENDREQUEST);
		context.startService(intent);
	}

	/** 向消息服务器发送文件 */
	public static void sendFile(Context context, File file) {

	}
}
