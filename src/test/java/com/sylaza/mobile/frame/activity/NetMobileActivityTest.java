/*
 * Runs the web-hosting activity against a local version server and checks how it loads a page,
 * handles the back key and handles a failed load. Each test starts the server, points the
 * configuration at it and only then builds the activity, so the page loaded during setup comes
 * from that server. The server is stopped after each test. Back first runs the page's back handler
 * script and then asks for confirmation, and a load error shows an error page plus a dialog whose
 * OK kills the process.
 */
package com.sylaza.mobile.frame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.sylaza.mobile.util.Messages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import stubserver.VersionServer;

/**
 * The sampled licence check stays as written; instrumenting the activity's package makes its
 * System.currentTimeMillis() read Robolectric's clock, whose start is not a multiple of 19, so
 * these runs begin behind an unsampled launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sylaza.mobile.frame.activity")
public class NetMobileActivityTest {
	private VersionServer server;
	private NetMobileActivity activity;
	private ShadowWebView page;

	@Before
	public void setUp() throws Exception {
		server = new VersionServer(0, "1.0");
		// Must come before the activity is built: the first test expects setup to have loaded this
		// server's index page.
		server.pointConfig();
		activity = Robolectric.buildActivity(NetMobileActivity.class).setup().get();
		page = shadowOf(activity.getCurrentWebView());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loadsRemoteUrlRunsScriptsAndBackAsksToConfirm() {
		assertEquals(server.url("/index.html"), page.getLastLoadedUrl());
		activity.executeJsBackFunction();
		assertTrue(page.getLastEvaluatedJavascript().contains("WadeMobile.onMobileBackPressed(paramObj)"));
		activity.onBackPressed();
		assertEquals(Messages.CONFIRM_CLOSE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void loadErrorShowsErrorPageAndExitsOnOk() {
		// The click is queued rather than made now because the dialog only appears inside
		// onReceivedError; the kill assertion shows it ran by then.
		new Handler(Looper.getMainLooper()).post(() ->
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		// -2 is WebViewClient.ERROR_HOST_LOOKUP.
		page.getWebViewClient().onReceivedError(activity.getCurrentWebView(), -2, "host lookup", server.url("/index.html"));
		assertTrue(page.getLastLoadData().data.contains("资源加载异常"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
