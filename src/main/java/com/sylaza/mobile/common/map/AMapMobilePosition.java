/*
 * Runs one AMap location request with a timeout and reports through two abstract callbacks a
 * subclass implements. location picks gps when the platform's best provider is gps and lbs
 * otherwise, registers the shared listener, then posts a check after delayTime. The first fix
 * calls locationSuccess and then stopLocation, which nulls the manager so the pending check finds
 * nothing to stop and does nothing. If the check does stop a live request, lbs fails at once,
 * while gps shows a hint and retries once with lbs under a second check of the same length.
 */
package com.sylaza.mobile.common.map;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.sylaza.mobile.ui.helper.HintHelper;

/**
 * 高德地图定位组件
 */
public abstract class AMapMobilePosition {
	
	private LocationManagerProxy aMapLocManager;
	private Activity context;
	private long minTime = 20 * 1000;
	private float minDistance = 50;
	private long delayTime = 12000;
	/**
	 * Created on the constructing thread's looper, so the timeout checks run on that thread.
	 */
	private Handler handler = new Handler();

	public AMapMobilePosition(Activity context) {
		this.context = context;
	}

	/**
	 * 定位成功时回调方法
	 */
	protected abstract void locationSuccess(AMapLocationInfo locationInfo);

	protected abstract void locationFailed(String failedMsg);

	private AMapLocationListener aMapLocListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onLocationChanged(AMapLocation location) {
			// Stays null when the SDK passes a null location, so locationSuccess must accept null.
			AMapLocationInfo locationInfo = null;
			if (location != null) {
				locationInfo = new AMapLocationInfo(location);
			}
			locationSuccess(locationInfo);

			stopLocation();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

	public void location() throws Exception {
		final String currentProvider = MobilePosition.getBestProvider(context);
		final String targetProvider;
		if("gps".equals(currentProvider)) {
			targetProvider = "gps";
		} else {
			targetProvider = "lbs";
		}
		aMapLocManager = LocationManagerProxy.getInstance(context);
		aMapLocManager.requestLocationUpdates(targetProvider, minTime, minDistance, aMapLocListener);
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(stopLocation()) {
					if(targetProvider == "lbs") {
						locationFailed("12秒内还没有定位成功,停止定位");
					} else {
						HintHelper.tip(context, "切换模式再次尝试定位");
						aMapLocManager = LocationManagerProxy.getInstance(context);
						aMapLocManager.requestLocationUpdates("lbs", minTime, minDistance, aMapLocListener);
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if(stopLocation()) {
									locationFailed("12秒内还没有定位成功,停止定位");
								}
							}
						}, delayTime);
					}
				}
			}
		}, delayTime);
	}

	/**
	 * 移除地图请求位置监听。
	 */
	public boolean stopLocation() {
		// True only when a request was still active, which lets each timeout check tell an
		// unanswered request from one already answered or stopped.
		boolean bo = false;
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(aMapLocListener);
			aMapLocManager.destory();
			bo = true;
		}
		aMapLocManager = null;
		return bo;
	}
}
