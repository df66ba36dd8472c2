/*
 * Drives the card reader over the static CardSearcher.card, which is either a SimCard model with
 * files or a lambda mapping APDUs to replies. Before each test the card is installed and
 * searchCard is run, and the registered listener must have fired by the time it returns; after
 * each test the card is removed. One test writes an IMSI and a number to a blank SIM and reads the
 * files back. Another walks a bank card's directory to its application record, and a third checks
 * each call's failure value without a card.
 */
package sunrise.liandipos;

import static org.junit.Assert.*;

import com.renletro.icardreader.model.IDReadCardInfo;
import com.renletro.icardreader.tools.SimCard;
import com.renletro.search.CardSearcher;
import com.renletro.util.HexUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LianDiPosCardReaderTest {
	private static final String ICCID = "89860112345678901234";
	private final SimCard card = new SimCard(ICCID);
	private final LianDiPosCardReader reader = new LianDiPosCardReader();
	/**
	 * Set by the listener, which searchCard must call before it returns.
	 */
	private boolean ready;

	@Before
	public void search() {
		CardSearcher.card = card;
		reader.setRegisterICCardLister(() -> ready = true);
		reader.searchCard(RuntimeEnvironment.getApplication());
		assertTrue(ready);
	}

	@After
	public void removeCard() {
		CardSearcher.card = null;
	}

	@Test
	public void writeSimCardThenReadItBack() {
		IDReadCardInfo blank = reader.readCardInfo();
		assertEquals("0", blank.retCode);
		assertEquals("0", blank.CARDTYPE);
		assertEquals(ICCID, blank.ICCID);

		assertTrue(reader.writeSimCard("460011234567890", "13800138000"));
		// The IMSI file holds SimCard.swap of the IMSI prefixed with 809, and the copy under 7FF0
		// must match it exactly.
		assertEquals(SimCard.swap("809460011234567890"), card.file("7F20/6F07"));
		assertEquals(card.file("7F20/6F07"), card.file("7FF0/6F07"));
		assertTrue(card.file("7F10/6F42").contains(SimCard.swap("80198613800138000F")));

		byte[] iccid = new byte[20];
		assertEquals(1, reader.readSimICCID(iccid));
		assertEquals(ICCID, new String(iccid));
		// readMobileCardInfo answers the ICCID in swapped form, while readSimICCID gives it as
		// ASCII bytes and returns 1.
		assertEquals(SimCard.swap(ICCID), reader.readMobileCardInfo());
	}

	@Test
	public void readBankCardNumFollowsThePseToTheApplicationRecord() {
		Map<String, String> bank = new HashMap<>();
		bank.put("00A404000E315041592E5359532E4444463031", "6F86C5FF3B1A0365B408EAB8989529");
		bank.put("00B2010C00", "70106107" + "4F07A0000003330101" + "870101" + "9000");
		bank.put("00A4040007A0000003330101", "6F09840700000000000000" + "9000");
		bank.put("00B2011400", "70105A0862220200000000015F2403251231" + "9000");
		// Any APDU not in the map gets 6A82, so the reader only succeeds by sending exactly these
		// four commands.
		CardSearcher.card = apdu -> HexUtil.hexToBytes(bank.getOrDefault(HexUtil.toHex(apdu, apdu.length), "6A82"));
		assertEquals("6222020000000001=251231", reader.readBankCardNum());
	}

	@Test
	public void withoutACardPowerOnFailsEveryCall() {
		// Removing the card after the search leaves nothing to talk to, so each call below returns
		// its failure value.
		CardSearcher.card = null;
		assertEquals("-2", reader.readCardInfo().retCode);
		assertFalse(reader.writeSimCard("460011234567890", "13800138000"));
		assertEquals(IDReadCardInfo.RES_CARD_FAILED, reader.readBankCardNum());
		assertEquals("-2", reader.readMobileICCardSN());
		assertEquals(-1, reader.readSimICCID(new byte[20]));
	}
}
