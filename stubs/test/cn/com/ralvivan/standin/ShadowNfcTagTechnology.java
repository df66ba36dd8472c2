/*
 * Test shadow of the NFC tag technologies (android.nfc.tech.BasicTagTechnology, behind NfcB):
 * connect/close keep a flag and transceive hands the APDU to the CardReaderDevice stand-in.
 */
package cn.com.ralvivan.standin;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class ShadowNfcTagTechnology {

	private boolean connected;

	@Implementation
	protected void connect() throws IOException {
		if (CardReaderDevice.active == null) {
			throw new IOException("tag lost");
		}
		connected = true;
	}

	@Implementation
	protected boolean isConnected() {
		return connected;
	}

	@Implementation
	protected void close() {
		connected = false;
	}

	@Implementation
	protected byte[] transceive(byte[] data, boolean raw) throws IOException {
		// Not being connected gives IOException here; Android throws IllegalStateException
		// instead.
		if (!connected || CardReaderDevice.active == null) {
			throw new IOException("tag lost");
		}
		return CardReaderDevice.active.apdu(data);
	}
}
