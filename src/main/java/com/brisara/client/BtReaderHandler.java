/*
 * Processes messages for a BtReaderClient on the Looper it is given. A connect request opens a
 * Bluetooth link to reader.btMac. A state change is mapped to a connected or disconnected
 * callback. MESSAGE_IDCARD_DATA, 4 and any other code are ignored.
 */
package com.brisara.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brisara.bluetooth.BT;

final class BtReaderHandler extends Handler {
	private BtReaderClient reader;

	BtReaderHandler(BtReaderClient reader,
			Looper looper) {
		super(looper);
		this.reader = reader;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case Value.MESSAGE_IDCARD_DATA:
		case 4:
		default: {
			break;
		}
		case Value.MESSAGE_CONNECT_BT:
			BluetoothAdapter adapter = BluetoothAdapter
					.getDefaultAdapter();
			// The request is silently dropped unless all four conditions hold: the adapter exists,
			// it is enabled, a MAC address is set and no link is already open.
			if ((adapter != null)
					&& (adapter.isEnabled())
					&& (this.reader.btMac != null)
					&& (!BtReaderClient.is_bt_connect)) {
				try {
					BluetoothDevice device = adapter
							.getRemoteDevice(this.reader.btMac);
					this.reader.bt.connect(device);
					return;
				} catch (Exception e) {
					BtReaderClient.debugLog(this.reader,
							"MESSAGE_CONNECT_BT bt connect Exception!!!");
					e.printStackTrace();
					return;
				}
			}
			break;
		case Value.MESSAGE_STATE_CHANGE:
			// Older queued state changes are discarded so that only this one is reported.
			if (this.reader.handler.hasMessages(Value.MESSAGE_STATE_CHANGE)) {
				this.reader.handler.removeMessages(Value.MESSAGE_STATE_CHANGE);
			}
			switch (msg.arg1) {
			// Only STATE_CONNECTED reports true. The other listed states report false, and
			// unlisted values do nothing.
			case BT.STATE_NONE:
				BtReaderClient.onBtStateChange(this.reader, false);
				break;
			case 1:
				BtReaderClient.onBtStateChange(this.reader, false);
				break;
			case 2:
				BtReaderClient.onBtStateChange(this.reader, false);
				break;
			case BT.STATE_CONNECTED:
				BtReaderClient.onBtStateChange(this.reader, true);
				break;
			}
		}
	}
}
