package com.pelvobex.SYDReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClientTest {
    Application app;
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void discoveryReportsNamedDevices() {
        List<String> found = new ArrayList<>();
        AtomicInteger finished = new AtomicInteger();
        BluetoothClient client = new BluetoothClient();
        client.startDiscovery(app, new BluetoothListener() {
            public void onBluetoothDeviceFound(BluetoothDevice device) {
                found.add(device.getAddress());
            }

            public void onBluetoothDiscoveryFinished() {
                finished.incrementAndGet();
            }

            public void OnBlueConnectOkListener() {
            }
        });
        assertTrue(adapter.isDiscovering());
        BluetoothDevice named = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(named).setName("SYD-BT200");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, named));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:66")));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("00:11:22:33:44:55"), found);
        assertEquals(1, finished.get());
        client.cancelDiscovery();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void setDevicePairsAnUnbondedReader() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        BluetoothClient client = new BluetoothClient();
        int[] result = {99};
        Thread pairing = new Thread(() -> result[0] = client.setDevice(app, "00:11:22:33:44:77"));
        pairing.start();
        for (int i = 0; i < 1000 && shadowOf(app).getRegisteredReceivers().isEmpty(); i++) Thread.sleep(10);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        pairing.join(5000);
        assertEquals(0, result[0]);
        assertTrue(client.isDeviceExist());
        assertEquals("00:11:22:33:44:77", client.getDeviceMac());
    }
}
