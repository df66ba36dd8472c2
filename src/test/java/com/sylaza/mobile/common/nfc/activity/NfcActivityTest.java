/*
 * Drives NfcActivity with a mock ISO-DEP tag while ShadowCard records what is sent and replays
 * queued answers. The "CMDS" extra lists hex APDUs separated by commas. When a card is tapped,
 * each command goes to the card in order, and the hex answers, joined by commas, come back under
 * "NFC_DATA" with result 1. Setup empties ShadowCard's static lists, turns NFC on and checks that
 * the screen enabled foreground dispatch. If the card answers fewer commands than were sent, the
 * screen toasts and keeps waiting.
 */
package com.sylaza.mobile.common.nfc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.sylaza.mobile.common.nfc.ShadowCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCard.class)
public class NfcActivityTest {

	private ActivityController<NfcActivity> controller;

	@Before
	public void holdCardToPhone() {
		// received and responses are static, so each test empties them before use.
		ShadowCard.received.clear();
		ShadowCard.responses.clear();
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		controller = Robolectric.buildActivity(NfcActivity.class,
				new Intent().putExtra("CMDS", "00A40000023F00, 00B0000004")).setup();
		assertEquals(controller.get(), shadowOf(NfcAdapter.getDefaultAdapter(controller.get())).getEnabledActivity());
	}

	private void tapCard() {
		Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0L);
		// newIntent hands the tag to the running activity the way foreground dispatch would.
		controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
	}

	@Test
	public void sendsEachCommandToTheCardAndReturnsTheAnswers() {
		// One answer is queued per command, taken in the order the commands are sent.
		ShadowCard.responses.add(new byte[] { (byte) 0x90, 0x00 });
		ShadowCard.responses.add(new byte[] { 0x12, 0x34, 0x56, (byte) 0xAB, (byte) 0x90, 0x00 });
		tapCard();

		assertEquals(2, ShadowCard.received.size());
		assertEquals(7, ShadowCard.received.get(0).length);
		// The second command reaches the card with 0xB0 as its second byte.
		assertEquals((byte) 0xB0, ShadowCard.received.get(1)[1]);
		NfcActivity activity = controller.get();
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
		// Each answer becomes upper-case hex, e.g. bytes 12 34 56 AB 90 00 give "123456AB9000".
		assertEquals("9000,123456AB9000", shadowOf(activity).getResultIntent().getStringExtra("NFC_DATA"));
	}

	@Test
	public void cardTakenAwayMidReadKeepsWaiting() {
		// Only one answer is queued for two commands, so the second command gets none.
		ShadowCard.responses.add(new byte[] { (byte) 0x90, 0x00 });
		tapCard();
		assertFalse(controller.get().isFinishing());
		assertEquals("读卡失败,请重新贴卡", ShadowToast.getTextOfLatestToast());
	}
}
