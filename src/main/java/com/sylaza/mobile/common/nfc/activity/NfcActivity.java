/*
 * Waits for an ISO-DEP card while in the foreground and sends it each comma-separated hex APDU
 * from the CMDS extra, in order. The hex responses are joined by commas and returned as NFC_DATA
 * with result code 1. Foreground dispatch is enabled in onResume and disabled in onPause. A tapped
 * tag arrives in onNewIntent because the pending intent targets this activity with SINGLE_TOP.
 * After a failed exchange the activity stays open so the card can be tapped again.
 */
package com.sylaza.mobile.common.nfc.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.Toast;

import com.sylaza.mobile.R;

/**
 * NFC读卡界面: 等待贴卡, 把CMDS中的每条APDU命令(十六进制, 逗号分隔)依次发给卡片,
 * 以结果码1返回NFC_DATA(各条响应的十六进制, 逗号分隔)
 */
public class NfcActivity extends Activity {

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private String[] cmds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfcard);
		// A missing CMDS extra makes split throw here.
		cmds = getIntent().getStringExtra("CMDS").split(",");
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Without an adapter the activity closes before pendingIntent is created; the null checks
		// in onResume and onPause cover this path.
		if (nfcAdapter == null) {
			Toast.makeText(this, "设备不支持NFC", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// 贴卡时由系统把标签交回本界面(onNewIntent)
		pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (nfcAdapter != null) {
			// Null filters and tech lists send every discovered tag to this activity while it is
			// in front.
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag != null) {
			readTag(tag);
		}
	}

	private void readTag(Tag tag) {
		IsoDep isoDep = IsoDep.get(tag);
		// Only ISO-DEP tags can exchange APDUs. Other tags get a toast, and the activity keeps
		// waiting.
		if (isoDep == null) {
			Toast.makeText(this, "不支持的卡片", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			isoDep.connect();
			StringBuilder nfcData = new StringBuilder();
			for (int i = 0; i < cmds.length; i++) {
				byte[] response = isoDep.transceive(toBytes(cmds[i].trim()));
				// Responses are joined in command order. Each one is the card's full reply,
				// including its trailing status bytes.
				nfcData.append(i == 0 ? "" : ",").append(toHex(response));
			}
			Intent data = new Intent();
			data.putExtra("NFC_DATA", nfcData.toString());
			// Callers must check for result code 1, not RESULT_OK (-1).
			setResult(1, data);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "读卡失败,请重新贴卡", Toast.LENGTH_SHORT).show();
		} finally {
			try {
				// Errors while closing are ignored, so they cannot replace the read result.
				isoDep.close();
			} catch (Exception e) {
			}
		}
	}

	private static byte[] toBytes(String hex) {
		// Odd-length input drops its last digit. Spaces are not stripped, so a pair containing one
		// throws and fails the read.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff prints every byte as 00-FF; for example, -112 prints as 90.
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}
}
