/*
 * Drives the POS card wrapper against the static ID-card and IC-card hooks on PosCardManager,
 * which each test sets as lambdas. The ID-card hook records each command and returns a 300-byte
 * reply. The IC-card hook answers one select APDU with 6F019000 and every other APDU with 6A82.
 * Card discovery callbacks are posted, so the main looper is drained before they are counted.
 */
package sunrise.jiebaopos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.sdk.card.PosCardManager;
import com.renletro.util.HexUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JBPosNFCTest {
	@After
	public void removeCards() {
		PosCardManager.idCard = null;
		PosCardManager.icCard = null;
	}

	@Test
	public void findIdCardThenTransceiveAndIcCardApdus() {
		byte[] idReply = new byte[300];
		for (int i = 0; i < idReply.length; i++)
			idReply[i] = (byte) i;
		List<byte[]> idCommands = new ArrayList<>();
		PosCardManager.idCard = cmd -> {
			idCommands.add(cmd);
			return idReply;
		};
		PosCardManager.icCard = apdu -> HexUtil.hexToBytes(
				HexUtil.toHex(apdu, apdu.length).equals("00A40000023F00") ? "6F019000" : "6A82");
		JBPosNFC pos = new JBPosNFC();
		pos.init();
		int[] found = { 0 };
		// The count lives in an array because the lambda can only capture an effectively final
		// local.
		assertTrue(pos.findIDCard(tag -> found[0]++));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, found[0]);

		// the reply's TLV objects are joined, with one zero byte after them
		byte[] resp = pos.transceive(new byte[] { 0x05, 0x00, 0x00 });
		assertEquals(301, resp.length);
		assertArrayEquals(idReply, Arrays.copyOf(resp, 300));
		assertEquals(0, resp[300]);
		// The command reaches the card unchanged.
		assertArrayEquals(new byte[] { 0x05, 0x00, 0x00 }, idCommands.get(0));

		assertTrue(pos.icCardPowerOn());
		assertEquals("6F019000", HexUtil.toHex(pos.icCardTransmitApdu(HexUtil.hexToBytes("00A40000023F00")), 4));
		assertEquals("6A82", HexUtil.toHex(pos.icCardTransmitApdu(HexUtil.hexToBytes("00B0000000")), 2));
		pos.icCardPowerOff();
		assertTrue(pos.isConnected());

		// the callback is one-shot: findICCard has none left to notify
		assertTrue(pos.findICCard());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, found[0]);
		pos.stopFindICCard();
	}

	@Test
	public void withoutCardsNothingIsDetectedAndPowerOnFails() {
		// Built on the default manager with no hooks set, so there is no card to power on or to
		// find.
		JBPosNFC pos = new JBPosNFC(PosCardManager.getDefault());
		assertFalse(pos.icCardPowerOn());
		assertNull(pos.icCardTransmitApdu(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00 }));
		int[] found = { 0 };
		// findIDCard still returns true; only the callback count shows that nothing was found.
		assertTrue(pos.findIDCard(tag -> found[0]++));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, found[0]);
	}
}
