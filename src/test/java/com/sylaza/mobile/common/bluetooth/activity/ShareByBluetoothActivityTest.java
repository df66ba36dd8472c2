/*
 * Exercises the Bluetooth share screen end to end on Robolectric's adapter. On start the screen
 * switches the adapter on, begins discovery under a progress dialog and sets result 991.
 * ACTION_FOUND broadcasts fill the device list, with a repeated device listed once, and
 * DISCOVERY_FINISHED closes the dialog. Picking a device and confirming inserts a share of the
 * app's own APK, read from ApplicationInfo.sourceDir, into the Bluetooth OPP provider and sets
 * 981. A missing APK gives 982. Destroying the screen leaves the adapter off again, and without
 * Bluetooth support the screen toasts and closes.
 */
package com.sylaza.mobile.common.bluetooth.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.bluetooth.opp.BluetoothOppProvider;
import com.sylaza.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareByBluetoothActivityTest {

	/**
	 * Broadcast receivers run on the main looper, so idling it makes the activity handle the
	 * intent before the caller's next assertion.
	 */
	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchesListsDevicesAndSendsTheApkToTheChosenOne() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Starting disabled lets the test see that the screen itself turns the adapter on, and
		// later that destroy turns it back off.
		shadowOf(adapter).setEnabled(false);
		// The provider is registered under its own authority so the screen's share has somewhere
		// to go; the test reads the recorded rows from its shares list.
		BluetoothOppProvider opp = Robolectric.setupContentProvider(BluetoothOppProvider.class, BluetoothOppProvider.AUTHORITY);
		File apk = File.createTempFile("wosale", ".apk");
		// The screen sends whatever file sourceDir names, so it points at a real temp file; the
		// share URI checked later ends with this file's name.
		RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getAbsolutePath();

		ActivityController<ShareByBluetoothActivity> controller = Robolectric.buildActivity(ShareByBluetoothActivity.class).setup();
		ShareByBluetoothActivity activity = controller.get();
		assertTrue(adapter.isEnabled());
		assertTrue(adapter.isDiscovering());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// 991 is already set while discovery is running, before any device is chosen.
		assertEquals(991, shadowOf(activity).getResultCode());

		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("POS-1");
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		broadcast(found);
		// The same device is announced twice, yet the list below must hold one row, so duplicates
		// are not added.
		broadcast(found);
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ListView list = (ListView) activity.findViewById(R.id.deviceListView);
		assertEquals(1, list.getAdapter().getCount());
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.deviceNameTV);
		assertEquals("POS-1", name.getText().toString());

		// Clicking row 0 opens a confirm dialog; its positive button starts the send, which
		// completes only after the looper is idled.
		list.performItemClick(null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After a successful send: result 981 and exactly one share addressed to the chosen
		// device's MAC.
		assertEquals(981, shadowOf(activity).getResultCode());
		assertEquals(1, opp.shares.size());
		assertEquals("00:11:22:33:44:55", opp.shares.get(0).getAsString("destination"));
		assertTrue(opp.shares.get(0).getAsString("uri").endsWith(apk.getName()));

		// Running the lifecycle to destroy is what switches the adapter back off.
		controller.pause().stop().destroy();
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void missingApkAnswers982() {
		// A path with no file behind it makes the send answer 982 instead of 981.
		RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = "/no/such/wosale.apk";
		// With "autosearch" false no discovery starts on open; the device is announced once before
		// and once after the search button, and row 0 is clicked only after that.
		ShareByBluetoothActivity activity = Robolectric.buildActivity(ShareByBluetoothActivity.class,
				new Intent().putExtra("autosearch", false)).setup().get();
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")));
		activity.findViewById(R.id.search).performClick();
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")));
		ListView list = (ListView) activity.findViewById(R.id.deviceListView);
		list.performItemClick(null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(982, shadowOf(activity).getResultCode());
	}

	@Test
	public void withoutBluetoothTheScreenTellsAndCloses() {
		// With Bluetooth reported unsupported the screen has no adapter to use, shows the
		// init-error toast and finishes during setup.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ShareByBluetoothActivity activity = Robolectric.buildActivity(ShareByBluetoothActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals("蓝牙初始化出错!", ShadowToast.getTextOfLatestToast());
	}
}
