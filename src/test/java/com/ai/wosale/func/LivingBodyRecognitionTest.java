/*
 * Calls getLiveness through the page bridge of a real MainActivity, runs the LivenessActivity it
 * starts, hands that result back and decodes the JSON the page's callback gets. callGetLiveness
 * must come first, since deliver needs the started intent it returns to match the result to the
 * request. Native graphics make the JPEG codec and the watermark drawing real, so the watermarked
 * images really differ from the plain ones.
 */
package com.ai.wosale.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.ai.wosale.activity.MainActivity;
import com.megvii.livenesslib.LivenessActivity;
import com.sylaza.mobile.frame.WadeWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;

/** Native graphics: the watermark text is really drawn and the JPEG codec is real. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class LivingBodyRecognitionTest {
	private MainActivity activity;

	@Before
	public void setUp() {
		// Marks the app as launched so setup isn't stopped by the first-launch prompt.
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_RECORD", 0).edit().putString("LAUNCHED", "true").commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Writes a 320x240 solid-colour JPEG at quality 100, creating the directories first.
	 */
	static void writeJpeg(File file, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	/** The page calls getLiveness through the bridge; returns the intent the plugin started. */
	private ShadowActivity.IntentForResult callGetLiveness(String param) {
		WadeWebView view = activity.getCurrentWebView();
		((WadeWebView.Bridge) shadowOf(view).getJavascriptInterface(WadeWebView.BRIDGE_NAME))
				.execute("getLiveness", param, "onLiveness", "onError");
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null if the plugin started nothing; reading it also removes it from the shadow's
		// queue.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Hands the result back to the host and returns the JSON the page's callback got. */
	private JSONObject deliver(ShadowActivity.IntentForResult started, int resultCode, Intent data) throws Exception {
		// The result is matched to the request by the very intent that was started.
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
		String js = shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript();
		String prefix = "(function(msg){onLiveness(unescape(msg));})('";
		assertTrue(js, js.startsWith(prefix));
		// Drops the callback prefix and the closing quote and parenthesis, two characters, leaving
		// only the escaped message.
		String escaped = js.substring(prefix.length(), js.length() - 2);
		// JavaScript unescape: %uXXXX and %XX
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < escaped.length(); i++) {
			char c = escaped.charAt(i);
			// A %u escape carries four hex digits and a plain % escape two; for example %22
			// becomes a double quote and the loop skips the two digits.
			if (c == '%' && escaped.charAt(i + 1) == 'u') {
				sb.append((char) Integer.parseInt(escaped.substring(i + 2, i + 6), 16));
				i += 5;
			} else if (c == '%') {
				sb.append((char) Integer.parseInt(escaped.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(c);
			}
		}
		return new JSONObject(sb.toString());
	}

	private static Bitmap decode(String base64) {
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	@Test
	public void livenessAnswersPageWithCompressedAndWatermarkedImages() throws Exception {
		// The two files sit in filesDir/liveness; their base names, image_best and image_env, are
		// the keys the result is expected to use.
		File dir = new File(activity.getFilesDir(), "liveness");
		writeJpeg(new File(dir, "image_best.jpg"), Color.rgb(40, 90, 160));
		writeJpeg(new File(dir, "image_env.jpg"), Color.rgb(200, 120, 30));

		// The argument array holds a number and the watermark text.
		ShadowActivity.IntentForResult started = callGetLiveness("[30,\"仅供办理业务使用\"]");
		assertEquals(LivenessActivity.class.getName(), started.intent.getComponent().getClassName());
		Activity liveness = Robolectric.buildActivity(LivenessActivity.class, started.intent).setup().get();
		// Under setup the LivenessActivity is expected to finish at once, leaving a result code
		// and intent to read.
		assertTrue(liveness.isFinishing());

		JSONObject result = deliver(started, shadowOf(liveness).getResultCode(), shadowOf(liveness).getResultIntent());
		assertEquals("success", result.getString("resultCode"));
		JSONObject images = result.getJSONObject("imagesData");
		JSONObject water = result.getJSONObject("imagesDataWater");
		for (String key : new String[]{"image_best", "image_env"}) {
			Bitmap plain = decode(images.getString(key));
			Bitmap marked = decode(water.getString(key));
			// Neither image is resized, but the watermarked Base64 must differ from the plain one.
			assertEquals(320, plain.getWidth());
			assertEquals(240, marked.getHeight());
			assertNotEquals(images.getString(key), water.getString(key));
		}
	}

	@Test
	public void cancelledLivenessAnswersFailWithNoImages() throws Exception {
		// A cancel with no data must still answer the page, as fail with both image objects empty.
		JSONObject result = deliver(callGetLiveness("[200,\"\"]"), Activity.RESULT_CANCELED, null);
		assertEquals("fail", result.getString("resultCode"));
		assertEquals("失败", result.getString("resultDesc"));
		assertEquals(0, result.getJSONObject("imagesData").length());
		assertEquals(0, result.getJSONObject("imagesDataWater").length());
	}
}
