/*
 * Pairs a platform Location with the first non-null Address the Geocoder returns for its
 * coordinates, looked up once in the constructor, and renders both as a cached DataMap string.
 */
package com.sylaza.mobile.common.map;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;

import java.io.IOException;
import java.util.List;

public class LocationInfo {
	
	private Address address;
	private Location location;
	private String toString;
	private int maxResults = 3;
	
	public LocationInfo(Location location, Geocoder geoCoder) throws IOException {
		this.location = location;
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		// A geocoder failure (IOException) leaves the fix without an address; up to maxResults (3)
		// candidates are checked.
		List<Address> addressList = null;
		try {
			addressList = geoCoder.getFromLocation(latitude,
					longitude, maxResults);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(addressList != null) {
			// Only the first non-null entry is kept; an empty or all-null list leaves address
			// null.
			for (Address address : addressList) {
				if(address != null) {
					this.address = address;
					break;
				}
			}
		}
	}
	
	/**
	 * Requires that the constructor resolved an address; address is null when the lookup found
	 * none.
	 */
	public String getCity() {
		return address.getLocality();
	}

	@Override
	public String toString() {
		if(toString == null) {
			IData data = new DataMap();
			data.put("Longitude", location.getLongitude());
			data.put("Latitude", location.getLatitude());
			// Time is the raw value from getTime, unlike AMapLocationInfo, which formats it.
			data.put("Time", location.getTime());
			data.put("Accuracy", location.getAccuracy());
			data.put("Altitude", location.getAltitude());
			data.put("Provider", location.getProvider());
			
			// Both branches write the same four address keys, empty strings when there is no
			// address, so the output keeps one key set.
			if(address == null) {
				data.put("CountryName", "");
				data.put("AdminArea", "");
				data.put("Locality", "");
				data.put("FeatureName", "");
			} else {
				data.put("CountryName", address.getCountryName());
				data.put("AdminArea", address.getAdminArea());
				data.put("Locality", address.getLocality());
				data.put("FeatureName", address.getFeatureName());
			}
			
			toString = data.toString();
		}
		return toString;
	}
}
