/*
 * A started service that passes each incoming Intent to a ConnectorManager singleton, according to
 * its action: connect, send a message, disconnect, or unregister and shut down.
 */
package com.ai.mobile.im;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ai.mobile.im.connect.ConnectorManager;
import com.ai.mobile.im.connect.IConnectProcesser;
import com.ai.mobile.im.msg.AbstractMessage;
import com.ai.mobile.im.util.ProcesserManager;

import org.apache.mina.core.session.IoSession;

public class PushService extends Service {
	private final String TAG = PushService.class.getSimpleName();
	private ConnectorManager manager;

	public static final String KEY_HOST = "KEY_HOST";
	public static final String KEY_PORT = "KEY_PORT";
	public static final String KEY_SEND_BODY = "KEY_SEND_BODY";
	public static final String KEY_SERVICE_ACTION = "KEY_SERVICE_ACTION";
	public static final String KEY_CONN_STATUS = "KEY_CONN_STATUS";

	public static final String ACTION_CONNECTION_STATUS = "ACTION_CONNECTION_STATUS";
	public static final String ACTION_CONNECTION = "ACTION_CONNECTION";
	/**
	 * The string value differs from the constant's name, so callers must use the constant and not
	 * the literal.
	 */
	public static final String ACTION_DISCONNECTION = "ACTION_DISSENDREQUEST";
	public static final String ACTION_SENDREQUEST = "ACTION_SENDREQUEST";
	public static final String ACTION_DESTORY = "ACTION_DESTORY";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		// The manager is fetched once per service instance using the application context.
		manager = ConnectorManager.getInstance(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// A null Intent is passed to the default handling and no action is taken.
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getStringExtra(KEY_SERVICE_ACTION);
		Log.d(TAG, "*******Service Action*******:" + action);
		if (ACTION_CONNECTION.equals(action)) {
			String host = intent.getStringExtra(KEY_HOST);
			int port = intent.getIntExtra(KEY_PORT, 8080);
			manager.connect(host, port);
		} else if (ACTION_SENDREQUEST.equals(action)) {
			// The body must be a serialised AbstractMessage subclass such as RegisterMessage or
			// TextMessage.
			manager.send((AbstractMessage) intent.getSerializableExtra(KEY_SEND_BODY));
		} else if (ACTION_DISCONNECTION.equals(action)) {
			manager.disconnect();
		} else if (ACTION_DESTORY.equals(action)) {
			// The unregister message is written straight to the session through the connect
			// processor, but only while a session is connected; destroy and stopSelf run in either
			// case.
			IoSession session = ConnectorManager.getInstance(this).getIoSession();
			if (session != null && session.isConnected()) {
				IConnectProcesser connectProcesser = ProcesserManager.getInstance().getConnectProcesser(this);
				connectProcesser.send(session, (AbstractMessage) intent.getSerializableExtra(KEY_SEND_BODY));
			}
			manager.destroy();
			stopSelf();
		} else if (ACTION_CONNECTION_STATUS.equals(action)) {

		}
		// If the process is killed, the system restarts the service and delivers the last Intent
		// again, so an interrupted request is retried.
		return START_REDELIVER_INTENT;
	}

}
