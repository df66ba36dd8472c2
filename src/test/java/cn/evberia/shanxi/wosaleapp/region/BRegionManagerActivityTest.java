/*
 * Drives BRegionManagerActivity under Robolectric through sign-in from a platform start intent,
 * against one local RegionServer shared by the class. Before each test, setUp points
 * MobileConfig's region_server and request_url at that server by reflection and records the app as
 * launched. Tests check the token and gateway requests the server saw, the index page URL and its
 * session JSON, the JavaScript sent on a new intent, the first-launch network prompt, and the
 * logged sign-in errors.
 */
package cn.evberia.shanxi.wosaleapp.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.sylaza.mobile.frame.IpuBasicApplication;
import com.sylaza.mobile.frame.config.MobileConfig;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.RegionServer;

@RunWith(RobolectricTestRunner.class)
public class BRegionManagerActivityTest {
	/** One server for the class: BRegionSDKManager is a singleton that keeps the first address it is given. */
	private static RegionServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port. Each staff entry ties an auth code to a staff
		// id and phone, which the index data is expected to echo.
		server = new RegionServer(0);
		server.addStaff("AUTH1", "S001", "13800000001");
		server.addStaff("AUTH2", "S002", "13800000002");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		// The private values map is changed in place by reflection, so the activity's requests go
		// to the local server.
		Field f = MobileConfig.class.getDeclaredField("values");
		f.setAccessible(true);
		Map<String, String> values = (Map<String, String>) f.get(MobileConfig.getInstance());
		values.put("region_server", server.url());
		values.put("request_url", server.url() + "/mobile");
		// With LAUNCHED already recorded, the first-launch network prompt is skipped; the tests of
		// that prompt clear these preferences again.
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_RECORD", 0).edit().putString("LAUNCHED", "true").commit();
	}

	/** The intent the region platform (BUP) starts the app with: base64 JSON under "info". */
	static Intent bupIntent(String appId, String code) {
		// The JSON is built by concatenation and base64-encoded with NO_WRAP, so the extra is one
		// unbroken line.
		String info = "{\"app_id\":\"" + appId + "\",\"bundle_id\":\"cn.evberia.shanxi.wosaleapp\","
				+ "\"authentication_code\":\"" + code + "\",\"model_code\":\"m1\"}";
		return new Intent(RuntimeEnvironment.getApplication(), BRegionManagerActivity.class)
				.putExtra("info", Base64.encodeToString(info.getBytes(), Base64.NO_WRAP));
	}

	/**
	 * Polls up to 500 times, idling the main looper and sleeping 10 ms, about five seconds in all.
	 * It idles once more at the end so work queued late also runs, and it never fails by itself,
	 * leaving that to the caller's assertions.
	 */
	static void await(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean logged(String text) {
		// Matches any message logged under the activity's tag that contains the text.
		return ShadowLog.getLogsForTag("BRegionManagerActivity").stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void signInOpensIndexWithSession() throws Exception {
		final BRegionManagerActivity activity = Robolectric.buildActivity(BRegionManagerActivity.class,
				bupIntent("YOUR_APP_ID", "AUTH1")).setup().get();
		// The index WebView, found by its tag in the flipper layout, appears only after sign-in
		// completes.
		await(() -> activity.getFlipperLayout().findViewWithTag("index") != null);
		// The server keeps the fields of the latest token and app requests, so these check what
		// the activity sent.
		assertEquals("AUTH1", server.lastTokenRequest.get("code"));
		assertEquals("YOUR_SECRET_KEY", server.lastTokenRequest.get("secret_key"));
		assertEquals("1.0", server.lastTokenRequest.get("client_version"));
		assertEquals("Login.gateway", server.lastAppRequest.get("action"));
		assertEquals("YOUR_APP_ID", new JSONObject(server.lastAppRequest.get("data")).getString("appId"));

		WebView index = (WebView) activity.getFlipperLayout().findViewWithTag("index");
		String url = shadowOf(index).getLastLoadedUrl();
		assertTrue(url, url.contains("/template/index.html?data="));
		// The data query parameter holds the session JSON given to the index page, which must also
		// equal the unionLogin entry in the global cache.
		JSONObject data = new JSONObject(Uri.parse(url).getQueryParameter("data"));
		assertEquals("S001", data.getString("staffId"));
		assertEquals("13800000001", data.getString("mobilePhone"));
		assertEquals("index", data.getString("nextPage"));
		assertFalse(data.getString("sessionId").isEmpty());
		assertEquals(data.toString(), new JSONObject((String) IpuBasicApplication.getInstance()
				.getGlobalCacheMap().get("unionLogin")).toString());
	}

	@Test
	public void newIntentPassesSessionToGatewayMessage() throws Exception {
		ActivityController<BRegionManagerActivity> controller = Robolectric.buildActivity(
				BRegionManagerActivity.class, bupIntent("YOUR_APP_ID", "AUTH1")).setup();
		final BRegionManagerActivity activity = controller.get();
		await(() -> activity.getFlipperLayout().findViewWithTag("index") != null);
		// A second start intent on the running activity makes it sign in with AUTH2 and pass the
		// result to the current page.
		controller.newIntent(bupIntent("YOUR_APP_ID", "AUTH2"));
		await(() -> String.valueOf(shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript()).contains("gatewayMessage"));
		String js = shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript();
		// The message is handed to the page's gatewayMessage through unescape and must carry the
		// second staff id.
		assertTrue(js, js.startsWith("(function(msg){gatewayMessage(unescape(msg));})('"));
		assertTrue(js, js.contains("S002"));
	}

	@Test
	public void firstLaunchOnWifiStartsWithoutAsking() throws Exception {
		// Clearing the preferences makes this a first launch. With Wi-Fi active, no dialog appears
		// and sign-in goes ahead.
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_RECORD", 0).edit().clear().commit();
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final BRegionManagerActivity activity = Robolectric.buildActivity(BRegionManagerActivity.class,
				bupIntent("YOUR_APP_ID", "AUTH1")).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		await(() -> activity.getFlipperLayout().findViewWithTag("index") != null);
		assertNotNull(activity.getFlipperLayout().findViewWithTag("index"));
	}

	@Test
	public void failedGatewayRequestStillOpensIndex() throws Exception {
		Field f = MobileConfig.class.getDeclaredField("values");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, String> values = (Map<String, String>) f.get(MobileConfig.getInstance());
		// A path the server does not serve makes the gateway request fail, yet the index page must
		// still open.
		values.put("request_url", server.url() + "/no-such-path");
		final BRegionManagerActivity activity = Robolectric.buildActivity(BRegionManagerActivity.class,
				bupIntent("YOUR_APP_ID", "AUTH1")).setup().get();
		await(() -> activity.getFlipperLayout().findViewWithTag("index") != null);
		assertNotNull(activity.getFlipperLayout().findViewWithTag("index"));
	}

	@Test
	public void firstLaunchWithoutWifiDeclinedEndsTheAppWithoutSigningIn() throws Exception {
		// First launch with Wi-Fi not active: a download reminder dialog is expected.
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_RECORD", 0).edit().clear().commit();
		int pid = android.os.Process.myPid();
		final AlertDialog[] shown = new AlertDialog[1];
		// The negative-button click is queued on the main looper before create. shown keeps the
		// dialog found there so its title can be checked afterwards.
		new android.os.Handler(Looper.getMainLooper()).post(() -> {
			shown[0] = ShadowAlertDialog.getLatestAlertDialog();
			shown[0].getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		});
		// Cleared so the last assertion proves no token request was made after declining.
		server.lastTokenRequest = null;
		ActivityController<BRegionManagerActivity> controller = Robolectric.buildActivity(
				BRegionManagerActivity.class, bupIntent("YOUR_APP_ID", "AUTH1"));
		try {
			controller.create();
		} catch (android.util.SuperNotCalledException e) {
			// on a device the process has ended before onCreate returns
		}
		assertEquals("下载提醒", shadowOf(shown[0]).getTitle().toString());
		assertTrue(ShadowProcess.wasKilled(pid));
		// Idling runs anything still queued, so a late sign-in would show up as a token request.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(server.lastTokenRequest);
	}

	@Test
	public void signInErrorsAreReported() throws Exception {
		// the platform's app id must be the one in the manifest
		Robolectric.buildActivity(BRegionManagerActivity.class, bupIntent("OTHER_APP", "AUTH1")).setup();
		// Sign-in errors are only logged, so the test waits for the log line, then expects code -1
		// with the app id message.
		await(() -> logged("appid验证失败"));
		assertTrue(logged("code=-1;des=操作非法,appid验证失败！"));

		// an authentication code the sign-in service does not know gets its ret and msg, no token
		Robolectric.buildActivity(BRegionManagerActivity.class, bupIntent("YOUR_APP_ID", "NOPE")).setup();
		await(() -> logged("认证码无效"));
		// The unknown code gets ret 1 and the server's message in the log.
		assertTrue(logged("code=1;des=认证码无效"));
	}
}
