/*
 * Turns adapter and discovery broadcasts into log lines and callbacks on client.listener. Adapter
 * state changes are only logged. A discovered device is passed to onBluetoothDeviceFound when its
 * name is not null, and the end of discovery calls onBluetoothDiscoveryFinished.
 */
package com.pelvobex.SYDReader;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class BluetoothStateReceiver extends BroadcastReceiver
{

    final BluetoothClient client;

    BluetoothStateReceiver(BluetoothClient client)
    {
        this.client = client;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Cases 10 to 13 are the BluetoothAdapter STATE_OFF, STATE_TURNING_ON, STATE_ON and
        // STATE_TURNING_OFF codes, and none of them changes client state. A missing extra yields
        // Integer.MIN_VALUE, which falls through to default.
        if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED"))
            switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0x80000000))
            {
            default:
                break;

            case 10:
                Log.d("BluetoothClient", "\u84DD\u7259\u5173\u95ED\u6210\u529F!");
                break;

            case 13:
                Log.d("BluetoothClient", "\u84DD\u7259\u6B63\u5728\u6253\u5F00...");
                break;

            case 12:
                Log.d("BluetoothClient", "\u84DD\u7259\u6253\u5F00\u6210\u529F!");
                break;

            case 11:
                Log.d("BluetoothClient", "\u84DD\u7259\u6B63\u5728\u5173\u95ED...");
                break;
            }
        else
        if (action.equals("android.bluetooth.device.action.FOUND"))
        {
            BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            Log.d("BluetoothClient", (new StringBuilder("\u84DD\u7259\u8BBE\u5907: ")).append(device.getName()).append(", \u5730\u5740: ").append(device.getAddress()).toString());
            // A device with no name is logged but not forwarded, so the listener only ever
            // receives named devices.
            if (device.getName() != null)
                client.listener.onBluetoothDeviceFound(device);
        } else
        if (action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED"))
        {
            Log.d("BluetoothClient", "\u84DD\u7259\u641C\u7D22\u5B8C\u6210!");
            // client.listener is called without a null check, so it must be set before discovery
            // runs.
            client.listener.onBluetoothDiscoveryFinished();
        } else
        if (action.equals("android.bluetooth.device.action.PAIRING_REQUEST"));
    }
}
