/*
 * Stand-in for a contactless (ISO 14443-4, IsoDep) card held to the phone: a Robolectric shadow of
 * android.nfc.tech.IsoDep that keeps every APDU it receives and answers with the card's next
 * response; with no response left the card is gone, as a real read fails (IOException).
 */
package com.sylaza.mobile.common.nfc;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

@Implements(IsoDep.class)
public class ShadowCard extends ShadowIsoDep {

	public static final List<byte[]> received = new ArrayList<byte[]>();
	public static final Queue<byte[]> responses = new ArrayDeque<byte[]>();

	@Implementation
	@Override
	protected byte[] transceive(byte[] apdu) throws IOException {
		received.add(apdu);
		byte[] response = responses.poll();
		if (response == null) {
			throw new IOException("Tag was lost.");
		}
		return response;
	}
}
