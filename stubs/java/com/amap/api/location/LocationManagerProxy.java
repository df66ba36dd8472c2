/*
 * Stand-in for the old AMap location SDK's com.amap.api.location.LocationManagerProxy, over
 * Android's LocationManager: "lbs" is the network provider, other names are passed on. Each fix is
 * reverse-geocoded with Android's Geocoder to fill province, city, district, adCode and the "desc"
 * extra.
 */
package com.amap.api.location;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationManagerProxy {
	private final Context context;
	private final LocationManager locationManager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		LocationListener bridge = new LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(toAMapLocation(location));
			}

			public void onStatusChanged(String p, int status, Bundle extras) {
				listener.onStatusChanged(p, status, extras);
			}

			public void onProviderEnabled(String p) {
				listener.onProviderEnabled(p);
			}

			public void onProviderDisabled(String p) {
				listener.onProviderDisabled(p);
			}
		};
		listeners.put(listener, bridge);
		// The "lbs" provider name is mapped to Android's network provider, so fixes come from the
		// platform's network location rather than AMap's own positioning.
		String androidProvider = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		locationManager.requestLocationUpdates(androidProvider, minTime, minDistance, bridge, Looper.getMainLooper());
	}

	private AMapLocation toAMapLocation(Location location) {
		AMapLocation aMapLocation = new AMapLocation(location);
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				aMapLocation.province = address.getAdminArea();
				aMapLocation.city = address.getLocality();
				aMapLocation.district = address.getSubLocality();
				// In this stub, adCode holds the geocoder's postal code, unlike AMap, where it is
				// the administrative-division code.
				aMapLocation.adCode = address.getPostalCode();
				Bundle extras = new Bundle();
				extras.putString("desc", address.getAddressLine(0));
				aMapLocation.setExtras(extras);
			}
		} catch (Exception e) {
			// 逆地理编码失败时只返回坐标
		}
		return aMapLocation;
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener bridge = listeners.remove(listener);
		if (bridge != null) {
			locationManager.removeUpdates(bridge);
		}
	}

	public void destory() {
		for (LocationListener bridge : listeners.values()) {
			locationManager.removeUpdates(bridge);
		}
		listeners.clear();
	}
}
