/*
 * Callbacks for a Bluetooth reader session: start, connecting, connected, stop and error, plus
 * card events, key actions and data strings.
 */
package com.renletro.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.renletro.event.CardEvent;
import com.renletro.event.KeyAction;

public interface ReaderListener {

	void onStart();

	void onCardEvent(CardEvent cardEvent);

	void onKeyEvent(KeyAction keyAction);

	void onData(String dataString);

	boolean onDeviceConnecting(BluetoothDevice bluetoothDevice);

	void onConnected();

	void onStop();

	void onError();
}
