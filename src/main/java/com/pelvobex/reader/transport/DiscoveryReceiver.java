/*
 * Broadcast receiver for Bluetooth discovery events, tied to one BluetoothScanner whose context
 * and receiver it uses.
 */
package com.pelvobex.reader.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

final class DiscoveryReceiver extends BroadcastReceiver
{
    final BluetoothScanner scanner;

    DiscoveryReceiver(BluetoothScanner bluetoothScanner)
    {
        super();
        scanner = bluetoothScanner;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
            scanner.context.unregisterReceiver(scanner.receiver);
        else if (action.equals(BluetoothDevice.ACTION_FOUND))
        {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Map params = new HashMap();
            params.clear();
            // The platform sends signal strength as a short; it is widened and boxed as an Integer
            // under the EXTRA_RSSI key.
            params.put(BluetoothDevice.EXTRA_RSSI, Integer.valueOf(intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI)));
        }
    }
}
