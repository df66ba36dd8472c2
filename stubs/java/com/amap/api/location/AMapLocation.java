/*
 * Stand-in for the old AMap location SDK's com.amap.api.location.AMapLocation: a Location with the
 * administrative area it lies in.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	String province, city, district, adCode;

	public AMapLocation(Location location) {
		super(location);
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAdCode() {
		return adCode;
	}
}
