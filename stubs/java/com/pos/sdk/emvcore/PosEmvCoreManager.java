// Stand-in for the closed POS SDK's EMV (PBOC) kernel (com.pos.sdk.emvcore.PosEmvCoreManager).
// A plain engine stand-in: it holds the card's TLV data, the CVM list and the log records it is
// given, returns the result code set for each step (0 unless set), and records what the
// terminal hands it (amount as 9F02, verify results, online response, term info).
package com.pos.sdk.emvcore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PosEmvCoreManager {
	public final Map<Integer, byte[]> tlv = new HashMap<>();
	/** Result code per step name ("EmvTransProc", ...), 0 when absent */
	public final Map<String, Integer> results = new HashMap<>();
	public int[] cvmList = new int[0];
	public final List<byte[]> logRecords = new ArrayList<>();
	public byte[] scriptResult;
	public int ecBalance;
	public int pinCount = 3;
	public final List<String> calls = new ArrayList<>();
	public String onlineRspCode;
	public int plainVerifyResult, onlinePinResult, certVerifyResult;
	private PosTermInfo termInfo = new PosTermInfo();

	private int result(String step) {
		calls.add(step);
		Integer r = results.get(step);
		return r == null ? 0 : r;
	}

	public int EmvSelectApp(int app, int mode) { return result("EmvSelectApp"); }
	public int EmvSelectAppForLog(int app, int mode, int flag) { return result("EmvSelectAppForLog"); }
	public byte[] EmvGetTlvData(int tag) { return tlv.get(tag); }
	public void EmvSetTermInfo(PosTermInfo info) { termInfo = info; }
	public PosTermInfo EmvGetTermInfo() { return termInfo; }

	public void EmvInputAmt(String amount, String other) {
		byte[] b = new byte[amount.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(amount.substring(2 * i, 2 * i + 2), 16);
		tlv.put(0x9F02, b);
	}

	public int EmvGetProcOpt() { return result("EmvGetProcOpt"); }
	public int EmvReadRecordData() { return result("EmvReadRecordData"); }
	public int EmvCheckException() { return result("EmvCheckException"); }
	public int EmvCardAuth() { return result("EmvCardAuth"); }
	public int EmvProcRestric() { return result("EmvProcRestric"); }

	public void EmvGetCvmList(int[] out) {
		System.arraycopy(cvmList, 0, out, 0, Math.min(cvmList.length, out.length));
	}

	public void EmvSetPlainVerifyResult(int r) { plainVerifyResult = r; calls.add("EmvSetPlainVerifyResult"); }
	public void EmvSetOnlinePinResult(int r) { onlinePinResult = r; calls.add("EmvSetOnlinePinResult"); }
	public void EmvSetCertVerifyResult(int r) { certVerifyResult = r; calls.add("EmvSetCertVerifyResult"); }
	public int EmvCheckPinCnt() { calls.add("EmvCheckPinCnt"); return pinCount; }
	public int EmvDoHolderVerify() { return result("EmvDoHolderVerify"); }
	public void EmvRiskManagement() { calls.add("EmvRiskManagement"); }
	public int EmvTransProc() { return result("EmvTransProc"); }
	public byte[] EmvGetScriptResult() { return scriptResult; }

	public int EmvOnlineTrans(int onlineResult, byte[] rspCode, byte[] authCode, int authCodeLen, byte[] authData,
			int authDataLen, byte[] script, int scriptLen) {
		onlineRspCode = rspCode == null ? null : new String(rspCode);
		return result("EmvOnlineTrans");
	}

	public int EmvReadEcBalance() { calls.add("EmvReadEcBalance"); return ecBalance; }

	public byte[] EmvReadLogRecord(int index) {
		return index < logRecords.size() ? logRecords.get(index) : null;
	}
}
