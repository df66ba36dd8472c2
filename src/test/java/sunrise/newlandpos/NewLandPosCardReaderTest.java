/*
 * Tests NewLandPosCardReader with a SimCard placed in ICCardModule's static card slot, so the
 * APDUs the reader sends reach the emulated card. Before each test, connectDevice must succeed and
 * fire the registered listener. After each test the slot is emptied so that no card carries over
 * to the next one. The tests cover the scripted write, the envelope write, the serial read and a
 * card pulled out midway, and check return codes, the card's files and its APDU log.
 */
package sunrise.newlandpos;

import static org.junit.Assert.*;

import com.newland.mtype.module.common.iccard.ICCardModule;
import com.renletro.icardreader.tools.SimCard;
import com.renletro.icardreader.tools.SimCardReader;
import com.renletro.util.HexUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewLandPosCardReaderTest {
	private static final String ICCID = "89860112345678901234";
	private static final String SMSP = "A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
			+ SimCard.swap("80198613800138000F") + "FFFFFFFFFFFF";
	/**
	 * Four steps, each one starting after a "!".
	 */
	private static final String SCRIPT = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!"
			+ SMSP + ",S,,9000";
	private final SimCard card = new SimCard(ICCID);
	private final NewLandPosCardReader reader = new NewLandPosCardReader();
	private boolean ready;

	@Before
	public void connect() {
		ICCardModule.card = card;
		reader.setRegisterICCardLister(() -> ready = true);
		assertTrue(reader.connectDevice(RuntimeEnvironment.getApplication()));
		assertTrue(ready);
	}

	@After
	public void removeCard() {
		ICCardModule.card = null;
	}

	@Test
	public void writeScaleCardRunsTheScriptAndWritesImsiAndNumber() {
		assertEquals("0", reader.writeScaleCard(SCRIPT, ICCID, "460011234567890", "18612345678"));
		// The IMSI file must hold the swapped form. 6F42 must hold SMSP without its first 10 hex
		// characters. 6F40 must hold the swapped number padded with F.
		assertEquals(SimCard.swap("809460011234567890"), card.file("7FF0/6F07"));
		assertEquals(SMSP.substring(10), card.file("7F10/6F42"));
		assertEquals("FFFFFFFFFFFFFFFFFFFFFFFFFFFF089168" + SimCard.swap("18612345678F") + "FFFFFFFFFF",
				card.file("7F10/6F40"));
	}

	@Test
	public void writeScaleCardReportsTheCodeAfterTheSeparator() {
		// another white card in the slot: "-2"; a bad script step: the failing answer
		assertEquals("-2", reader.writeScaleCard(SCRIPT, "89860100000000000000", "460011234567890", "18612345678"));
		assertEquals("-1", reader.writeScaleCard("!A0A40000023F00", ICCID, "460011234567890", ""));
		assertEquals("-3", reader.writeScaleCard(SCRIPT, ICCID, "460011234567890", "1861234"));
		ICCardModule.card = null;
		assertEquals("-3", reader.writeScaleCard(SCRIPT, ICCID, "460011234567890", "18612345678"));
	}

	@Test
	public void writeMobileCardSendsTheEnvelopeAndReturnsTheFetchedText() {
		// The card's proactive data ends in six text bytes. writeMobileCard must return exactly
		// those as hex.
		card.proactive = HexUtil.hexToBytes("D0118103012181820281028D060430" + "3132333435");
		StringBuilder data = new StringBuilder();
		// Builds 230 hex characters, which is 115 bytes; the envelope APDU in the log must end
		// with them.
		while (data.length() < 230)
			data.append("AB");
		assertEquals("303132333435", reader.writeMobileCard(data.substring(0, 230)));
		assertTrue(card.apdus.contains("A0C2000097D181940202838106089168310810000" + "5F00B81836008A1018016937FF621218190912123"
				+ data.substring(0, 230)));
	}

	@Test
	public void writeMobileCardKeepsA9000InsideTheFetchedText() {
		card.proactive = HexUtil.hexToBytes("D0118103012181820281028D060430" + "3139000031");
		// The fetched text contains 9000, yet all six bytes must come back; the result is not cut
		// at that pair.
		assertEquals("303139000031", reader.writeMobileCard("AB".repeat(115)));
	}

	@Test
	public void readMobileIcCardSnFallsBackWhenTheFirstReadFails() {
		// With no 3F00/2F02 file the read gives "-1", and the log must show the fallback read.
		// Once the file exists, its ten bytes come back as hex.
		assertEquals("-1", reader.readMobileICCardSN());
		assertTrue(card.apdus.contains("00B0000008"));
		card.files.put("3F00/2F02", HexUtil.hexToBytes("0102030405060708090A"));
		assertEquals("0102030405060708090A", reader.readMobileICCardSN());
	}

	/** The card answers up to the first APDU that starts with last, then it is pulled out. */
	private void pullCardAfter(String last) {
		// Forwards each APDU to card. After answering the first APDU whose hex starts with last,
		// it empties the slot, so later APDUs find no card.
		ICCardModule.card = apdu -> {
			byte[] reply = card.apply(apdu);
			if (HexUtil.toHex(apdu, apdu.length).startsWith(last))
				ICCardModule.card = null;
			return reply;
		};
	}

	@Test
	public void aCardPulledOutMidWayGivesTheFailureResults() {
		assertTrue(reader.cardPowerOn());
		SimCardReader sim = new SimCardReader(reader);
		pullCardAfter("A0B000000A");
		// The pull happens only after the matching read is answered, so writeMSGNumber still
		// returns 0. Every query after that gives "-1", and both writes give false.
		assertEquals(0, sim.writeMSGNumber("13800138000", ICCID));
		assertNull(ICCardModule.card);
		assertEquals("-1", sim.queryImsi());
		assertEquals("-1", sim.queryUsimNo());
		assertEquals("-1", sim.queryPhoneNumber());
		assertFalse(sim.doIMSI(SimCard.swap("809460011234567890")));
		assertFalse(sim.doMSGNumber(SMSP));
	}
}
