/*
 * Bundles a context, the default Bluetooth adapter and a DiscoveryReceiver bound to this scanner;
 * create is the only way to build one. The receiver unregisters itself through the package-visible
 * context and receiver fields.
 */
package com.pelvobex.reader.transport;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;

public final class BluetoothScanner
{
    Context context;
    BroadcastReceiver receiver;
    private BluetoothAdapter adapter;

    private BluetoothScanner(Context context)
    {
        receiver = new DiscoveryReceiver(this);
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static BluetoothScanner create(Context context)
    {
        return new BluetoothScanner(context);
    }
}
