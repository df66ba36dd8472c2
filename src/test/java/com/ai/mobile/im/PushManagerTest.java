/*
 * Drives PushManager end to end against a PushServer on a free local port. Calls go out as intents
 * for PushService, and broadcasts come back to a recording MessageListenerReceiver. waitFor runs
 * started service intents and idles the main looper by hand, since Robolectric does neither by
 * itself. Each await consumes one matching broadcast.
 */
package com.ai.mobile.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ai.mobile.im.connect.ConnectorManager;
import com.ai.mobile.im.connect.impl.ConnectProcesser;
import com.ai.mobile.im.excep.SessionDisableException;
import com.ai.mobile.im.msg.AbstractMessage;
import com.ai.mobile.im.msg.ReplyMessage;
import com.ai.mobile.im.msg.TextMessage;
import com.ai.mobile.im.receiver.IPushReceiver;
import com.ai.mobile.im.receiver.PushReceiverManager;
import com.ai.mobile.im.receiver.impl.MessageListenerReceiver;
import com.ai.mobile.im.server.PushServer;
import com.ai.mobile.im.util.ProcesserManager;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

	private PushServer server;
	private Application app;
	private Activity activity;
	private ServiceController<PushService> service;
	/**
	 * Shared between the recorder and await, and guarded by synchronizing on the list itself.
	 */
	private final List<Object[]> events = new ArrayList<>();

	/** Records each broadcast with the message that MessageListenerReceiver handed to its callback. */
	private final MessageListenerReceiver recorder = new MessageListenerReceiver() {
		private AbstractMessage delivered;
		private Exception error;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reset before dispatch, so a broadcast whose callback is not overridden here records
			// null instead of the previous message.
			delivered = null;
			// This is null when the intent has no exception extra.
			error = (Exception) intent.getSerializableExtra("exception");
			super.onReceive(context, intent);
			synchronized (events) {
				events.add(new Object[] { intent.getAction(), delivered, error });
			}
		}

		@Override
		public void onMessageReceived(AbstractMessage message) {
			delivered = message;
		}

		@Override
		public void onReplyReceived(ReplyMessage replyMessage) {
			delivered = replyMessage;
		}

		@Override
		public void onSentFailed(Exception e, AbstractMessage body) {
			delivered = body;
		}

		@Override
		public void onSentSucceed(AbstractMessage message) {
			delivered = message;
		}
	};

	@Before
	public void setUp() throws Exception {
		// process-wide singletons outlive Robolectric's per-test application
		for (Class<?> c : new Class<?>[] { ProcesserManager.class, ConnectorManager.class }) {
			Field f = c.getDeclaredField("manager");
			f.setAccessible(true);
			// Setting each class's private static manager field to null drops the instance that an
			// earlier test built.
			f.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		((ConnectProcesser) ProcesserManager.getInstance().getConnectProcesser(app)).reconnection_times = new int[] { 50, 100 };
		server = new PushServer(0);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PushReceiverManager.registerMessageListener(activity, recorder);
		// The service is only created here. onStartCommand runs when runServices finds a started
		// intent.
		service = Robolectric.buildService(PushService.class).create();
	}

	@After
	public void tearDown() {
		PushReceiverManager.unregisterMessageListener(activity);
		ConnectorManager.getInstance(app).destroy();
		server.close();
	}

	/** Does the host's part: runs each intent started for PushService. */
	private void runServices() {
		Intent intent;
		// getNextStartedService removes each intent it returns, so every intent reaches
		// startCommand once, and the loop ends when none is left.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			service.withIntent(intent).startCommand(0, 0);
		}
	}

	/**
	 * Polls every 20 ms for up to 20 seconds. Each round first runs pending service intents and
	 * idles the main looper, so new broadcasts reach the recorder before the condition is checked.
	 */
	private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("waited in vain for " + what);
	}

	/** Waits for the broadcast and returns {action, message the receiver got, exception}. */
	private Object[] await(String action) throws InterruptedException {
		// A one-element array, because the lambda can capture only effectively final locals.
		Object[][] found = new Object[1][];
		waitFor(action, () -> {
			synchronized (events) {
				for (Object[] event : events) {
					if (action.equals(event[0])) {
						// Removing inside the loop works only because the method returns at once.
						// It also means two awaits for the same action return two separate
						// broadcasts.
						events.remove(event);
						found[0] = event;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	private IoSession awaitRegistered(String account, IoSession other) throws InterruptedException {
		// Waits for a session under account that is not other, so after a reconnect the old
		// session is not mistaken for the new one. Passing null accepts any session.
		waitFor(account + " registered", () -> server.session(account) != null && server.session(account) != other);
		return server.session(account);
	}

	private void connectAndRegister(String account) throws InterruptedException {
		PushManager.connect(activity, "127.0.0.1", server.getPort());
		await(IPushReceiver.ACTION_CONNECTION_SUCCESS);
		PushManager.register(activity, account);
		awaitRegistered(account, null);
		// The register reply is consumed and the list cleared, so each test starts with no
		// leftover events.
		await(IPushReceiver.ACTION_REPLY_RECEIVED);
		events.clear();
	}

	@Test
	public void connectBroadcastsSuccessOrFailure() throws Exception {
		PushManager.connect(activity, "127.0.0.1", server.getPort());
		await(IPushReceiver.ACTION_CONNECTION_SUCCESS);
		assertTrue(ConnectorManager.getInstance(app).isConnected());

		// The first connection is destroyed and a fresh service is created before dialing the
		// second address.
		ConnectorManager.getInstance(app).destroy();
		service = Robolectric.buildService(PushService.class).create();
		int deadPort;
		// Binding port 0 and then closing the socket gives a port with no listener, so the connect
		// attempt fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		PushManager.connect(activity, "127.0.0.1", deadPort);
		// Index 2 holds the exception carried by the failure broadcast.
		assertNotNull(await(IPushReceiver.ACTION_CONNECTION_FAILED)[2]);
	}

	@Test
	public void registerKeepsAccountAndDestoryUnregisters() throws Exception {
		PushManager.connect(activity, "127.0.0.1", server.getPort());
		await(IPushReceiver.ACTION_CONNECTION_SUCCESS);
		PushManager.register(activity, "alice");
		ReplyMessage reply = (ReplyMessage) await(IPushReceiver.ACTION_REPLY_RECEIVED)[1];
		assertEquals("alice", reply.getAccount());
		assertEquals("client_register", reply.getContent());
		assertNotNull(server.session("alice"));
		// register also stores the account in the PUSH_STORAGE preferences under ACCOUNT.
		assertEquals("alice", app.getSharedPreferences(PushManager.PUSH_STORAGE, 0).getString(PushManager.ACCOUNT, null));

		PushManager.destory(activity);
		await(IPushReceiver.ACTION_CONNECTION_DESTROY);
		waitFor("alice unregistered", () -> server.session("alice") == null);
		// destory ends with the service stopping itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void sendTextGoesToReceiverAndAnswersSender() throws Exception {
		connectAndRegister("alice");
		// When alice sends to herself, three broadcasts follow: sent success, the text as a
		// received message, and a reply with code 200.
		PushManager.sendMessage(activity, "alice", "hello");
		TextMessage sent = (TextMessage) await(IPushReceiver.ACTION_SENT_SUCCESS)[1];
		assertEquals("alice", sent.getSender());
		assertEquals("hello", ((TextMessage) await(IPushReceiver.ACTION_MESSAGE_RECEIVED)[1]).getContent());
		assertEquals("200", ((ReplyMessage) await(IPushReceiver.ACTION_REPLY_RECEIVED)[1]).getCode());

		// A receiver name that never registered gets reply code 404.
		PushManager.sendMessage(activity, "nobody", "hello");
		assertEquals("404", ((ReplyMessage) await(IPushReceiver.ACTION_REPLY_RECEIVED)[1]).getCode());
	}

	@Test
	public void sendWithoutConnectionFailsWithTheMessage() throws Exception {
		// Nothing was connected, so the broadcast carries both the unsent message and a
		// SessionDisableException.
		PushManager.sendMessage(activity, "bob", "hello");
		Object[] failed = await(IPushReceiver.ACTION_SENT_FAILED);
		assertEquals("hello", ((TextMessage) failed[1]).getContent());
		assertTrue(failed[2] instanceof SessionDisableException);
	}

	@Test
	public void pushedTextLongerThanTheBufferArrivesWhole() throws Exception {
		connectAndRegister("alice");
		StringBuilder content = new StringBuilder();
		// The 20-character block is appended 100 times, giving exactly 2000 characters (2400 bytes
		// in UTF-8). Its markup and entity characters must arrive unchanged.
		while (content.length() < 2000) {
			content.append("推送 <b>&amp;</b> 'x' ");
		}
		assertTrue(server.push("alice", "server", content.toString()));
		TextMessage text = (TextMessage) await(IPushReceiver.ACTION_MESSAGE_RECEIVED)[1];
		assertEquals(content.toString(), text.getContent());
		assertEquals("server", text.getSender());
	}

	@Test
	public void droppedOrIdleLinkReconnectsAndRegistersAgain() throws Exception {
		connectAndRegister("alice");
		IoSession first = server.session("alice");
		// The client session's idle time for both directions is 180.
		assertEquals(180, ConnectorManager.getInstance(app).getIoSession().getConfig().getBothIdleTime());

		// A drop on the server side must bring a CLOSED broadcast and then a new registration on a
		// different session.
		server.drop("alice");
		await(IPushReceiver.ACTION_CONNECTION_CLOSED);
		IoSession second = awaitRegistered("alice", first);
		assertNotSame(first, second);

		// Firing BOTH_IDLE on the client's filter chain leads through the same close-and-redial
		// path as a drop.
		ConnectorManager.getInstance(app).getIoSession().getFilterChain().fireSessionIdle(IdleStatus.BOTH_IDLE);
		await(IPushReceiver.ACTION_CONNECTION_CLOSED);
		awaitRegistered("alice", second);
	}

	private static int failedRedials() {
		int n = 0;
		// Counts the ConnectProcesser log lines that start with the redial-failure text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ConnectProcesser")) {
			if (item.msg.startsWith("重连服务器失败")) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void destroyEndsARedialThatKeepsFailing() throws Exception {
		connectAndRegister("alice");
		server.close();
		await(IPushReceiver.ACTION_CONNECTION_CLOSED);
		waitFor("a failed redial", () -> failedRedials() > 0);
		// destroy is called after the first failed redial. The 300 ms pause lets any redial
		// already under way finish, and then the count must stay the same over the next 600 ms.
		ConnectorManager.getInstance(app).destroy();
		Thread.sleep(300);
		int failed = failedRedials();
		Thread.sleep(600);
		assertEquals(failed, failedRedials());
	}

	@Test
	public void disconnectDoesNotRedial() throws Exception {
		connectAndRegister("alice");
		PushManager.disconnect(activity);
		await(IPushReceiver.ACTION_CONNECTION_CLOSED);
		// The 400 ms wait gives a redial time to happen before the test checks that the connector
		// stayed disconnected.
		Thread.sleep(400);
		assertFalse(ConnectorManager.getInstance(app).isConnected());
	}
}
