/*
 * Drives the push path from page to server and back under Robolectric. Bridge calls on a host
 * activity start PushService intents, which the test hands to the service itself, and the service
 * talks to a PushServer on a free local port. setUp must clear the singletons and set the port
 * before it builds the host and service. Each step then calls the bridge and waits in awaitScript
 * for an exact JavaScript callback together with a server-side condition.
 */
package com.ai.mobile.im.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ai.mobile.im.PushService;
import com.ai.mobile.im.connect.ConnectorManager;
import com.ai.mobile.im.server.PushServer;
import com.ai.mobile.im.util.ProcesserManager;
import com.sylaza.mobile.frame.WadeMobileActivity;
import com.sylaza.mobile.frame.WadeWebView;
import com.sylaza.mobile.frame.config.MobileConfig;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MobilePushTest {

	/** A page host as the framework builds it. */
	public static class Host extends WadeMobileActivity {
	}

	private PushServer server;
	private Application app;
	private Host host;
	/**
	 * Bridge object the page would call: execute takes an action name, a JSON array of arguments,
	 * and success and error callback names.
	 */
	private WadeWebView.Bridge page;
	private ServiceController<PushService> service;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		// process-wide singletons outlive Robolectric's per-test application
		for (Class<?> c : new Class<?>[] { ProcesserManager.class, ConnectorManager.class }) {
			// Nulling the static manager field makes the next getInstance build a manager for this
			// test's application instead of reusing one bound to an earlier test's context.
			Field f = c.getDeclaredField("manager");
			f.setAccessible(true);
			f.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the server take any free port, which getPort then reports.
		server = new PushServer(0);
		// the configured push_address is 127.0.0.1; the port is a free one, not the configured 23456
		Field values = MobileConfig.class.getDeclaredField("values");
		values.setAccessible(true);
		((Map<String, String>) values.get(MobileConfig.getInstance())).put("push_port", String.valueOf(server.getPort()));
		host = Robolectric.buildActivity(Host.class).setup().get();
		page = (WadeWebView.Bridge) shadowOf(host.getCurrentWebView()).getJavascriptInterface(WadeWebView.BRIDGE_NAME);
		// The service is only created here; its commands come from the intents the page starts,
		// which awaitScript delivers.
		service = Robolectric.buildService(PushService.class).create();
	}

	@After
	public void tearDown() {
		// Fetched with the same application as setUp, so this destroys the manager the test
		// actually used.
		ConnectorManager.getInstance(app).destroy();
		server.close();
	}

	/** Runs the started PushService intents (the host's part) until the page got the script. */
	private void awaitScript(String script, BooleanSupplier also) throws InterruptedException {
		// Polls for up to 20 s: each pass delivers every pending service intent, idles the main
		// looper so posted callbacks reach the WebView, then checks both conditions; the 20 ms
		// sleep gives the connection threads time to run.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Intent intent;
			// getNextStartedService removes the intent it returns, so each start is delivered to
			// the service exactly once.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				service.withIntent(intent).startCommand(0, 0);
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The script must match character for character; the extra condition is only evaluated
			// once it does.
			if (script.equals(shadowOf(host.getCurrentWebView()).getLastEvaluatedJavascript()) && also.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("page never got " + script + ", last: " + shadowOf(host.getCurrentWebView()).getLastEvaluatedJavascript());
	}

	@Test
	public void pageRegistersReceivesSendsAndUnregisters() throws Exception {
		// Only the callback name is stored; the final assertion finds it in PUSH_STORAGE under
		// PUSH_CALLBACK.
		page.execute("setCallbackForPush", "[\"onPush\"]", "", "");
		page.execute("registerForPush", "[\"alice\"]", "registered", "failed");
		// Registration counts as done only when the success callback has fired and the server
		// holds a session for that user.
		awaitScript("(function(msg){registered(unescape(msg));})('%u8FDE%u63A5%u6210%u529F')", () -> server.session("alice") != null);

		// The expected script shows the escaping: the space becomes %20 and each quote %27, so the
		// message can't end the JavaScript string literal early.
		server.push("alice", "server", "hi 'you'");
		awaitScript("(function(msg){onPush(unescape(msg));})('hi%20%27you%27')", () -> true);

		// Sending to another user answers the page with the sent text itself.
		page.execute("sendText", "[\"bob\", \"hello\"]", "sent", "failed");
		awaitScript("(function(msg){sent(unescape(msg));})('hello')", () -> true);

		page.execute("unregisterForPush", "[]", "gone", "failed");
		// After unregistering, the server must have dropped the session, not merely the page being
		// told.
		awaitScript("(function(msg){gone(unescape(msg));})('%u94FE%u63A5%u9500%u6BC1%u6210%u529F')", () -> server.session("alice") == null);
		// The stored callback name outlives the unregistration.
		assertEquals("onPush", app.getSharedPreferences("PUSH_STORAGE", 0).getString("PUSH_CALLBACK", null));
	}
}
