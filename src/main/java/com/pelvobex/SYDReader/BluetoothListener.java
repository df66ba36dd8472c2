/*
 * Callbacks for found devices, the end of a scan and a successful connection.
 */
package com.pelvobex.SYDReader;

import android.bluetooth.BluetoothDevice;

public interface BluetoothListener {

    void onBluetoothDeviceFound(BluetoothDevice device);

    void onBluetoothDiscoveryFinished();
    //蓝牙连接成功
    public void OnBlueConnectOkListener();

}
