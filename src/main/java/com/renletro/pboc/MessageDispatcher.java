/*
 * Process-wide singleton that turns flow results into Android Messages for the Handler set last.
 * Every send overload funnels into post, filling only the slots it needs and leaving the rest zero
 * or null.
 */
package com.renletro.pboc;

import android.os.Handler;
import android.os.Message;

/**
 * 把交易流程的结果以消息交给调用方的 Handler：what 为消息码，arg1/arg2/obj 为附带数据。
 * send(what, flag, n) 中 arg1 为 flag（1/0），arg2 为 n；send(what, a, b) 中 obj 为 {a, b}。
 */
public class MessageDispatcher {
	private static final MessageDispatcher instance = new MessageDispatcher();
	private Handler target;

	public static MessageDispatcher getInstance() {
		return instance;
	}

	public synchronized void setHandler(Handler handler) {
		target = handler;
	}

	/**
	 * Shares the lock with setHandler, so the Handler read and the send happen together. With no
	 * Handler set, the message is dropped silently.
	 */
	private synchronized void post(int what, int arg1, int arg2, Object obj) {
		if (target != null)
			target.obtainMessage(what, arg1, arg2, obj).sendToTarget();
	}

	public void send(int what) {
		post(what, 0, 0, null);
	}

	public void send(int what, Object obj) {
		post(what, 0, 0, obj);
	}

	public void send(int what, int arg1, Object obj) {
		post(what, arg1, 0, obj);
	}

	public void send(int what, boolean flag, int arg2) {
		post(what, flag ? 1 : 0, arg2, null);
	}

	/**
	 * Both strings travel as a two-element array in obj.
	 */
	public void send(int what, String first, String second) {
		post(what, 0, 0, new String[] { first, second });
	}
}
