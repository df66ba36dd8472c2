/*
 * Serves a version "2" SDK from a local update server and lets SdkUpdateLauncher fetch it. The
 * test checks that the version is saved in default preferences and that each served file lands
 * under 1/2 in the app directory StIDCard. It also checks that SdkLoader still returns the
 * built-in OCardRead and NCardRead.
 */
package cn.com.ralvivan.sdkupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.mediator.IOTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.NCardRead;
import cn.com.ralvivan.sdkdefault.mediator.OCardRead;
import cn.com.ralvivan.standin.SdkUpdateServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkUpdateLauncherTest {

	@Test
	public void downloadsAndUnpacksANewerSdkThenFallsBackToTheDefaultsItCannotLoad() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			// A free port is found by binding and then closing a socket. The server takes that
			// port and the launcher is given the one below it, so the test passes only if the
			// launcher contacts the next port up.
			port = free.getLocalPort() - 1;
		}
		Map<String, byte[]> sdk = new LinkedHashMap<String, byte[]>();
		// File "a" names an implementation class, and "a.jar" is only four bytes, with no class in
		// it to load.
		sdk.put("a", "cn.com.ralvivan.sdkv2.OCardRead\n".getBytes(StandardCharsets.US_ASCII));
		sdk.put("a.jar", new byte[] { 'P', 'K', 5, 6 });
		File version = new File(app.getDir("StIDCard", 0), "1/2");
		try (SdkUpdateServer server = new SdkUpdateServer(port + 1, "2", sdk)) {
			SdkUpdateLauncher launcher = new SdkUpdateLauncher();
			launcher.setContext(app);
			launcher.setServerAddress("127.0.0.1");
			launcher.setServerPort(port);
			// Polls every 20 ms for at most 250 rounds, about 5 seconds, until a.jar exists. The
			// server closes when the try block ends.
			for (int i = 0; i < 250 && !new File(version, "a.jar").exists(); i++) {
				Thread.sleep(20);
			}
		}

		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("SOFTJARVER", null));
		assertArrayEquals(sdk.get("a"), Files.readAllBytes(new File(version, "a").toPath()));
		assertTrue(new File(version, "a.jar").isFile());
		// the downloaded class cannot be loaded here, so the defaults are used
		assertEquals(OCardRead.class, SdkLoader.getInstance().findImplementation(app, IOTGCardReader.class));
		assertEquals(NCardRead.class, SdkLoader.getInstance().findImplementation(app, INFCardReader.class));
	}
}
