/*
 * Drives BluetoothClient through Robolectric's Bluetooth shadows in three tests: discovery events
 * sent as broadcasts, pairing an unbonded device on a background thread, and receiving one RFCOMM
 * frame. Before each test, setUp grants the connect and scan permissions and enables the default
 * adapter the client works through. Broadcasts reach their receivers only when the main looper is
 * idled, so the tests idle it before checking what the listener saw.
 */
package com.pelvobex.SYDReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.pelvobex.testing.RealTimeClock;
import com.pelvobex.testing.SydReaderDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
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
        // Two devices are reported: this one has a name, the next one does not. Only the named
        // address is expected in found, so unnamed devices are not passed on.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, named));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:66")));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("00:11:22:33:44:55"), found);
        // DISCOVERY_FINISHED is broadcast once, so the counter must be exactly 1.
        assertEquals(1, finished.get());
        client.cancelDiscovery();
        // cancelDiscovery must also unregister the receiver that startDiscovery registered,
        // leaving the application with none.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void setDevicePairsAnUnbondedReader() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        BluetoothClient client = new BluetoothClient();
        int[] result = {99};
        // setDevice waits for the bond to complete, so it runs on its own thread and stores its
        // return in the one-element array. If the thread never returns, the array keeps 99 and the
        // later assert fails.
        Thread pairing = new Thread(() -> result[0] = client.setDevice(app, "00:11:22:33:44:77"));
        pairing.start();
        // Polls up to 1000 times, 10 ms apart (about ten seconds), until setDevice has registered
        // its bond-state receiver. A broadcast sent before that would reach no receiver.
        for (int i = 0; i < 1000 && shadowOf(app).getRegisteredReceivers().isEmpty(); i++) Thread.sleep(10);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most five seconds; a setDevice still blocked leaves result at 99.
        pairing.join(5000);
        assertEquals(0, result[0]);
        assertTrue(client.isDeviceExist());
        assertEquals("00:11:22:33:44:77", client.getDeviceMac());
    }

    @Test
    @Config(shadows = RealTimeClock.class)
    public void frameWhoseLengthLowByteIs4IsReceived() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:88");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The test creates the socket with the standard serial-port profile UUID and relies on the
        // client opening this same shadow socket, so bytes written to its feeder reach the client.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        BluetoothClient client = new BluetoothClient();
        // The device is already bonded, so setDevice returns 0 without waiting for a pairing
        // broadcast.
        assertEquals(0, client.setDevice(app, "00:11:22:33:44:88"));
        assertTrue(client.connectDevice());
        // 255 data bytes make the length 260 = 0x0104, so the byte after the 0x04 header is 0x04 too
        byte[] frame = SydReaderDevice.frame(0x0D, 0x04, new byte[255]);
        shadowOf(socket).getInputStreamFeeder().write(frame);
        byte[] rx = new byte[1024];
        // recvRfid waits up to 3000 ms and returns the frame length minus 8 for this frame.
        assertEquals(frame.length - 8, client.recvRfid(rx, 3000));
        // rx keeps the length low byte first: rx[1] is 4 and rx[2] is 1.
        assertEquals(4, rx[1]);
        assertEquals(1, rx[2]);
        client.closeDevice();
    }
}
