/*
 * Dispatches the message broadcasts by action to four callbacks: received message, reply, send
 * failure and send success. Each extra is read as a Serializable and cast to the type its callback
 * expects, and the default callbacks only log.
 */
package com.ai.mobile.im.receiver.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ai.mobile.im.excep.SessionDisableException;
import com.ai.mobile.im.msg.AbstractMessage;
import com.ai.mobile.im.msg.ReplyMessage;
import com.ai.mobile.im.receiver.IMessageListenerReceiver;

public class MessageListenerReceiver extends BroadcastReceiver implements IMessageListenerReceiver
{
	/**
	 * Public and refreshed on every broadcast, for subclasses that need a context inside their
	 * callbacks.
	 */
	public Context context;

	private final String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		if (intent.getAction().equals(ACTION_MESSAGE_RECEIVED))// 接受到PUSH的消息
		{
			Log.d(TAG, "*******Receive Action*******:" + intent.getAction());
			this.onMessageReceived((AbstractMessage) intent.getSerializableExtra("message"));
		}
		else if (intent.getAction().equals(ACTION_REPLY_RECEIVED))// 接收到PUSH回复信息的Action
		{
			Log.d(TAG, "*******Receive Action*******:" + intent.getAction());
			// Replies use the same "message" key as ordinary messages, and only the action tells
			// them apart, which is why this cast is to ReplyMessage.
			this.onReplyReceived((ReplyMessage) intent.getSerializableExtra("message"));
		}
		else if (intent.getAction().equals(ACTION_SENT_FAILED))// 消息发送失败
		{
			Log.d(TAG, "*******Receive Action*******:" + intent.getAction());
			// A failure carries two extras: the cause under "exception" and the message that
			// failed under "message".
			this.onSentFailed((Exception) intent.getSerializableExtra("exception"),
					(AbstractMessage) intent.getSerializableExtra("message"));
		}
		else if (intent.getAction().equals(ACTION_SENT_SUCCESS))// 消息发送成功
		{
			Log.d(TAG, "*******Receive Action*******:" + intent.getAction());
			this.onSentSucceed((AbstractMessage) intent.getSerializableExtra("message"));
		}

	}

	public void onSentSucceed(AbstractMessage message)
	{
		Log.d(TAG, "发送成功事件");
	}

	public void onSentFailed(Exception e, AbstractMessage body)
	{
		Log.d(TAG, "发送失败事件");
		if (e instanceof SessionDisableException)
		{
		}
	}

	public void onMessageReceived(AbstractMessage message)
	{
		Log.d(TAG, "接收信息事件");
	}

	public void onReplyReceived(ReplyMessage replyMessage)
	{
		Log.d(TAG, "响应信息事件");
	}

}
