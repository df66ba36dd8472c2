/*
 * Tests the location classes under Robolectric, with GeocoderShadow answering address lookups.
 * setUp builds an activity, takes the shadow LocationManager used to inject fixes, and sets the
 * address the shadow returns. The MobilePosition tests call position(), feed fixes for the best
 * provider, drain the main looper, and then parse the single LocationInfo result's toString with
 * DataMap. The AMapMobilePosition tests use Recorder to log success and failure, and advance the
 * looper clock to drive its timeouts.
 */
package com.sylaza.mobile.common.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valvalio.common.data.impl.DataMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class PositionTest {
	private Activity activity;
	private ShadowLocationManager locations;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// The address lives in a static field of the shadow, so it is reset before every test. One
		// test sets it to null to make geocoding fail.
		GeocoderShadow.address = GeocoderShadow.address("四川省", "成都市", "武侯区", "四川省成都市武侯区天府大道1号");
	}

	private static Location fix(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// A fixed timestamp makes every fix identical except for provider and coordinates.
		location.setTime(1700000000000L);
		return location;
	}

	@Test
	public void mobilePositionGeocodesOneFixFromTheBestProvider() throws Exception {
		final List<LocationInfo> results = new ArrayList<LocationInfo>();
		MobilePosition position = new MobilePosition(activity) {
			protected void position(LocationInfo info) {
				results.add(info);
			}
		};
		position.position();
		String provider = MobilePosition.getBestProvider(activity);
		locations.simulateLocation(fix(provider, 30.5728, 104.0668));
		// A second fix arrives, yet exactly one result is expected, so position() must act on a
		// single fix.
		locations.simulateLocation(fix(provider, 31.0, 105.0));
		// Runs the work queued on the main looper so that callbacks posted there are delivered
		// before the assertions.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, results.size());
		DataMap data = new DataMap(results.get(0).toString());
		assertEquals("成都市", data.getString("Locality"));
		assertEquals("四川省", data.getString("AdminArea"));
		assertEquals(30.5728, data.getDouble("Latitude"), 1e-9);
		// the geocoder is asked at the fix itself, not at whole degrees
		assertEquals(30.5728, GeocoderShadow.lastLatitude, 1e-9);
		assertEquals(104.0668, GeocoderShadow.lastLongitude, 1e-9);
	}

	@Test
	public void mobilePositionGivesTheFixWithoutAddressWhenGeocodingFails() throws Exception {
		GeocoderShadow.address = null;
		final List<LocationInfo> results = new ArrayList<LocationInfo>();
		MobilePosition position = new MobilePosition(activity) {
			protected void position(LocationInfo info) {
				results.add(info);
			}
		};
		position.position();
		locations.simulateLocation(fix(MobilePosition.getBestProvider(activity), 30.5728, 104.0668));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, results.size());
		DataMap data = new DataMap(results.get(0).toString());
		assertEquals(30.5728, data.getDouble("Latitude"), 1e-9);
		assertEquals(104.0668, data.getDouble("Longitude"), 1e-9);
		// A failed lookup still yields the coordinates, with Locality left empty.
		assertEquals("", data.getString("Locality"));
	}

	private static class Recorder extends AMapMobilePosition {
		/**
		 * Success is recorded as the info's toString and failure with a "failed:" prefix, so one
		 * list shows both the count and the kind of each event.
		 */
		final List<String> events = new ArrayList<String>();

		Recorder(Activity context) {
			super(context);
		}

		protected void locationSuccess(AMapLocationInfo info) {
			events.add(info.toString());
		}

		protected void locationFailed(String msg) {
			events.add("failed:" + msg);
		}
	}

	@Test
	public void aMapFixIsReportedWithItsAdministrativeArea() throws Exception {
		// GPS is disabled so that the fix injected for the network provider is the one used.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Recorder recorder = new Recorder(activity);
		recorder.location();
		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30.5728, 104.0668));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, recorder.events.size());
		DataMap data = new DataMap(recorder.events.get(0));
		assertEquals("四川省", data.getString("Province"));
		assertEquals("武侯区", data.getString("District"));
		assertEquals("四川省成都市武侯区天府大道1号", data.getString("LocationDesc"));
		assertNotNull(data.getString("Time"));
		// the request ended with the fix: the timeout finds nothing to stop
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(1, recorder.events.size());
	}

	@Test
	public void aTimedOutGpsTryIsRetriedOnceAsLbsThenFails() throws Exception {
		Recorder recorder = new Recorder(activity);
		// with gps enabled it is the best provider, so AMap is asked for gps first
		assertEquals("gps", MobilePosition.getBestProvider(activity));
		recorder.location();
		// With GPS enabled and no fix, the first 12 seconds end in the retry toast and no event.
		// The next 12 seconds end in exactly one failure carrying the timeout message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertEquals("切换模式再次尝试定位", ShadowToast.getTextOfLatestToast());
		assertEquals(0, recorder.events.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertEquals(1, recorder.events.size());
		assertEquals("failed:12秒内还没有定位成功,停止定位", recorder.events.get(0));
	}
}
