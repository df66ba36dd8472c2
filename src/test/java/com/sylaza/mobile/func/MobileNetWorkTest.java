/*
 * Checks that a network plugin request to a server that rejects it fails with an IOException.
 * Setup points the app's request URL at a local region server by writing into the configuration
 * singleton's private map. It then marks the app as launched and builds the main activity, whose
 * plugin manager supplies the plugin.
 */
package com.sylaza.mobile.func;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.wosale.activity.MainActivity;
import com.sylaza.mobile.frame.config.MobileConfig;
import com.valvalio.common.data.impl.DataMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import stubserver.RegionServer;

@RunWith(RobolectricTestRunner.class)
public class MobileNetWorkTest {
	private RegionServer server;
	private MainActivity activity;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		server = new RegionServer(0);
		// Written before the activity is built so that the plugin sends its requests to this
		// server.
		Field f = MobileConfig.class.getDeclaredField("values");
		f.setAccessible(true);
		((Map<String, String>) f.get(MobileConfig.getInstance())).put("request_url", server.url() + "/mobile");
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_RECORD", 0).edit().putString("LAUNCHED", "true").commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void dataRequestFailsOnServerError() throws Exception {
		MobileNetWork plugin = activity.getPluginManager().getPlugin(MobileNetWork.class);
		try {
			// The server answers this unknown action with HTTP 400, which dataRequest reports as
			// an IOException whose message starts with that status.
			plugin.dataRequest("Unknown.action", new DataMap());
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 400"));
		}
	}
}
