/*
 * Runs PbocService's PBOC flow against an in-memory PosEmvCoreManager whose TLV map, CVM list,
 * balance, log records and per-call results the tests fill in. A handler registered with
 * MessageDispatcher acts as the app: it copies every message into sent and answers the card, PIN
 * and online prompts through PbocService's public calls. The run helper starts one transaction,
 * idles the main looper until all messages are handled, and returns the last message, which the
 * tests read as the outcome. Entries in emv.results give a named kernel call its return value,
 * steering the flow into its online, decline, cancel and error branches.
 */
package com.renletro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.renletro.pboc.MessageDispatcher;
import com.renletro.pboc.PbocService;
import com.renletro.util.HexUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The README's PBOC example: the caller drives the flow only through PbocService's public calls. */
@RunWith(RobolectricTestRunner.class)
public class PbocServiceTest {
	private final PosEmvCoreManager emv = new PosEmvCoreManager();
	private final List<Message> sent = new ArrayList<>();
	private PbocService pboc;
	private String rspCode = "00";
	private boolean cancel;

	@Before
	public void setUp() {
		// Each pair is a tag and a hex value. The tag is parsed from hex, so "9F26" is stored
		// under the key 0x9F26.
		String[][] card = { { "4F", "A000000333010101" }, { "5A", "6222020000000001" }, { "5F24", "251231" },
				{ "5F34", "01" }, { "57", "6222020000000001D2512201000000000F" }, { "9F26", "1122334455667788" },
				{ "9F27", "80" }, { "95", "0000000000" }, { "9F36", "0001" }, { "84", "A000000333010101" } };
		for (String[] t : card)
			emv.tlv.put(Integer.parseInt(t[0], 16), HexUtil.hexToBytes(t[1]));
		emv.cvmList = new int[] { 2 };
		pboc = new PbocService(RuntimeEnvironment.getApplication(), emv, Looper.getMainLooper());
		// the app's side: confirm the card (5), enter the PIN (6), answer the online request (7)
		MessageDispatcher.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message because the looper recycles the original once
				// handleMessage returns.
				sent.add(Message.obtain(msg));
				// When cancel is set, the card prompt is answered with cancelTransaction instead,
				// so no PIN or online prompt follows.
				if (msg.what == 5 && cancel)
					pboc.cancelTransaction();
				else if (msg.what == 5)
					pboc.confirmCard();
				else if (msg.what == 6)
					pboc.pinEntered();
				else if (msg.what == 7)
					pboc.onlineResponse(new Intent().putExtra("RSP_CODE", rspCode).putExtra("ARPC", "0102030405060708"));
			}
		});
	}

	private Message run(int state, String amount) {
		// sent is cleared first so that codes() and the returned message cover only this run.
		sent.clear();
		pboc.setTransaction(state, amount);
		pboc.startTransaction();
		// Idling runs every queued message, so the whole exchange of prompts and answers has
		// finished before the last message is taken.
		shadowOf(Looper.getMainLooper()).idle();
		return sent.get(sent.size() - 1);
	}

	private List<Integer> codes() {
		List<Integer> c = new ArrayList<>();
		for (Message m : sent)
			c.add(m.what);
		return c;
	}

	@Test
	public void onlineTransactionRunsToApproval() {
		emv.results.put("EmvTransProc", -31);
		Message done = run(0, "100");
		// On the full online path all three prompts are sent before 8, which ends every run in
		// these tests.
		assertEquals(List.of(5, 6, 7, 8), codes());
		assertEquals(513, done.arg1);
		Intent result = (Intent) done.obj;
		assertEquals("1122334455667788", result.getStringExtra("TC"));
		assertEquals("01", result.getStringExtra("ISSUER_SCRIPT"));
		Intent cardData = (Intent) sent.get(0).obj;
		// The PAN keeps its first six and last four digits and masks the rest: 6222020000000001
		// becomes 622202******0001.
		assertEquals("622202******0001", cardData.getStringExtra("PAN"));
		// Tag 5F24's 251231 becomes EXPIRY 1225, month then two-digit year.
		assertEquals("1225", cardData.getStringExtra("EXPIRY"));
		// TRACK2_DATA is tag 57 without its trailing F pad.
		assertEquals("6222020000000001D2512201000000000", cardData.getStringExtra("TRACK2_DATA"));
		// FIELD55 begins with tag 9F26, length 08 and its eight bytes, then tag 9F27, length 01
		// and 80.
		assertTrue(((Intent) sent.get(2).obj).getStringExtra("FIELD55").startsWith("9F260811223344556677889F270180"));
		assertEquals("00", emv.onlineRspCode);
		// The amount "100" ends up in tag 9F02 as six bytes, 000000000100.
		assertArrayEquals(HexUtil.hexToBytes("000000000100"), emv.tlv.get(0x9F02));
	}

	@Test
	public void declineCancelAndKernelErrorEndWith516() {
		emv.results.put("EmvTransProc", -31);
		emv.results.put("EmvOnlineTrans", -11);
		rspCode = "05";
		// The online reply carries response code 05, so the run goes through every prompt and
		// still ends with 516.
		assertEquals(516, run(0, "100").arg1);
		assertEquals(List.of(5, 6, 7, 8), codes());

		// cancel stays true for the rest of this test; the cancelled card prompt means only 5 and
		// 8 are sent.
		cancel = true;
		assertEquals(516, run(0, "100").arg1);
		assertEquals(List.of(5, 8), codes());

		// With EmvGetProcOpt failing, the flow stops before the card prompt, so 8 is the only
		// message even though cancel is still true.
		emv.results.put("EmvGetProcOpt", -5);
		assertEquals(516, run(0, "100").arg1);
		assertEquals(List.of(8), codes());
	}

	@Test
	public void onlineResponseWithoutCodeReachesTheKernelAndDeclines() {
		emv.results.put("EmvTransProc", -31);
		emv.results.put("EmvOnlineTrans", -11);
		// A null RSP_CODE extra still goes through every prompt and ends like a decline.
		rspCode = null;
		assertEquals(516, run(0, "100").arg1);
		assertEquals(List.of(5, 6, 7, 8), codes());
	}

	@Test
	public void cardErrorShowsToastAndDeclines() {
		// A failed record read sends only the closing message and also shows a toast.
		emv.results.put("EmvReadRecordData", -5);
		Message done = run(0, "100");
		assertEquals(List.of(8), codes());
		assertEquals(516, done.arg1);
		assertEquals("IC卡交互异常", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void balanceLogAmountAndMissingCardDataBranches() {
		emv.ecBalance = 2500;
		// State 280 returns the balance set on emv in a BALANCE extra.
		assertEquals(2500, ((Intent) run(280, "1").obj).getIntExtra("BALANCE", 0));
		emv.logRecords.add(HexUtil.hexToBytes("9A03251213"));
		emv.logRecords.add(HexUtil.hexToBytes("9A03251214"));
		// State 281 returns the log records; RECORD_1 holds the second record, so the keys count
		// from 0.
		Intent log = (Intent) run(281, null).obj;
		assertEquals(2, log.getIntExtra("COUNT", 0));
		assertEquals("9A03251214", log.getStringExtra("RECORD_1"));
		// State 0 with a null amount yields a message whose what is 9 instead of a result.
		assertEquals(9, run(0, null).what);
		// Without tag 5A, the run ends with what 0 and an intent carrying code 65297.
		emv.tlv.remove(0x5A);
		Message error = run(0, "100");
		assertEquals(0, error.what);
		assertEquals(65297, ((Intent) error.obj).getIntExtra("code", 0));
	}
}
