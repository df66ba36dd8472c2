package com.brilavex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.brisara.bluetooth.ReaderDeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ToBmp.ShadowWlt;

@RunWith(NativeLoadSkippingRunner.class)
@Config(shadows = ShadowWlt.class)
public class BtReaderClientTest {
	private static final String MAC = "00:11:22:33:44:66";
	private ReaderDeviceStandIn device;
	private BtReaderClient client;

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		device = new ReaderDeviceStandIn(MAC);
		device.start();
		client = new BtReaderClient(Robolectric.buildActivity(Activity.class).setup().get());
		client.connectBt(MAC);
	}

	@After
	public void tearDown() {
		client.disconnect();
		device.close();
	}

	@Test
	public void shakeHand() {
		assertTrue(client.bShellOk);
		device.answerUnicom(0, 1, new byte[] {0, 5});
		assertEquals(5, client.id2ShakeHand());
	}
}
