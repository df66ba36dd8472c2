/*
 * Stand-in for AMap search's com.amap.api.services.geocoder.GeocodeSearch, which needs AMap's
 * servers: it takes the served class's place (stubs/java comes before the jar) and reverse-geocodes
 * with Android's Geocoder. rCode 0 is success, as the callers read it; a geocoder failure is 27
 * (network). The result classes are the served jar's.
 */
package com.amap.api.services.geocoder;

import java.io.IOException;
import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

public final class GeocodeSearch {
	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Context context;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public RegeocodeAddress getFromLocation(RegeocodeQuery query) throws AMapException {
		try {
			return lookup(query.getPoint());
		} catch (IOException e) {
			throw new AMapException(AMapException.AMAP_CLIENT_IO_EXCEPTION);
		}
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				RegeocodeAddress address = null;
				int rCode = 0;
				try {
					address = lookup(query.getPoint());
				} catch (IOException e) {
					rCode = 27;
				}
				final RegeocodeResult result = new RegeocodeResult(query, address);
				final int code = rCode;
				handler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onRegeocodeSearched(result, code);
						}
					}
				});
			}
		}).start();
	}

	private RegeocodeAddress lookup(LatLonPoint point) throws IOException {
		List<Address> addresses = new Geocoder(context).getFromLocation(point.getLatitude(), point.getLongitude(), 1);
		// a point the geocoder cannot name gets an address whose fields are empty, as the service answers
		Address a = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
		RegeocodeAddress address = new RegeocodeAddress();
		address.setProvince(a == null ? "" : a.getAdminArea());
		address.setCity(a == null ? "" : a.getLocality());
		address.setDistrict(a == null ? "" : a.getSubLocality());
		address.setFormatAddress(a == null ? "" : a.getAddressLine(0));
		return address;
	}
}
