/*
 * Opens, retries, closes and writes MINA socket sessions for the push client, and reports each
 * outcome to the rest of the app as a broadcast Intent limited to the app's own package. connect
 * makes one blocking attempt. reconnect loops with growing sleeps until a session is up, then
 * registers the account again through PushManager. send waits for the write and broadcasts
 * SENT_FAILED itself only when the write is not confirmed; the success broadcast comes from
 * ClientIOHandler.messageSent. The Context given to the constructor is used by every broadcast and
 * by the re-registration.
 */
package com.ai.mobile.im.connect.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ai.mobile.im.PushManager;
import com.ai.mobile.im.connect.IConnectProcesser;
import com.ai.mobile.im.excep.WriteToClosedSessionException;
import com.ai.mobile.im.msg.AbstractMessage;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 与服务器相关连接处理
 */
@SuppressWarnings("deprecation")
public class ConnectProcesser implements IConnectProcesser {
	
	private static final String TAG = ConnectProcesser.class.getSimpleName();

	/** 重连之间的休眠(单次休眠)时长,毫秒为单位,超出后一直使用最后一个值 */
	public int[] reconnection_times ={ 5 * 1000, 10 * 1000, 20 * 1000, 30 * 1000 };
	
	private Context context;
	
	/**
	 * 连接处理器的构造函数 传入全局的上下文Context实例
	 * @param context Context实例 
	 */
	public ConnectProcesser( Context context ){
		this.context = context;
	}
	
	@Override
	public IoSession connect( NioSocketConnector connector, String host, int port ){
		ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
		// Blocks the calling thread until the attempt ends, and ignores interrupts while waiting.
		future.awaitUninterruptibly();		
		IoSession session = future.getSession();
		return session;
	}
	
	@Override
	public IoSession reconnect( NioSocketConnector connector, String host, int port ){
		// The address is stored on the connector so that each retry below can call the no-argument
		// connect().
		connector.setDefaultRemoteAddress( new InetSocketAddress(host, port) );
		int times = 0;
		// 一直重连,直到连接成功、线程被中断或连接器被销毁为止
		for( int i = 0, length = reconnection_times.length; ; i++ ){
			try{
				// Delay schedule: attempt 0 sleeps 5000 ms, attempt 1 sleeps 10000 and attempt 2
				// sleeps 20000. Attempt 3 and every later attempt sleep 30000, because indexes
				// past the array reuse its last entry.
				if( i < length ){
					times = reconnection_times[ i ];
				}else{
					times = reconnection_times[ length - 1 ];
				}
				// The sleep also comes before the first attempt, so a reconnect never starts
				// sooner than 5 s after the call.
				Thread.sleep( times );
				ConnectFuture future = connector.connect();
				future.awaitUninterruptibly();
				IoSession session = future.getSession();
				// A session that exists but is not connected falls through, and the loop tries
				// again after the next delay.
				if ( isConnected(connector, session) ) {
					Log.d( TAG, "断线重连[" + connector.getDefaultRemoteAddress().getHostName() + ":" + connector.getDefaultRemoteAddress().getPort() + "]成功" );
					PushManager.reRegister( context );//重连成功时需要将账号重新注册
					return session;
				}
			}catch(InterruptedException e){
				// Sets the interrupt flag again, because sleep cleared it, so callers can still
				// see it; then gives up with null.
				Thread.currentThread().interrupt();
				return null;
			}catch(Exception e){
				// A disposed connector ends the retries; any other failure is logged and the loop
				// goes on.
				if( connector.isDisposed() ){
					return null;
				}
				Log.d( TAG, "重连服务器失败,[" + times + "]秒再连接一次:" + e.getMessage() );
			}
		}
	}

	@Override
	public void disconnect( IoSession session ){
		if( session != null ){
			// close(false) lets queued writes flush before the session closes.
			session.close( false );
		}
	}

	@Override
	public boolean isConnected( NioSocketConnector connector, IoSession session ){
		// Both arguments must be non-null; the connector is not checked in any other way.
		return session != null && connector != null ? session.isConnected() : false;
	}
	
	@Override
	public void send( IoSession session, AbstractMessage message ){
		WriteFuture wf = session.write( message );
		// 在特定时间内判断消息是否发送成功
		wf.awaitUninterruptibly( 10, TimeUnit.SECONDS );
		// isWritten is false both when the write failed and when the 10 s wait ran out.
		if( !wf.isWritten() ){
			// 没有发送成功的信息，通知界面
			Intent intent = new Intent();
			intent.setAction( "com.ai.mobile.im.SENT_FAILED" );
			intent.setPackage( context.getPackageName() );
			intent.putExtra( "exception", new WriteToClosedSessionException() );
			intent.putExtra( "message", message );
			context.sendBroadcast( intent );
		}
	}
	
	@Override
	public void destroy( NioSocketConnector connector, IoSession session ){
		if( session != null ){
			session.close( false );
			// The account attribute is removed from the session after the close request.
			session.removeAttribute("account");
		}
		// Skipping an already disposed connector lets destroy be called more than once.
		if( connector != null && !connector.isDisposed() ){
			connector.dispose();
		}
		// CONNECTION_DESTROY is broadcast even when both arguments were null.
		Intent intent = new Intent();
		intent.setAction( "com.ai.mobile.im.CONNECTION_DESTROY" );
		intent.setPackage( context.getPackageName() );
		context.sendBroadcast( intent );
	}
	
	@Override
	public void connectException( Exception e ){		
		// 连接异常相关处理，通知界面
		Intent intent = new Intent();
		intent.setAction( "com.ai.mobile.im.CONNECTION_FAILED" );
		intent.setPackage( context.getPackageName() );
		intent.putExtra( "exception", e );
		context.sendBroadcast( intent );
	}
	
	@Override
	public void sendException( Exception e, AbstractMessage message ){
		// 发送异常相关处理
		Intent intent = new Intent();
		intent.setAction( "com.ai.mobile.im.SENT_FAILED" );
		intent.setPackage( context.getPackageName() );
		intent.putExtra( "exception", e );
		intent.putExtra( "message", message );
		context.sendBroadcast( intent );
	}
	
	/**
	 * 获取当前的上下文Context实例
	 * @return 上下文Context实例
	 */
	protected Context getContext(){
		return this.context;
	}
	
}
