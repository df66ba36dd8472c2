// Stand-in for the closed POS SDK's card manager (com.pos.sdk.card.PosCardManager): a plain device
// stand-in. `idCard` is the contactless ID card in the field (answers SID commands; replies come back
// as TLV objects of at most 255 data bytes), `icCard` the contact card (answers APDUs, last two
// bytes are SW1 SW2). detectCard reports a present ID card to the listener on the main looper.
package com.pos.sdk.card;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pos.sdk.utils.PosByteArray;

import java.io.ByteArrayOutputStream;
import java.util.function.UnaryOperator;

public class PosCardManager {
	public static UnaryOperator<byte[]> idCard;
	public static UnaryOperator<byte[]> icCard;
	private static final PosCardManager instance = new PosCardManager();
	private EventListener listener;
	private boolean open;

	public interface EventListener {
		void onCardDetected(PosCardManager manager, int type);

		void onInfo(PosCardManager manager, int what, int extra);

		void onError(PosCardManager manager, int what, int extra);
	}

	public static PosCardManager getDefault() {
		return instance;
	}

	public int open(int cardTypes, Bundle options) {
		open = true;
		return 0;
	}

	public void close() {
		open = false;
	}

	public void registerListener(EventListener l) {
		listener = l;
	}

	public void unregisterListener(EventListener l) {
		if (listener == l)
			listener = null;
	}

	public int detectCard(Bundle options, final int timeoutMs) {
		if (!open)
			return -1;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				EventListener l = listener;
				if (l == null)
					return;
				if (idCard != null)
					l.onCardDetected(PosCardManager.this, 2);
				else
					l.onError(PosCardManager.this, -1, timeoutMs);
			}
		});
		return 0;
	}

	public int SidCardTransmitCmd(byte[] cmd, PosByteArray out) {
		if (idCard == null)
			return -1;
		byte[] resp = idCard.apply(cmd);
		ByteArrayOutputStream tlv = new ByteArrayOutputStream();
		for (int off = 0; off < resp.length; off += 255) {
			int n = Math.min(255, resp.length - off);
			tlv.write(0x01);
			if (n >= 0x80)
				tlv.write(0x81);
			tlv.write(n);
			tlv.write(resp, off, n);
		}
		out.buffer = tlv.toByteArray();
		return 0;
	}

	public int transmitApduToCard(byte[] apdu, int len, PosByteArray data, PosByteArray sw) {
		if (icCard == null)
			return -1;
		byte[] resp = icCard.apply(java.util.Arrays.copyOf(apdu, len));
		data.buffer = resp.length > 2 ? java.util.Arrays.copyOf(resp, resp.length - 2) : null;
		sw.buffer = java.util.Arrays.copyOfRange(resp, resp.length - 2, resp.length);
		return 0;
	}

	public int resetCard() {
		return icCard == null ? -1 : 0;
	}

	public int removeCard(Bundle options) {
		return 0;
	}
}
