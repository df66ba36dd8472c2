/*
 * Exposes push messaging to the web layer as plugin calls. registerForPush connects to the server
 * named in MobileConfig and then registers the account. sendText forwards a message.
 * setCallbackForPush stores the page function that receives text. unregisterForPush and onStop
 * tear the connection down. Results reach the page through callback and through JavaScript run in
 * the current WebView. Each path registers its listeners before calling PushManager, so the
 * broadcast that answers the call already has a receiver.
 */
package com.ai.mobile.im.func;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ai.mobile.im.PushManager;
import com.ai.mobile.im.msg.AbstractMessage;
import com.ai.mobile.im.msg.TextMessage;
import com.ai.mobile.im.receiver.PushReceiverManager;
import com.ai.mobile.im.receiver.impl.ConnectListenerReceiver;
import com.ai.mobile.im.receiver.impl.ExceptionListenerReceiver;
import com.ai.mobile.im.receiver.impl.MessageListenerReceiver;
import com.ai.mobile.im.receiver.impl.StatusListenerReceiver;
import com.ai.mobile.im.util.PushSharedPrefHelper;
import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.frame.config.MobileConfig;
import com.sylaza.mobile.frame.plugin.Plugin;
import com.sylaza.mobile.helper.SharedPrefHelper;
import com.sylaza.mobile.ui.util.UiTool;
import com.sylaza.mobile.util.EscapeUnescape;

import org.json.JSONArray;

public class MobilePush extends Plugin {

	/** 保存web端回调函数所用的存储键 */
	private final String PUSH_CALLBACK = "PUSH_CALLBACK";
	
	public MobilePush(IWadeMobile wademobile) {
		super(wademobile);
	}

	public void registerForPush(JSONArray param) throws Exception {
		final String address = MobileConfig.getInstance().getConfigValue( "push_address" );
		// parseInt throws NumberFormatException if push_port is not a decimal integer, so the
		// method fails before any listener is registered.
		final int port = Integer.parseInt( MobileConfig.getInstance().getConfigValue( "push_port" ) );
		// The account is the first element of the JS argument array, and it is registered only
		// once the connection succeeds.
		final String account = param.getString( 0 );
		ConnectListenerReceiver connectListenerReceiver = new ConnectListenerReceiver(){

			@Override
			public void onConnectionSucceed() {
				super.onConnectionSucceed();
				PushManager.register( context, account );
				MobilePush.this.callback( "连接成功" );
			}

			@Override
			public void onConnectionFailed(Exception e) {
				super.onConnectionFailed(e);
				Log.e( MobilePush.this.TAG, "休眠10秒再重新尝试连接:" + address + ":" + port );
				try {
					// The retry blocks this listener's thread for 10 s and then starts a fresh
					// connect, so failures keep retrying every 10 s with no limit.
					Thread.sleep( 10000 );
				} catch ( InterruptedException ie ) {
					ie.printStackTrace();
				}
				PushManager.connect( context, address, port );
			}
			
		};
		// All four listeners are registered before the connect below, so the connection broadcasts
		// it triggers are not missed.
		PushReceiverManager.registerMessageListener( context, connectListenerReceiver );
		PushReceiverManager.registerMessageListener( context, new ExceptionListenerReceiver() );
		PushReceiverManager.registerMessageListener( context, new StatusListenerReceiver() );
		PushReceiverManager.registerMessageListener( context, messageListenerReceiver );			
		
		PushManager.connect( context, address, port );
	}
	
	public void unregisterForPush(JSONArray param) throws Exception {
		// This one-off listener waits for CONNECTION_DESTROY, reports to the page, then
		// unregisters every listener for this context, itself included.
		PushReceiverManager.registerMessageListener( context, new ConnectListenerReceiver(){

			@Override
			public void onConnectionDestroy() {
				super.onConnectionDestroy();
				MobilePush.this.callback( "链接销毁成功" );				
				PushReceiverManager.unregisterMessageListener( MobilePush.this.context );
			}
			
		});
		PushManager.destory( context );
	}
	
	public void sendText(JSONArray param) throws Exception {
		String account = param.getString( 0 );
		String content = param.getString( 1 );
		PushManager.sendMessage( context, account, content );
	}
	
	public void setCallbackForPush(JSONArray param) throws Exception {
		String callback = param.getString( 0 );
		// Stored under PUSH_STORAGE/PUSH_CALLBACK; onMessageReceived reads it back and falls back
		// to alert when nothing is stored.
		new SharedPrefHelper( context ).put( "PUSH_STORAGE", "PUSH_CALLBACK", callback );
	}

	@Override
	public void onStop() {
		// Same teardown as unregisterForPush, done before the plugin's own stop.
		PushReceiverManager.registerMessageListener( context, new ConnectListenerReceiver(){

			@Override
			public void onConnectionDestroy() {
				super.onConnectionDestroy();
				MobilePush.this.callback( "链接销毁成功" );				
				PushReceiverManager.unregisterMessageListener( MobilePush.this.context );
			}
			
		});
		PushManager.destory( context );
		super.onStop();
	}
	
	/**
	 * The shared instance that registerForPush registers. It turns text messages into JavaScript
	 * calls on the current page and echoes sent text back.
	 */
	MessageListenerReceiver messageListenerReceiver = new MessageListenerReceiver(){
		@Override
		public void onMessageReceived(AbstractMessage message) {
			super.onMessageReceived(message);
			// Only text messages reach the page; other types go only to the base handler.
			if ( message.getType().equals( "text" ) ) {
				String callback = PushSharedPrefHelper.get( wademobile.getActivity(), "PUSH_STORAGE", "PUSH_CALLBACK" ,"alert");
				// Example: with callback show, the page runs
				// (function(msg){show(unescape(msg));})('x'), where x is the content escaped here
				// and unescaped in the page.
				callback = "(function(msg){" + callback + "(unescape(msg));})";
				String content = ((TextMessage)message).getContent();
				wademobile.getCurrentWebView().executeJs( callback + "('" + EscapeUnescape.escape( content ) + "')" );
			}
		}
		
		@Override
		public void onSentSucceed(AbstractMessage message) {
			// Echoes the sent text back to the page; the base onSentSucceed is not called.
			if ( message.getType().equals( "text" ) ) {
				String content = ((TextMessage)message).getContent();
				MobilePush.this.callback( content );
			}
		}

		protected void showNotify( Context context, TextMessage msg ){
			NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
			String title = "系统消息";
			int icon = UiTool.getR( wademobile.getActivity(), "drawable", "ic_launcher" );
			Notification notification = new Notification( icon, title, msg.getTimestamp() );
			notification.defaults = Notification.DEFAULT_LIGHTS;
			// Auto-cancel removes the notice when the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent notificationIntent = new Intent( context, messageListenerReceiver.getClass() );
			PendingIntent contentIntent = PendingIntent.getActivity( context, 1, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT );
			notification.contentIntent = contentIntent;
			notification.setLatestEventInfo( context, title, msg.getContent(), contentIntent );
			// The icon's resource id is also used as the notification id, so each new notice
			// replaces the previous one.
			notificationManager.notify( icon, notification );
		}
	};

}
