package com.brisara.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class BtReaderHandler extends Handler {
	private BtReaderClient reader;

	BtReaderHandler(BtReaderClient paramBtReaderClient,
			Looper paramLooper) {
		super(paramLooper);
		this.reader = paramBtReaderClient;
	}

	@Override
	public final void handleMessage(Message paramMessage) {
		switch (paramMessage.what) {
		case 3:
		case 4:
		default: {
			break;
		}
		case 1:
			BluetoothAdapter localBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if ((localBluetoothAdapter != null)
					&& (localBluetoothAdapter.isEnabled())
					&& (this.reader.btMac != null)
					&& (!BtReaderClient.is_bt_connect)) {
				try {
					BluetoothDevice localBluetoothDevice = localBluetoothAdapter
							.getRemoteDevice(this.reader.btMac);
					this.reader.bt.connect(localBluetoothDevice);
					return;
				} catch (Exception localException) {
					BtReaderClient.debugLog(this.reader,
							"MESSAGE_CONNECT_BT bt connect Exception!!!");
					localException.printStackTrace();
					return;
				}
			}
			break;
		case 2:
			if (this.reader.handler.hasMessages(2)) {
				this.reader.handler.removeMessages(2);
			}
			switch (paramMessage.arg1) {
			case 0:
				BtReaderClient.onBtStateChange(this.reader, false);
				break;
			case 1:
				BtReaderClient.onBtStateChange(this.reader, false);
				break;
			case 2:
				BtReaderClient.onBtStateChange(this.reader, false);
				break;
			case 3:
				BtReaderClient.onBtStateChange(this.reader, true);
				break;
			}
		}
	}
}
