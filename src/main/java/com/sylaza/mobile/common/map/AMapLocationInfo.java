/*
 * Wraps one AMap location fix and renders it as a DataMap string of region names, formatted time,
 * optional extras and coordinates.
 */
package com.sylaza.mobile.common.map;

import android.os.Bundle;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.amap.api.location.AMapLocation;
import com.sylaza.mobile.common.map.util.AMapUtil;

public class AMapLocationInfo {
	
	private AMapLocation location;
	private String toString;
	
	public AMapLocationInfo(AMapLocation location) {
		this.location = location;
	}
	
	@Override
	public String toString() {
		// The text is built on the first call and cached in the field, so later calls return the
		// same string even if the wrapped location changes.
		if(toString == null) {
			IData data = new DataMap();
			data.put("Province", location.getProvince());
			data.put("City", location.getCity());
			data.put("District", location.getDistrict());
			data.put("AdCode", location.getAdCode());
			data.put("Time", AMapUtil.convertToTime(location.getTime()));
			
			Bundle locBundle = location.getExtras();
			// With no extras Bundle, the CityCode and LocationDesc keys are left out rather than
			// written empty.
			if(locBundle != null) {
				data.put("CityCode", locBundle.getString("citycode"));
				data.put("LocationDesc", locBundle.getString("desc"));
			}
			
			data.put("Longitude", location.getLongitude());
			data.put("Latitude", location.getLatitude());
			data.put("Accuracy", location.getAccuracy());
			data.put("Provider", location.getProvider());
			data.put("Altitude", location.getAltitude());
			
			toString = data.toString();
		}
		return toString;
	}
}
