/*
 * Stand-in for the old AMap location SDK's com.amap.api.location.AMapLocationListener (no served
 * version has this API): a LocationListener that also receives AMapLocation fixes.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
