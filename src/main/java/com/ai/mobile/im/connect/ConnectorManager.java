/*
 * Process-wide singleton that owns one MINA NioSocketConnector. The connector is configured once
 * with timeout, idle time, keep-alive, buffer sizes, a logging and codec filter chain and a
 * ClientIOHandler. connect and send are queued on a single-thread executor, so they run one at a
 * time in submission order. The socket work itself goes to the IConnectProcesser taken from
 * ProcesserManager. The isDestroy flag tells deliberate closes apart from dropped sessions for the
 * reconnection filter, and deliverConnStatus broadcasts the current state.
 */
package com.ai.mobile.im.connect;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ai.mobile.im.codec.ClientCodecFactory;
import com.ai.mobile.im.excep.NetWorkDisableException;
import com.ai.mobile.im.excep.SessionDisableException;
import com.ai.mobile.im.handle.ClientIOHandler;
import com.ai.mobile.im.msg.AbstractMessage;
import com.ai.mobile.im.util.MobileUtil;
import com.ai.mobile.im.util.ProcesserManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ConnectorManager {
	private final String TAG = ConnectorManager.class.getSimpleName();
	
	private Context context;
	private static ConnectorManager manager;
	/**
	 * In milliseconds: 10 * 1000 = 10000 ms, which is 10 seconds.
	 */
	public static final int CONNECT_TIMEOUT = 10 * 1000;
	/**
	 * In seconds, as MINA takes them: 3 * 60 = 180 s without reading or writing marks the session
	 * both-idle.
	 */
	public static final int BOTH_IDLE_TIME = 3 * 60;
	/**
	 * Used in bytes for both the socket receive and send buffers.
	 */
	public static final int BUFFER_SIZE = 512;
	public static final String KEY_EXCEPTION = "exception";
	public static final String MESSAGE = "message";
	private NioSocketConnector connector;
	/**
	 * Null until the first connect. It is replaced by each connect or reconnect and passed on to
	 * the processer.
	 */
	private IoSession ioSession;
	private IConnectProcesser connectProcesser;
	
	private String address;
	private int port;
	
	/**
	 * Set true by destroy and disconnect, and false by connect only after the network check
	 * passes. It is read by the reconnection filter on MINA's I/O thread.
	 */
	private boolean isDestroy;
	
	/**
	 * With one worker, a send submitted after connect runs only once that connect attempt has
	 * finished.
	 */
	private ExecutorService executor;
	
	
	private ConnectorManager(final Context context){
		this.context = context;
		executor = Executors.newSingleThreadExecutor();
		connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
		connector.getSessionConfig().setBothIdleTime(BOTH_IDLE_TIME);
		connector.getSessionConfig().setKeepAlive(true);
		connector.getSessionConfig().setReceiveBufferSize(BUFFER_SIZE);
		connector.getSessionConfig().setSendBufferSize(BUFFER_SIZE);
		
		connector.getFilterChain().addLast("logger",new LoggingFilter());
		connector.getFilterChain().addLast("codec",new ProtocolCodecFilter(new ClientCodecFactory()));
		connector.setHandler(new ClientIOHandler(this));
		
		// Added first in the chain so it sees a session close before the logger and the codec. Any
		// close not preceded by destroy() or disconnect() triggers a reconnect.
		connector.getFilterChain().addFirst("reconnection",new IoFilterAdapter() {
			@Override
			public void sessionClosed(IoFilter.NextFilter nextFilter, IoSession session) throws Exception {
				// The close is passed down the chain first, so the logger, codec and handler see
				// it before any reconnect starts.
				nextFilter.sessionClosed(session);
				if(isDestroy){
					Log.d(TAG, "正常销毁,不执行断线重连");
				}else{
					// Runs on the thread delivering the close event, not on the executor and
					// without the instance lock.
					ioSession = connectProcesser.reconnect(connector, address, port);
				}
			}
		});
		
		
		// Assigned last, but the filter reads it only when a session closes, which needs an
		// earlier connect.
		connectProcesser = ProcesserManager.getInstance().getConnectProcesser(context);
	}
	
	/**
	 * The context is used only when the instance is first created; later calls ignore their
	 * argument. After destroy clears manager, the next call builds a fresh connector.
	 */
	public static ConnectorManager getInstance(Context context){
		if(manager == null){
			synchronized (ConnectorManager.class) {
				if(manager == null){
					manager = new ConnectorManager(context);
				}
			}
		}
		return manager;
	}
	
	public Context getContext() {
		return context;
	}

	/**
	 * Address and port are stored even when the network check fails, so a later reconnect uses the
	 * latest values.
	 */
	public void connect(final String address,final int port){
		this.address = address;
		this.port = port;
		
		if(MobileUtil.checkNetWork(context) || MobileUtil.isEmulator(context)){
			isDestroy = false;
			
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// The isConnected check makes a repeated connect call on a live session do
					// nothing.
					synchronized (ConnectorManager.this) {
						try {
							if(!isConnected()){
								ioSession = connectProcesser.connect(connector, address, port);
							}
						} catch (Exception e) {
							Log.e(TAG, "连接服务器失败:"+address+":"+port);
							// Failures are only reported to the processer; nothing here retries.
							connectProcesser.connectException(e);
						}
					}
				}
			});
		}else{
			// Reported right away on the caller's thread, not through the executor.
			connectProcesser.connectException(new NetWorkDisableException());
		}
	}
	
	public void send(final AbstractMessage message){
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Connection state is checked when the task runs, not when send was called.
				if(isConnected()){
					connectProcesser.send(ioSession, message);
				}else{
					// The message is handed back with the exception so the processer can decide
					// what to do with it.
					connectProcesser.sendException(new SessionDisableException(), message);
				}
			}
		});
	}
	
	public void destroy(){
		// Set before closing so the reconnection filter skips the reconnect.
		isDestroy = true;
		connectProcesser.destroy(connector, ioSession);
		manager = null;
	}
	
	public void disconnect(){
		// Keeps the singleton and connector; a later connect clears isDestroy and allows
		// reconnects again.
		isDestroy = true;
		connectProcesser.disconnect(ioSession);
	}
	
	public boolean isConnected(){
		return connectProcesser.isConnected(connector, ioSession);
	}
	
	public IoSession getIoSession() {
		return ioSession;
	}
	
	public void deliverConnStatus(){
		// Receivers match on this action and read the boolean under KEY_CONN_STATUS.
		Intent intent = new Intent();
		intent.setAction("com.ai.mobile.im.CONNECTION_STATUS");
		intent.putExtra("KEY_CONN_STATUS", isConnected());
		context.sendBroadcast(intent);
	}
}
