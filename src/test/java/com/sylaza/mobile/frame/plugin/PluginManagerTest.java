/*
 * Checks the JavaScript bridge route from a page call to a plugin method and back into the page.
 * The test registers an action named echo that maps to the Echo class and its echo method, calls
 * the bridge object the page sees, drains the main looper and reads the last script evaluated in
 * the web view. A known action runs the plugin, whose callback reaches the named success function
 * with the message escaped. An unknown action reaches the named error function instead.
 */
package com.sylaza.mobile.frame.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ai.wosale.activity.MainActivity;
import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.frame.WadeWebView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

	/** A page-callable plugin: answers its argument back to the page. */
	public static class Echo extends Plugin {
		public Echo(IWadeMobile wademobile) {
			super(wademobile);
		}

		public void echo(JSONArray param) throws Exception {
			callback(param.getString(0));
		}
	}

	@Test
	public void pageCallReachesPluginAndItsCallbackRunsInThePage() throws Exception {
		// Sets the launch record before create() so the activity starts with LAUNCHED already
		// true.
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_RECORD", 0).edit().putString("LAUNCHED", "true").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		Map<String, String> action = new HashMap<String, String>();
		action.put("class", Echo.class.getName());
		action.put("method", "echo");
		activity.getPluginManager().actions.put("echo", action);
		ShadowWebView page = shadowOf(activity.getCurrentWebView());
		WadeWebView.Bridge bridge = (WadeWebView.Bridge) page.getJavascriptInterface(WadeWebView.BRIDGE_NAME);

		bridge.execute("echo", "[\"你好 'a'\"]", "onEcho", "onError");
		shadowOf(Looper.getMainLooper()).idle();
		// The message arrives in JavaScript escape() form: each Chinese character as %uXXXX, the
		// space as %20 and each quote as %27, and unescape restores it in the page.
		assertEquals("(function(msg){onEcho(unescape(msg));})('%u4F60%u597D%20%27a%27')", page.getLastEvaluatedJavascript());

		// No entry exists for this name, so the error function gets an escaped message that ends
		// in the action's name.
		bridge.execute("noSuchAction", "[]", "onEcho", "onError");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("(function(msg){onError(unescape(msg));})('%u672A%u5B9A%u4E49%u7684%u52A8%u4F5C%3AnoSuchAction')", page.getLastEvaluatedJavascript());
	}
}
