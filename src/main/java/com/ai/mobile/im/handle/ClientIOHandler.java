/*
 * Turns MINA session events for the push connection into broadcasts restricted to the app's
 * package, which the listener receivers then act on. Incoming messages are sorted by type into
 * MESSAGE_RECEIVED or REPLY_RECEIVED, every completed write becomes SENT_SUCCESS, and errors
 * become UNCAUGHT_EXCEPTION. The ConnectorManager supplies the Context and the current session,
 * and that session decides whether a close is reported.
 */
package com.ai.mobile.im.handle;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ai.mobile.im.connect.ConnectorManager;
import com.ai.mobile.im.msg.AbstractMessage;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * 客户端Handler实现了消息交互的控制
 */
public class ClientIOHandler extends IoHandlerAdapter {
	
	private final String TAG = ClientIOHandler.class.getSimpleName();
	
	private ConnectorManager connectorManager;
	
	private Context context;

	/**
	 * 构造函数(默认的空构造函数不可用)
	 * @param connectorManager 连接管理器
	 */
	public ClientIOHandler(ConnectorManager connectorManager) {
		super();
		this.connectorManager = connectorManager;
		// Reads the Context only once, so the manager must already hold it when the handler is
		// built.
		this.context = connectorManager.getContext();
	}	

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		Log.d(TAG, "客户端与服务端连接成功:" + session.getLocalAddress() );
		Intent intent = new Intent();
		// Success is announced when the session is created, before sessionOpened, which does
		// nothing here.
		intent.setAction( "com.ai.mobile.im.CONNECTION_SUCCESS" );
		intent.setPackage( context.getPackageName() );
		context.sendBroadcast( intent );
	}
	
	@Override
	public void sessionOpened(IoSession session) throws Exception {
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		Log.d(TAG, "客户端与服务端连接断开:" + session.getLocalAddress() );
		// Comparing ids means that a close is broadcast only for the session the manager currently
		// holds, not for any other session.
		if( connectorManager.getIoSession().getId() == session.getId() ){
			Intent intent = new Intent();
			intent.setAction( "com.ai.mobile.im.CONNECTION_CLOSED" );
			intent.setPackage( context.getPackageName() );
			context.sendBroadcast( intent );
		}
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		Log.d(TAG, "客户端与服务端连接空闲(状态" +status.toString() +"):" + session.getLocalAddress() );
		// 连接空闲时，主动关闭会话
		if( session != null ){
			Log.d(TAG, "状态空闲,关闭连接");
			// close(true) drops pending writes. The sessionClosed call that follows then
			// broadcasts CONNECTION_CLOSED if this was the current session.
			session.close( true );
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		Log.d(TAG, "客户端与服务端连接异常:" + session.getLocalAddress() );
		Intent intent = new Intent();
		intent.setAction( "com.ai.mobile.im.UNCAUGHT_EXCEPTION" );
		intent.setPackage( context.getPackageName() );
		intent.putExtra( "exception", cause );
		context.sendBroadcast( intent );
	}

	@Override
	public void messageReceived(IoSession session, Object object)
			throws Exception {
		Log.d( TAG, "客户端接收服务端信息:" + object );
		AbstractMessage message = (AbstractMessage) object;
		String type = message.getType();
		Intent intent = new Intent();
		if( "text".equals( type ) ){
			intent.setAction( "com.ai.mobile.im.MESSAGE_RECEIVED" );
		}else if( "reply".equals( type ) ){
			intent.setAction( "com.ai.mobile.im.REPLY_RECEIVED" );
		}
		intent.setPackage( context.getPackageName() );
		intent.putExtra( "message", message );
		context.sendBroadcast( intent );
	}

	@Override
	public void messageSent(IoSession session, Object object) throws Exception {
		// The cast expects only AbstractMessage objects to be written. ConnectProcesser.send
		// writes them, and this SENT_SUCCESS is the success counterpart of its SENT_FAILED
		// broadcast.
		AbstractMessage message = (AbstractMessage) object;
		Log.d( TAG, "客户端向服务端发送信息:" + message );
		Intent intent = new Intent();
		intent.setAction( "com.ai.mobile.im.SENT_SUCCESS" );
		intent.setPackage( context.getPackageName() );
		intent.putExtra( "message", message );
		context.sendBroadcast( intent );
	}
	
}
