/*
 * Exercises the page-to-NFC round trip through a framework page host. A page call to initNfc with
 * an APDU command string and a callback name makes the host start the NFC screen for a result,
 * carrying the commands as the CMDS extra. The test then plays that screen itself: it turns on NFC
 * support, queues the card's reply in ShadowCard, delivers an ISO-DEP tag and hands the screen's
 * result back to the host. The host then calls the page's callback with the reply as hex. An empty
 * callback name starts nothing and is reported through the page's error function.
 */
package com.sylaza.mobile.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.sylaza.mobile.common.nfc.ShadowCard;
import com.sylaza.mobile.common.nfc.activity.NfcActivity;
import com.sylaza.mobile.frame.WadeMobileActivity;
import com.sylaza.mobile.frame.WadeWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCard.class)
public class MobileDeviceTest {

	/** A page host as the framework builds it. */
	public static class Host extends WadeMobileActivity {
	}

	private Host host;
	private WadeWebView.Bridge page;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Host.class).setup().get();
		page = (WadeWebView.Bridge) shadowOf(host.getCurrentWebView()).getJavascriptInterface(WadeWebView.BRIDGE_NAME);
	}

	@Test
	public void pageReadsACardAndItsCallbackGetsTheData() {
		// The arguments are the action, its JSON parameters, a success function (empty here) and
		// an error function; initNfc takes the command string and the page callback name from the
		// parameters.
		page.execute("initNfc", "[\"00B0000004\", \"onNfc\"]", "", "onErr");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(NfcActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("00B0000004", started.intent.getStringExtra("CMDS"));

		// the NFC screen reads the card held to the phone
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Cleared first so this reply is the only one queued; responses is a static list and so is
		// shared between tests.
		ShadowCard.responses.clear();
		// The whole reply, status bytes included, reaches the page: the callback receives
		// 12349000.
		ShadowCard.responses.add(new byte[] { 0x12, 0x34, (byte) 0x90, 0x00 });
		ActivityController<NfcActivity> nfc = Robolectric.buildActivity(NfcActivity.class, started.intent).setup();
		Tag tag = Tag.createMockTag(new byte[] { 1 }, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0L);
		// Delivered as a new intent, the way a discovered tag reaches an activity that is already
		// running.
		nfc.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		// Hands the NFC screen's result code and data to the host as if it had returned from
		// startActivityForResult.
		shadowOf(host).receiveResult(started.intent, shadowOf(nfc.get()).getResultCode(), shadowOf(nfc.get()).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("if(window[unescape('onNfc')]){window[unescape('onNfc')](unescape('12349000'));}"
				+ "else{alert('请设置获取NFC的回调方法');};", shadowOf(host.getCurrentWebView()).getLastEvaluatedJavascript());
	}

	@Test
	public void missingCallbackIsRefusedThroughThePageErrorFunction() {
		page.execute("initNfc", "[\"00B0000004\", \"\"]", "", "onErr");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(host).getNextStartedActivityForResult());
		assertEquals("(function(msg){onErr(unescape(msg));})('%u53C2%u6570%u4E3A%u7A7A%u5F02%u5E38%21')",
				shadowOf(host.getCurrentWebView()).getLastEvaluatedJavascript());
	}
}
