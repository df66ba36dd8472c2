/*
 * Built-in POS reader. Contactless ID cards are found through an NFC ReaderCallback and exchanged
 * with transceive; contact IC cards are found, powered and driven by APDU.
 */
package com.renletro.reader.pos;

import android.nfc.NfcAdapter;

/** POS 终端内置读卡器：非接身份证（findIDCard/transceive）与接触 IC 卡（icCard*） */
public interface IPOSCardReader {
	void init();

	boolean isConnected();

	boolean findIDCard(NfcAdapter.ReaderCallback callback);

	void stopFindIDCard();

	byte[] transceive(byte[] cmd);

	boolean findICCard();

	void stopFindICCard();

	boolean icCardPowerOn();

	void icCardPowerOff();

	byte[] icCardTransmitApdu(byte[] apdu);
}
