/*
 * Links an Android device to a card reader over a Bluetooth RFCOMM socket and turns the reader's
 * hex messages into listener callbacks. connect opens the socket, starts a StreamReader on its
 * input and a StreamWriter on its output, then sets the connected flag and fires onConnected.
 * Incoming strings pass through dispatchData, which reports card insert or remove and key codes,
 * or else stores the string as lastResponse, parses it with validateCode and forwards it with
 * spaces removed. transmit sends through sendData and polls lastResponse until dispatchData fills
 * it, so the two share that field.
 */
package com.renletro.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.imagpay.ReaderCodes;
import com.renletro.ble.BleHandler;
import com.renletro.device.DesCipher;
import com.renletro.device.HexCodec;
import com.renletro.event.CardEvent;
import com.renletro.event.KeyAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class BluetoothHandler extends BleHandler {
	/**
	 * Serial Port Profile service UUID, passed to createInsecureRfcommSocketToServiceRecord in
	 * connect.
	 */
	private static final UUID sppUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothSocket socket;
	private StreamReader receiveThread;
	private StreamWriter sendThread;
	private List listeners;
	/**
	 * Extra attempts transmit makes after the first; 0 means a single attempt.
	 */
	private int retryCount;
	/**
	 * Per-attempt wait in transmit; the default 5 allows 50 polls of 100 ms.
	 */
	private int timeoutSeconds;
	/**
	 * Set by dispatchData for each data message and cleared by transmit before each send, so a
	 * non-null value means a reply has arrived.
	 */
	private String lastResponse;
	private boolean connected;
	private String holderName;
	private String cardNumber;
	private String track2Data;
	private String extraData;
	private String lastPayload;
	private String pinData;
	/**
	 * Hex suffixes that validateCode matches at the end of a message to choose how it is parsed.
	 */
	private String swipeTagA = "3f4d414745";
	private String swipeTagB = "3f4d414744";
	private String swipeTagC = "3f4d414750";
	private String swipeTagD = "3f4d414754";
	private String pinTag = "3f50494e4b";
	private String rawData;

	/**
	 * Calls each registered listener in the order it was added.
	 */
	private void notifyCardEvent(CardEvent cardEvent) {
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			ReaderListener listener = (ReaderListener) iterator.next();
			listener.onCardEvent(cardEvent);
		}

	}

	private void notifyKeyEvent(KeyAction keyAction) {
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			ReaderListener listener = (ReaderListener) iterator.next();
			listener.onKeyEvent(keyAction);
		}

	}

	// Parses swiped track data or a PIN block, chosen by the trailing tag
	private void validateCode(String dataString) {
		try {
			if (dataString != null) {
				// The card fields are cleared first, so they hold only this message's values;
				// rawData is not cleared.
				String dataReplaceSpace = dataString.replaceAll(" ", "");
				String dataEX = "";
				String text = "";
				cardNumber = "";
				track2Data = "";
				extraData = "";
				holderName = "";
				pinData = "";
				// Each tag is tested on its own, so the message's ending alone selects the branch.
				// Here the whole string, tag included, is decoded without decryption.
				if (!dataReplaceSpace.endsWith(swipeTagC)) {

				} else {
					dataEX = dataReplaceSpace;
					String temp = HexCodec.hexToAscii(dataEX);
					// Track one runs from "B" to the first "?"; a missing "?" or "^" makes
					// substring throw, which the outer catch logs, and SWIPED is not sent.
					int icode = temp.indexOf("B");
					if (icode >= 0) {
						cardNumber = temp.substring(icode, temp.indexOf("?"));
						holderName = temp.substring(icode + 1,
								temp.indexOf("^"));
					}
					// A ";" that begins ";99" is the extra block, not track two; the holder name
					// falls back to the text between ";" and "=".
					icode = temp.indexOf(";");
					int ienr = temp.indexOf(";99");
					if ((icode >= 0) && (icode != ienr)) {
						track2Data = temp.substring(icode + 1,
								temp.indexOf("?", icode));
						if (holderName.equals(""))
							holderName = temp.substring(icode + 1,
									temp.indexOf("="));
					}
					// For text ending ";99AB?", extraData is "99AB".
					if (ienr >= 0) {
						extraData = temp.substring(ienr + 1,
								temp.lastIndexOf("?"));
					}
					notifyCardEvent(CardEvent.SWIPED);
				}
				if (!dataReplaceSpace.endsWith(swipeTagB)) {

				} else {
					// The hex before the tag is 3DES-decrypted in ECB mode, decoded, kept as
					// rawData and parsed like the plain branch.
					dataEX = dataReplaceSpace
							.substring(0, dataReplaceSpace.indexOf(swipeTagB));
					dataEX = DesCipher.decryptEcbHex(dataEX,
							"REPLACE_WITH_3DES_KEY_HEX");
					text = HexCodec.hexToAscii(dataEX);
					rawData = text;
					int ixa = text.indexOf("B");
					if (ixa >= 0) {
						cardNumber = text.substring(ixa, text.indexOf("?"));
						holderName = text.substring(ixa + 1,
								text.indexOf("^"));
					}
					ixa = text.indexOf(";");
					int extraPos = text.indexOf(";99");
					if ((ixa >= 0) && (ixa != extraPos)) {
						track2Data = text.substring(ixa + 1,
								text.indexOf("?", ixa));
						if (holderName.equals(""))
							holderName = text.substring(ixa + 1,
									text.indexOf("="));
					}
					if (extraPos >= 0) {
						extraData = text.substring(extraPos + 1,
								text.lastIndexOf("?"));
					}
					notifyCardEvent(CardEvent.SWIPED);
				}
				if (!dataReplaceSpace.endsWith(swipeTagA)) {

				} else {
					// indexOf finds the first occurrence, so if the tag's digits also appear
					// earlier, the prefix stops there.
					rawData = dataReplaceSpace
							.substring(0, dataReplaceSpace.indexOf(swipeTagA));
					notifyCardEvent(CardEvent.SWIPED);
				}
				if (!dataReplaceSpace.endsWith(swipeTagD)) {

				} else {
					rawData = dataReplaceSpace
							.substring(0, dataReplaceSpace.indexOf(swipeTagD));
					notifyCardEvent(CardEvent.SWIPED);
				}
				if (!dataReplaceSpace.endsWith(pinTag)) {

				} else {
					// The hex before the tag is kept as the PIN data and reported as an ENTER key.
					pinData = dataReplaceSpace.substring(0,
							dataReplaceSpace.indexOf(pinTag));
					notifyKeyEvent(KeyAction.ENTER);
				}

			}
		} catch (Exception e) {
			// Any parse error is only logged; fields set before the failure keep their values.
			e.printStackTrace();
			Log.d("BluetoothHandler", e.getMessage());
		}
	}

	private void initDevice() {
		if (!connected) {
			connected = true;
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				ReaderListener listener = (ReaderListener) iterator.next();
				listener.onConnected();
			}

		}
	}

	public final void addListener(ReaderListener listener) {
		listeners.add(listener);
	}

	/**
	 * The three exact key messages are checked before the general 8-character "23 xx 23" rule,
	 * which they would also match and be reported as KEY.
	 */
	@Override
	public final void dispatchData(String dataString) {
		if ((dataString != null)
				&& ((dataString.startsWith(ReaderCodes.CARD_INSERTED))
						|| (dataString.startsWith(ReaderCodes.CARD_REMOVED)) || (dataString
						.startsWith(ReaderCodes.CARD_PRESENT)))) {
			if ((dataString.startsWith(ReaderCodes.CARD_INSERTED))
					|| (dataString.startsWith(ReaderCodes.CARD_PRESENT)))
				notifyCardEvent(CardEvent.INSERTED);
			else
				notifyCardEvent(CardEvent.REMOVED);
		} else if ((dataString != null) && (dataString.equals("23 fb 23")))
			notifyKeyEvent(KeyAction.EXIT);
		else if ((dataString != null) && (dataString.equals("23 fe 23")))
			notifyKeyEvent(KeyAction.CANCEL);
		else if ((dataString != null) && (dataString.equals("23 fd 23")))
			notifyKeyEvent(KeyAction.MAX);
		else if ((dataString != null) && (dataString.length() == 8)
				&& (dataString.startsWith("23")) && (dataString.endsWith("23")))
			notifyKeyEvent(KeyAction.KEY);
		else {
			// lastResponse is written before the listeners run, so a waiting transmit can return
			// as soon as it next polls.
			lastResponse = dataString;
			validateCode(dataString);
			for (Iterator iterator = listeners.iterator(); iterator
					.hasNext();) {
				ReaderListener listener = (ReaderListener) iterator.next();
				listener.onData(dataString.replaceAll(" ", ""));
			}

		}
	}

	public BluetoothHandler(Context context) {
		super(context);
		listeners = new ArrayList();
		retryCount = 0;
		timeoutSeconds = 5;
		lastResponse = null;
		connected = false;
		holderName = "";
		cardNumber = "";
		track2Data = "";
		extraData = "";
		lastPayload = "";
		pinData = "";
		rawData = "";
	}

	/**
	 * Returns false if the socket cannot be created or connected; a failure opening the streams is
	 * thrown as IllegalArgumentException. Synchronized with disconnect.
	 */
	@SuppressLint("NewApi")
	public final synchronized boolean connect(BluetoothDevice bluetoothDevice) {
		boolean result = false;
		try {
			socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
		} catch (Exception e) {
			Log.e("BluetoothHandler", "CreateRfcommSocket failed!", e);
			return result;
		}

		// Connect the device through the socket. This will block
		// until it succeeds or throws an exception
		try {
			socket.connect();
		} catch (IOException connectException) {
			// Unable to connect; get out
			Log.e("BluetoothHandler", "Connection failed", connectException);
			return result;
		}

		// Do work to manage the connection

		try {

			// start reading from the socket's input stream
			receiveThread = new StreamReader(this, socket.getInputStream());
			// Both streams are opened before initDevice, so listeners get onConnected only once
			// the reader and writer exist.
			receiveThread.start2();

			// open the writer on the socket's output stream
			sendThread = new StreamWriter(this, socket.getOutputStream());
			sendThread.open();

			// Mark as connected and notify the listeners
			initDevice();
			result = true;
		} catch (IOException e) {
			throw new IllegalArgumentException("Connection Failed!", e);
		}
		return result;
	}

	public final synchronized void disconnect() {
		// Cleared before closing, so isReady fails at once and sendData and transmit stop sending.
		connected = false;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			Log.e("BluetoothHandler", "Close failed", e);
		}
	}

	// Sends "02" + payload + XOR checksum of the payload bytes
	@Override
	public final void sendData(String dataString) {
		int verifyByte = 0;

		if (!isReady())
			return;

		if (sendThread != null) {
			// The payload must be an even count of hex digits; an odd count or a non-hex pair
			// throws here.
			String dataReplaceSpace = dataString.replaceAll(" ", "");
			int l = dataReplaceSpace.length();
			int i = 0;
			// For "0102" the bytes 0x01 and 0x02 XOR to 0x03; an empty payload leaves the checksum
			// 0.
			for (; i < l; i = i + 2) {

				if (i == 0) {
					verifyByte = Integer.parseInt(
							dataReplaceSpace.substring(i, i + 2), 16);
				} else {
					int d = Integer.parseInt(
							dataReplaceSpace.substring(i, i + 2), 16);
					verifyByte = verifyByte ^ d;
				}
			}
			// A single-digit checksum gets a leading zero, so "0102" is sent as "02010203".
			if (Integer.toHexString(verifyByte).length() != 1)
				sendThread.writeHex("02" + dataReplaceSpace
						+ Integer.toHexString(verifyByte));
			else
				sendThread.writeHex("02" + dataReplaceSpace + "0"
						+ Integer.toHexString(verifyByte));
		}
	}

	/**
	 * Waits 50 ms before each send; interrupts during the waits are ignored.
	 */
	@Override
	public final String transmit(String dataString) {
		for (int i = retryCount + 1; i > 0; i--) {
			int total = 0;

			if (!isReady())
				return null;

			try {
				Thread.sleep(50L);
			} catch (InterruptedException interruptedexception) {
			}
			lastResponse = null;
			sendData(dataString);
			// Polls every 100 ms until dispatchData sets a reply or the timeout passes.
			while ((lastResponse == null)
					&& (total < 1000 * timeoutSeconds)) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException interruptedexception1) {
				}
				total += 100;
			}
			// A reply equal, ignoring case, to the fail, error or invalid code leads to a retry.
			if ((lastResponse != null)
					&& (!lastResponse.equalsIgnoreCase(ReaderCodes.FAIL_RESPONSE))
					&& (!lastResponse.equalsIgnoreCase(ReaderCodes.ERROR_RESPONSE))
					&& (!lastResponse.equalsIgnoreCase(ReaderCodes.INVALID_RESPONSE))) {
				return lastResponse;
			}
		}

		// After the last attempt this is that attempt's reply, which may be null or a failure
		// code.
		return lastResponse;
	}

	@Override
	public final boolean isConnected() {
		return isReady();
	}

	/**
	 * Reflects only the flag set by initDevice and cleared by disconnect, not the socket's own
	 * state.
	 */
	@Override
	public final boolean isReady() {
		return connected;
	}

}
