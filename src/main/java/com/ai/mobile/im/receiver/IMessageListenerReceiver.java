package com.ai.mobile.im.receiver;

import com.ai.mobile.im.msg.AbstractMessage;
import com.ai.mobile.im.msg.ReplyMessage;

/**
 * Callbacks for message broadcasts; the payload comes from the "message" extra and, on failure,
 * the cause from "exception".
 */
public interface IMessageListenerReceiver extends IPushReceiver {

	/**
	     * 接收消息事件
	     * @param message
	     */
	public void onMessageReceived(AbstractMessage message);

	/**
	     * 发送失败事件
	     * @param exception
	     * @param body
	     */
	public void onSentFailed(Exception exception, AbstractMessage body);

	/**
	     * 发送成功事件
	     * @param message
	     */
	public void onSentSucceed(AbstractMessage message);

	/**
	     * 消息响应事件
	     * @param replyMessage
	     */
	public void onReplyReceived(ReplyMessage replyMessage);

}
