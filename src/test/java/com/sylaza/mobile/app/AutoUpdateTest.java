/*
 * Runs AutoUpdate against a local VersionServer that offers version 2.0. checkApkVersion is
 * overridden to return false and storeApkVersion to record or ignore the call. After the dialog's
 * positive button is pressed, the tests poll with MainActivityTest.await because the follow-up
 * work finishes off the test thread. A served APK ends in an install intent for the saved file and
 * a stored version. A 404 shows the HTTP status in a toast and finishes the activity.
 */
package com.sylaza.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.ai.wosale.activity.MainActivityTest;
import com.sylaza.mobile.frame.config.MobileConfig;
import com.sylaza.mobile.util.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import stubserver.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

	@Test
	public void okDownloadsApkAsksToInstallAndStoresItsVersion() throws Exception {
		VersionServer server = new VersionServer(0, "2.0");
		// 10000 zero bytes are served, so the saved file's length can be compared at the end.
		server.apk = new byte[10000];
		server.pointConfig();
		final boolean[] stored = {false};
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		try {
			new AutoUpdate(activity) {
				public boolean checkApkVersion() {
					return false;
				}

				public void storeApkVersion() {
					stored[0] = true;
				}
			}.update();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(Messages.UPDATE_APK, shadowOf(dialog).getTitle().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Waits until storeApkVersion has run, which happens only after the download
			// completes.
			MainActivityTest.await(() -> stored[0]);
		} finally {
			server.stop();
		}
		// The install intent is read after the server stops; it was started before storeApkVersion
		// flagged completion.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The intent's data path is the downloaded file, and its length must equal the 10000 bytes
		// served.
		assertEquals(10000, new File(install.getData().getPath()).length());
		assertTrue(stored[0]);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aFailedDownloadTellsWhyAndClosesTheScreen() throws Exception {
		VersionServer server = new VersionServer(0, "2.0");
		server.pointConfig();
		// MobileConfig's private values map is reached by reflection to set update_url to a path
		// the server does not serve.
		Field values = MobileConfig.class.getDeclaredField("values");
		values.setAccessible(true);
		((Map<String, String>) values.get(MobileConfig.getInstance())).put("update_url", server.url("/download/missing.apk"));
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		try {
			new AutoUpdate(activity) {
				public boolean checkApkVersion() {
					return false;
				}

				public void storeApkVersion() {
				}
			}.update();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Waits until the failure handling has finished the activity.
			MainActivityTest.await(activity::isFinishing);
		} finally {
			server.stop();
		}
		assertTrue(activity.isFinishing());
		assertEquals("HTTP 404", ShadowToast.getTextOfLatestToast());
	}
}
