/*
 * Gets one position from the platform LocationManager and passes it, with a geocoded address, to
 * the overridable position(LocationInfo) hook, which by default prints it. position() asks
 * getBestProvider for a provider and uses its last known fix at once if one exists; otherwise it
 * registers the listener, whose first update goes through callback. callback builds the
 * LocationInfo and then unregisters the listener. The static getBestProvider also chooses the mode
 * for AMapMobilePosition.
 */
package com.sylaza.mobile.common.map;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;

/**
 * 定位组件
 */
public class MobilePosition {
	
	private LocationManager locationManager;
	private Activity context;
	private long minTime = 5 * 1000;
	private float minDistance = 10;
	
	public MobilePosition(Activity context) {
		this.context = context;
	}
	
	protected void position(LocationInfo locationInfo) {
		System.out.println("locationInfo : " + locationInfo);
	}
	
	public void position() throws Exception {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		String currentProvider = getBestProvider(context);
		
		// A null result means no fix is cached for this provider, so updates are requested instead
		// of calling back now.
		Location location = locationManager.getLastKnownLocation(currentProvider);
		if(location == null) {
			locationManager.requestLocationUpdates(currentProvider, minTime, minDistance, locationListener);
		} else {
			callback(location);
		}
	}

	/**
	 * A geocoder failure still calls position, with the fix and no address.
	 */
	private void callback(Location location) {
		Geocoder geoCoder = new Geocoder(context);
		
		try {
			position(new LocationInfo(location, geoCoder));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Removing the listener after the first delivered fix stops further updates, so the hook
		// runs once per request.
		locationManager.removeUpdates(locationListener);
	}
	
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			callback(location);
		}
	};
	
	/**
	 * 获取当前适宜配置
	 */
	public static String getBestProvider(Activity context) throws Exception {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Asks for coarse accuracy, no cost, speed data and a high power level; with enabled true
		// only enabled providers count, and a null result makes AMapMobilePosition choose lbs.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		/* 不允许花费 */
		criteria.setCostAllowed(false);
		/* 无海拔要求 */
		criteria.setAltitudeRequired(false);
		/* 不要求方向角度 */
		criteria.setBearingRequired(false);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		/* 只是获得启用的 */
		boolean enabled = true;
		/* 需要速度 */
		criteria.setSpeedRequired(true);
		/* 返回供应名称 */
		return locationManager.getBestProvider(criteria, enabled);
	}
}
