/*
 * Tests MainActivity's start sequence against a VersionServer stub on a free port: the version
 * check, the update and first-launch dialogs, the resource download, back-key handling, WebView
 * cache cleaning and an unreachable server. setUp points the config at the stub and marks the app
 * as launched, so the first-launch prompt appears only where a test clears APP_RECORD. Since the
 * version check runs on another thread, tests wait with await, which idles the main looper between
 * short sleeps.
 */
package com.ai.wosale.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private VersionServer server;

	@Before
	public void setUp() throws Exception {
		// The stub reports client version 1.0, which the tests treat as current, so no update
		// dialog appears unless a test raises clientVersion.
		server = new VersionServer(0, "1.0");
		server.pointConfig();
		// commit writes synchronously, so the flag is in place before the activity reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_RECORD", 0).edit().putString("LAUNCHED", "true").commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Idles the main looper until cond holds, while the version thread runs. */
	public static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
		// At most 500 passes of about 10 ms each; it never fails on its own, and the assertions
		// that follow fail instead if cond never held.
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle runs whatever was posted after cond became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startOpensHomePageWhenVersionIsCurrent() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> activity.getFlipperLayout().getCurrView() != null);
		View page = activity.getFlipperLayout().getCurrView();
		assertEquals("Login", page.getTag());
		// The stub keeps the last request it received; the start must have asked for the version.
		assertEquals("action=getVersion", server.lastRequest);
		assertTrue(shadowOf(activity.getCurrentWebView()).getLastLoadedUrl().endsWith("/wosale/template/Login.html"));
	}

	private AlertDialog startWithNewVersion(String force) throws Exception {
		// 2.0 is newer than the stub's default 1.0, which makes the activity offer an update;
		// force is passed through as the string the stub sends.
		server.clientVersion = "2.0";
		server.isForceUpdate = force;
		// The latest dialog persists between calls in one test, so the wait looks for a different
		// one rather than for any dialog at all.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void newVersionOkDownloadsApkAndAsksToInstall() throws Exception {
		// 20000 zero bytes; the install intent's file must end up exactly this long.
		server.apk = new byte[20000];
		AlertDialog dialog = startWithNewVersion("false");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		android.app.Application app = RuntimeEnvironment.getApplication();
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		android.content.Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(20000, new java.io.File(install.getData().getPath()).length());
	}

	@Test
	public void newVersionCancelExitsOnlyWhenForced() throws Exception {
		int pid = android.os.Process.myPid();
		// An unforced cancel must leave the process alive, while a forced one must kill it;
		// ShadowProcess records the kill rather than performing it.
		startWithNewVersion("false").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!org.robolectric.shadows.ShadowProcess.wasKilled(pid));
		startWithNewVersion("true").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(pid));
	}

	/** Answers the blocking dialog from inside its wait, as a user's tap would arrive. */
	private MainActivity answerFirstLaunchDialog(final int button, final AlertDialog[] shown) throws Exception {
		// Clearing APP_RECORD removes LAUNCHED, so this start counts as a first launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_RECORD", 0).edit().clear().commit();
		// Posted before create, so it sits in the queue when the dialog's wait runs the main
		// looper, and it keeps the dialog for the caller to inspect.
		new android.os.Handler(Looper.getMainLooper()).post(() -> {
			shown[0] = ShadowAlertDialog.getLatestAlertDialog();
			shown[0].getButton(button).performClick();
		});
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		try {
			controller.create();
		} catch (android.util.SuperNotCalledException e) {
			// the refusal path never calls super.onCreate, as written
		}
		return controller.get();
	}

	@Test
	public void firstLaunchWithoutWifiAsksBeforeDownload() throws Exception {
		AlertDialog[] shown = new AlertDialog[1];
		// OK lets the start continue: the layout is built and the app is not sent to the
		// background.
		MainActivity activity = answerFirstLaunchDialog(AlertDialog.BUTTON_POSITIVE, shown);
		assertEquals("下载提醒", shadowOf(shown[0]).getTitle().toString());
		assertTrue(activity.getFlipperLayout() != null);
		android.app.ActivityManager am = (android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		assertEquals(null, shadowOf(am).getBackgroundPackage());

		// Cancel leaves the activity without a layout and moves the package to the background.
		activity = answerFirstLaunchDialog(AlertDialog.BUTTON_NEGATIVE, shown);
		assertEquals(null, activity.getFlipperLayout());
		assertEquals(activity.getPackageName(), shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void firstStartDownloadsTheResourcesAndTheSameVersionDoesNot() throws Exception {
		// A resource version with served pages makes a first start download the templates and
		// record version 1.
		server.resVersion = "1";
		server.pages = new java.io.File("src/test/resources/template");
		MainActivity activity = answerFirstLaunchDialog(AlertDialog.BUTTON_POSITIVE, new AlertDialog[1]);
		await(() -> activity.getFlipperLayout().getCurrView() != null);
		java.io.File login = com.sylaza.mobile.frame.template.TemplateManager.getTemplateFile("Login");
		assertTrue(new String(java.nio.file.Files.readAllBytes(login.toPath()), "UTF-8").contains("<title>登录</title>"));
		assertEquals("1", com.sylaza.mobile.frame.multiple.MultipleAppRecord.getResVersion(activity));
		// With the same resource version, a restart must not fetch again, so the deleted file
		// stays missing.
		login.delete();
		startOnHomePage();
		assertTrue(!login.exists());
	}

	private MainActivity startOnHomePage() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> activity.getFlipperLayout().getCurrView() != null);
		return activity;
	}

	@Test
	public void backOnLoginNeedsASecondPressWithinTwoAndAHalfSeconds() throws Exception {
		MainActivity activity = startOnHomePage();
		int pid = android.os.Process.myPid();
		android.view.KeyEvent back = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);
		// The first back press is consumed and only shows the toast.
		assertTrue(activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// 2600 ms is past the 2.5 s window, so the next press counts as a first press again, and
		// only the third press, inside the new window, kills.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2600));
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back);
		assertTrue(!org.robolectric.shadows.ShadowProcess.wasKilled(pid));
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back);
		assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(pid));
	}

	@Test
	public void backOnMainAsksToConfirmClosing() throws Exception {
		MainActivity activity = startOnHomePage();
		// Arguments as the test passes them: template name, then null and false.
		activity.getWadeMobileClient().execute("openTemplate", new Object[]{"Main", null, false});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Main", activity.getFlipperLayout().getCurrView().getTag());
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(com.sylaza.mobile.util.Messages.CONFIRM_CLOSE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void webViewDataIsCleanedOncePerVersionName() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Stands for leftover WebView cache data that a start should remove.
		java.io.File stale = new java.io.File(app.getApplicationInfo().dataDir, "app_webview/Cache/page");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		startOnHomePage();
		assertTrue(!stale.exists());
		// The version name is recorded as cleaned, so a second start with the same name leaves the
		// new file alone.
		assertEquals("1.0", app.getSharedPreferences("APP_RECORD", 0).getString("WEBVIEW_CLEAN_VERSION", null));
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		startOnHomePage();
		assertTrue(stale.exists());
	}

	@Test
	public void unreachableVersionServerShowsTheErrorAndNoPage() throws Exception {
		// After stop, pointConfig aims the app at a port nothing listens on, so the check fails
		// with connection refused and no page is shown.
		server.stop();
		server.pointConfig();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Connection refused"));
		assertEquals(null, activity.getFlipperLayout().getCurrView());
	}
}
