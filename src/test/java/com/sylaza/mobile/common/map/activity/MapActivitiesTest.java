/*
 * Tests the two AMap screens with GeocoderShadow answering every Geocoder lookup. MarkMapActivity
 * draws markers from the "MARK_DATA" JSON and geocodes an untitled marker when it is tapped. It
 * titles the marker province plus city, uses the rest of the address line as the snippet and, with
 * "MARK_IS_SELECT", returns the marker through the info window's confirm button.
 * SelectLocationActivity geocodes the map centre when its centre image is tapped, asks for
 * confirmation, and returns address and coordinates as DataMap JSON under "CALLBACK_RESULT". The
 * lookup's answer is posted back to the main thread, so each test polls the main looper before
 * checking.
 */
package com.sylaza.mobile.common.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.sylaza.mobile.R;
import com.sylaza.mobile.common.map.GeocoderShadow;
import com.valvalio.common.data.impl.DataMap;

/**
 * Installing GeocoderShadow makes every Geocoder the screens create answer from its static fields,
 * which setUp and the tests set before the activity starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class MapActivitiesTest {

	@Before
	public void setUp() {
		// AMap's tile and auth servers can't be reached here
		MapsInitializer.setNetworkEnable(false);
		// Default answer: an address line that begins with province and city, so the screen can
		// cut that prefix off for the snippet.
		GeocoderShadow.address = GeocoderShadow.address("四川省", "成都市", "武侯区", "四川省成都市武侯区天府大道1号");
		GeocoderShadow.unnamed = false;
	}

	private static AMap mapOf(Activity activity) {
		// The MapView is the first child of the content view, and its AMap gives the test the
		// markers and camera.
		return ((MapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getMap();
	}

	/** Runs the main looper until the geocoder's answer has been posted back. */
	private static void awaitMainLooper() throws InterruptedException {
		// 100 rounds of idle plus a 20 ms sleep give the lookup about 2 seconds to post back; the
		// loop always runs every round rather than stopping early.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void touch(View view, int action) {
		// Down and up are sent as separate calls so the view sees a whole press at (1,1) inside
		// its bounds.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	@Test
	public void markMapGeocodesATappedMarkerAndReturnsItWhenSelected() throws Exception {
		Intent intent = new Intent().putExtra("MARK_IS_SELECT", true).putExtra("MARK_DATA",
				"[{\"Latitude\":30.5728,\"Longitude\":104.0668,\"Icon\":0},"
						+ "{\"Latitude\":31.0,\"Longitude\":105.0,\"Icon\":0,\"Title\":\"网点\",\"Snippet\":\"已知地址\"}]");
		ActivityController<MarkMapActivity> controller = Robolectric.buildActivity(MarkMapActivity.class, intent).setup();
		MarkMapActivity activity = controller.get();
		List<Marker> markers = mapOf(activity).getMapScreenMarkers();
		assertEquals(2, markers.size());
		// The test does not rely on the marker order; the untitled marker is picked by its null
		// title.
		Marker untitled = markers.get(0).getTitle() == null ? markers.get(0) : markers.get(1);

		// The activity's listener field is called directly instead of tapping on the map.
		activity.markerClickListener.onMarkerClick(untitled);
		awaitMainLooper();
		// title is province + city, snippet the rest of the formatted address
		assertEquals("四川省成都市", untitled.getTitle());
		assertEquals("武侯区天府大道1号", untitled.getSnippet());
		// The info window is shown once the lookup result has been applied to the marker.
		assertTrue(untitled.isInfoWindowShown());

		View window = activity.infoWindowAdapter.getInfoWindow(untitled);
		assertEquals("武侯区天府大道1号", ((TextView) window.findViewById(R.id.map_snippet)).getText().toString());
		View confirm = window.findViewById(R.id.mapComfirmBtn);
		// A down then up on the confirm button selects the marker, finishing with result 1, its
		// geocoded title and its latitude.
		touch(confirm, MotionEvent.ACTION_DOWN);
		touch(confirm, MotionEvent.ACTION_UP);
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("四川省成都市", result.getStringExtra("Title"));
		assertEquals(30.5728, result.getDoubleExtra("Latitude", 0), 1e-6);
	}

	@Test
	public void markMapKeepsAFormattedAddressThatDoesNotStartWithProvinceAndCity() throws Exception {
		// Here the line begins with the district, not province and city, so nothing is cut: the
		// snippet is the whole line, while the title is still "四川省成都市".
		GeocoderShadow.address = GeocoderShadow.address("四川省", "成都市", "武侯区", "武侯区天府大道1号");
		Intent intent = new Intent().putExtra("MARK_DATA", "[{\"Latitude\":30.5,\"Longitude\":104.0,\"Icon\":0}]");
		MarkMapActivity activity = Robolectric.buildActivity(MarkMapActivity.class, intent).setup().get();
		Marker marker = mapOf(activity).getMapScreenMarkers().get(0);
		activity.markerClickListener.onMarkerClick(marker);
		awaitMainLooper();
		assertEquals("四川省成都市", marker.getTitle());
		assertEquals("武侯区天府大道1号", marker.getSnippet());
	}

	@Test
	public void markMapShowsTheNetworkErrorWhenGeocodingFails() throws Exception {
		// With no address the shadow throws IOException, and the screen turns that into the
		// error_network toast.
		GeocoderShadow.address = null;
		Intent intent = new Intent().putExtra("MARK_DATA", "[{\"Latitude\":30.5,\"Longitude\":104.0,\"Icon\":0}]");
		MarkMapActivity activity = Robolectric.buildActivity(MarkMapActivity.class, intent).setup().get();
		Marker marker = mapOf(activity).getMapScreenMarkers().get(0);
		activity.markerClickListener.onMarkerClick(marker);
		awaitMainLooper();
		assertEquals(activity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void markMapGivesAPointWithoutNameAnEmptyTitle() throws Exception {
		// unnamed makes the lookup return an empty list, and the marker then gets "" as its title
		// rather than null.
		GeocoderShadow.unnamed = true;
		Intent intent = new Intent().putExtra("MARK_DATA", "[{\"Latitude\":30.5,\"Longitude\":104.0,\"Icon\":0}]");
		MarkMapActivity activity = Robolectric.buildActivity(MarkMapActivity.class, intent).setup().get();
		Marker marker = mapOf(activity).getMapScreenMarkers().get(0);
		activity.markerClickListener.onMarkerClick(marker);
		awaitMainLooper();
		assertEquals("", marker.getTitle());
	}

	@Test
	public void selectLocationConfirmsTheAddressAtTheMapCentre() throws Exception {
		Intent intent = new Intent().putExtra("IS_LOCATION", false);
		SelectLocationActivity activity = Robolectric.buildActivity(SelectLocationActivity.class, intent).setup().get();
		AMap map = mapOf(activity);
		// The test sets the camera itself, so the centre sent to the geocoder is 30.5728,
		// 104.0668.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.5728, 104.0668), 16));
		ViewGroup mapView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ImageView centre = null;
		// The centre control is an ImageView child of the MapView; if there were several, the loop
		// would keep the last.
		for (int i = 0; i < mapView.getChildCount(); i++) {
			if (mapView.getChildAt(i) instanceof ImageView) {
				centre = (ImageView) mapView.getChildAt(i);
			}
		}
		centre.performClick();
		awaitMainLooper();

		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirm dialog shows the full address line, including province and city.
		assertEquals("四川省成都市武侯区天府大道1号", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(activity).getResultCode());
		DataMap data = new DataMap(shadowOf(activity).getResultIntent().getStringExtra("CALLBACK_RESULT"));
		assertEquals("四川省成都市武侯区天府大道1号", data.getString("LocationDesc"));
		// The returned coordinates are compared to the camera target within 1e-4.
		assertEquals(30.5728, data.getDouble("Latitude"), 1e-4);
		assertEquals(104.0668, data.getDouble("Longitude"), 1e-4);
	}
}
