/*
 * Runs NFCardReader under Robolectric with a mock NfcB tag, whose traffic the CardReaderDevice and
 * photo server from ReaderTestBase answer. setUp makes NFC present and enabled, builds a resumed
 * Activity, points the reader at the local server, and wraps the tag in a tech-discovered intent.
 * Tests cover foreground dispatch on and off, a full read, the failure codes, and a read started
 * on a fresh NfcCardReaderThread before its looper is ready.
 */
package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.SystemClock;

import cn.com.ralvivan.sdkdefault.mediator.impl.NfcCardReaderThread;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NFCardReaderTest extends ReaderTestBase {

	Activity activity;
	NFCardReader reader;
	Intent tagIntent;

	@Before
	public void setUp() throws Exception {
		// The hardware flag, the system feature and the enabled state together let the reader find
		// and use an NFC adapter.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
		reader = new NFCardReader(handler, activity);
		reader.setServerAddress("127.0.0.1");
		reader.setServerPort(port);
		// NfcB takes its application data and protocol info from these extras, so the mock tag
		// carries both.
		Bundle nfcB = new Bundle();
		nfcB.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
		nfcB.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
		Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.NFC_B }, new Bundle[] { nfcB }, 0L);
		tagIntent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
		awaitReaderThread();
	}

	@After
	public void tearDown() {
		reader.OnDestroy();
	}

	@Test
	public void readCardWithIntentSyncReadsTheTagInForegroundDispatch() throws Exception {
		startPhotoServer();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		// EnableSystemNFCMessage turns on foreground dispatch for this activity, which the shadow
		// adapter records as the enabled activity.
		assertTrue(reader.EnableSystemNFCMessage());
		assertSame(activity, shadowOf(adapter).getEnabledActivity());
		assertTrue(reader.isNFC(tagIntent));

		JSONObject card = new JSONObject(reader.readCardWithIntent_Sync(tagIntent));

		assertEquals("张三", card.getString("name"));
		assertEquals("110101199001021234", card.getString("cardNo"));
		assertEquals("2020.01.01-2030.01.01", card.getString("period"));
		assertEquals("20261213", card.getString("TimeTag"));
		assertEquals("BM", new String(android.util.Base64.decode(card.getString("pictureBase64"), 0), 0, 2, "US-ASCII"));
		assertTrue(delivered(30000003));
		reader.DisableSystemNFCMessage();
		assertSame(activity, shadowOf(adapter).getDisabledActivity());
	}

	@Test
	public void readRightAfterConstructionUsesTheNewThreadsHandler() throws Exception {
		startPhotoServer();
		// Delaying onLooperPrepared by 200 ms lets readCard start before the thread's handler
		// exists. The read must still finish on that thread's own handler.
		final NfcCardReaderThread thread = new NfcCardReaderThread(handler, activity) {
			@Override
			protected void onLooperPrepared() {
				SystemClock.sleep(200);
				super.onLooperPrepared();
			}
		};
		thread.setServerHost("127.0.0.1");
		thread.setPort(port);

		// bounded: a read posting to another thread's handler would wait a minute for its photo
		String result = CompletableFuture.supplyAsync(() -> thread.readCard(tagIntent)).get(10, TimeUnit.SECONDS);

		assertEquals("张三", new JSONObject(result).getString("name"));
		// This thread belongs to no reader, so the test quits its looper and releases its native
		// environment itself.
		thread.getLooper().quit();
		thread.releaseJniEnv();
	}

	@Test
	public void readFailsWithTwoWhenTheCardIsTakenAway() throws Exception {
		device.cardPresent = false;

		assertEquals("2", reader.readCardWithIntent_Sync(tagIntent));
	}

	@Test
	public void readFailsWithMinusOneWhenTheServerCannotBeReached() throws Exception {
		// An empty address gives "-1" and message 90000001.
		reader.setServerAddress("");

		assertEquals("-1", reader.readCardWithIntent_Sync(tagIntent));
		assertTrue(delivered(90000001));
	}

	@Test
	public void readFailsWithFiveWhenThePhotoServerRefusesThePhoto() throws Exception {
		final ServerSocket refusing = startRefusingPhotoServer();
		try {
			assertEquals("5", reader.readCardWithIntent_Sync(tagIntent));
		} finally {
			refusing.close();
		}
	}

	@Test
	public void isNfcAcceptsOnlyTagDiscoveries() {
		// ACTION_TAG_DISCOVERED is accepted as well as the tech-discovered intent; ACTION_VIEW is
		// not.
		assertTrue(reader.isNFC(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)));
		assertEquals(false, reader.isNFC(new Intent(Intent.ACTION_VIEW)));
	}
}
