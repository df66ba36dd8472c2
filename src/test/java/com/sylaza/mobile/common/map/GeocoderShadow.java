package com.sylaza.mobile.common.map;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import android.location.Address;
import android.location.Geocoder;

/**
 * Test-side stand-in for the platform geocoder service, which Robolectric answers per instance
 * only: every Geocoder the code creates answers with the address set here, and records the point
 * asked for; with none set it fails like a geocoder without network; unnamed: it finds no address.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
	/**
	 * These are static because the code under test builds its own Geocoder instances. reset()
	 * clears address only, so tests that need unnamed set it themselves.
	 */
	public static Address address;
	public static boolean unnamed;
	public static double lastLatitude, lastLongitude;

	public static Address address(String province, String city, String district, String line) {
		Address a = new Address(Locale.CHINA);
		a.setAdminArea(province);
		a.setLocality(city);
		a.setSubLocality(district);
		a.setCountryName("中国");
		// The feature name is the district, so a point's name reads as its district.
		a.setFeatureName(district);
		a.setAddressLine(0, line);
		return a;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		lastLatitude = latitude;
		lastLongitude = longitude;
		if (address == null) {
			throw new IOException("no network");
		}
		List<Address> list = new ArrayList<Address>();
		// This returns an empty list rather than throwing: the geocoder is reachable but knows no
		// address there.
		if (!unnamed) {
			list.add(address);
		}
		return list;
	}

	@Resetter
	public static void reset() {
		address = null;
	}
}
