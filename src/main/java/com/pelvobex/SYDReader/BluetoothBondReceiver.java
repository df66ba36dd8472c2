/*
 * Reports the result of Bluetooth pairing to the owning BluetoothClient. A bonded or unbonded
 * device sets client.bondSucceeded and then releases client.bondSemaphore, so a thread waiting on
 * that semaphore wakes with the outcome already stored.
 */
package com.pelvobex.SYDReader;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class BluetoothBondReceiver extends BroadcastReceiver
{

    final BluetoothClient client;

    BluetoothBondReceiver(BluetoothClient client)
    {
        this.client = client;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("android.bluetooth.device.action.BOND_STATE_CHANGED"))
            switch (((BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE")).getBondState())
            {
            // While bonding is in progress the state is only logged, and the semaphore is not
            // released, so the waiter keeps blocking until a bonded or none state arrives.
            case BluetoothDevice.BOND_BONDING:
                Log.e("BluetoothClient", "\u6B63\u5728\u914D\u5BF9......");
                break;

            case BluetoothDevice.BOND_BONDED:
                Log.e("BluetoothClient", "\u5B8C\u6210\u914D\u5BF9");
                client.bondSucceeded = true;
                // The flag is written before the release so that a thread acquiring the semaphore
                // reads the final outcome and not a stale value.
                client.bondSemaphore.release();
                break;

            case BluetoothDevice.BOND_NONE:
                Log.e("BluetoothClient", "\u53D6\u6D88\u914D\u5BF9");
                client.bondSucceeded = false;
                client.bondSemaphore.release();
                break;
            }
    }
}
