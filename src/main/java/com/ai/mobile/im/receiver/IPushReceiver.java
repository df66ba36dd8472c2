/*
 * Holds the intent action strings shared by the receiver interfaces, so an implementing broadcast
 * receiver can compare an incoming action against a bare constant name. Only the network action is
 * a system broadcast; the others are the library's own actions under one common prefix.
 */
package com.ai.mobile.im.receiver;

/**
 * PushReceiverManager adds every one of these actions to the filter of each listener it registers.
 */
public interface IPushReceiver {
	/** 系统网络状态变化Action */
	public static final String ACTION_NETWORK_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";

	/** 收到PUSH消息的Action */
	public static final String ACTION_MESSAGE_RECEIVED = "com.ai.mobile.im.MESSAGE_RECEIVED";

	/** 收到PUSH回复信息的Action */
	public static final String ACTION_REPLY_RECEIVED = "com.ai.mobile.im.REPLY_RECEIVED";

	/** 消息发送失败的Action */
	public static final String ACTION_SENT_FAILED = "com.ai.mobile.im.SENT_FAILED";
	/** 消息发送成功的Action */
	public static final String ACTION_SENT_SUCCESS = "com.ai.mobile.im.SENT_SUCCESS";
	/** 连接创建成功的Action */
	public static final String ACTION_CONNECTION_SUCCESS = "com.ai.mobile.im.CONNECTION_SUCCESS";
	/** 连接创建失败的Action */
	public static final String ACTION_CONNECTION_FAILED = "com.ai.mobile.im.CONNECTION_FAILED";
	/** 连接关闭的Action */
	public static final String ACTION_CONNECTION_CLOSED = "com.ai.mobile.im.CONNECTION_CLOSED";
	/** 连接销毁的Action */
	public static final String ACTION_CONNECTION_DESTROY = "com.ai.mobile.im.CONNECTION_DESTROY";
	/** 未捕获异常的Action */
	public static final String ACTION_UNCAUGHT_EXCEPTION = "com.ai.mobile.im.UNCAUGHT_EXCEPTION";
	// 获取连接信息
	public static final String ACTION_CONNECTION_STATUS = "com.ai.mobile.im.CONNECTION_STATUS";
}
