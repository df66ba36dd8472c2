/*
 * Lets the user pan a map under a fixed centre icon and pick the point the icon marks. Tapping the
 * icon reverse-geocodes the camera target, and once the user confirms, the coordinates and address
 * go back to the caller. onCreate reads the intent extras and then runs setupMap, initView and
 * addListener in that order, because later steps use aMap and centerView made by earlier ones.
 * When location is on, the last saved fix is shown as soon as the map loads. The first live fix
 * then moves the camera, is saved to shared preferences, and stops further updates.
 */
package com.sylaza.mobile.common.map.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.sylaza.mobile.R;
import com.sylaza.mobile.common.map.util.AMapUtil;
import com.sylaza.mobile.common.map.util.MapConstant;
import com.sylaza.mobile.helper.SharedPrefHelper;
import com.sylaza.mobile.ui.comp.dialog.ConfirmDialog;
import com.sylaza.mobile.ui.helper.HintHelper;

/**
 * 地图选点，点击中心图标查询并确认地址
 * 
 */
public class SelectLocationActivity extends Activity {

	private MapView mapView;
	private AMap aMap;

	private ImageView centerView;
	private SharedPrefHelper sharedPrefHelper;
	private ProgressDialog progDialog = null;// 进度条
	// 设置最小的变化距离为50m，minTime为20000ms，也就是当位置发生变化达到20s或者距离达到50m时，便可以触发该定位接口。
	private long minTime = 20000;
	private float minDistance = 50;

	private boolean isLocation = true;// 是否需要定位功能
	private int initLongitude = -1;// 地图中心初始坐标（经度）
	private int initLatitude = -1;// 地图中心初始坐标（纬度）
	private int initScale = 16;// 初始缩放等级
	/**
	 * Handed to us by the map in activate; each fix is passed on to it so the map can draw the
	 * own-location icon.
	 */
	private LocationSource.OnLocationChangedListener locationChangedListener;
	private LocationManagerProxy mAMapLocationManager;
	private GeocodeSearch geocoderSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPrefHelper = new SharedPrefHelper(this);

		// The map view is subclassed only to watch raw touches: the centre icon switches to the
		// target image while a finger is down and back to the clickable image on release. The
		// event is still passed to super, so panning and zooming keep working. centerView is
		// assigned later in initView, so this relies on no touch arriving before onCreate
		// finishes.
		mapView = new MapView(this) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					centerView.setImageResource(R.drawable.map_target);
					break;
				case MotionEvent.ACTION_UP:
					centerView.setImageResource(R.drawable.map_click);
					break;
				}
				return super.dispatchTouchEvent(ev);
			}
		};
		setContentView(mapView);

		// Must come after setContentView and before getMap in setupMap, since the map object is
		// created here from the saved state.
		mapView.onCreate(savedInstanceState);// 此方法必须调用

		Intent intent = getIntent();
		// Defaults match the field initialisers, so a missing extra leaves location on, no initial
		// centre (-1) and zoom 16.
		if (intent != null) {
			isLocation = intent.getBooleanExtra("IS_LOCATION", true);
			initLongitude = intent.getIntExtra("INIT_LONGITUDE", -1);
			initLatitude = intent.getIntExtra("INIT_LATITUDE", -1);
			initScale = intent.getIntExtra("INIT_SCALE", 16);
		}

		setupMap();
		initView();
		addListener();
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setupMap() {
		// The own-location icon and location source are installed only when isLocation is true.
		// The location button and setMyLocationEnabled are turned on in both cases.
		aMap = mapView.getMap();

		// 是否需要定位功能
		if (isLocation) {
			MyLocationStyle myLocationStyle = new MyLocationStyle();// 初始化定位蓝点样式类
			// 将定位的小蓝点替换成自定义图标
			myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromView(AMapUtil.createMarkImageView(this,
					R.drawable.map_self)));// 设置小蓝点的图标
			aMap.setMyLocationStyle(myLocationStyle);// 设置定位蓝点的Style
			aMap.setLocationSource(locationSource);// 设置定位监听
		}

		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		uiSettings.setScaleControlsEnabled(true);// 设置地图默认的比例尺是否显示

		aMap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
	}

	private void initView() {
		progDialog = new ProgressDialog(this);
		// 画圆点
		View spot = new View(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				Paint p = new Paint();
				p.setColor(Color.BLACK);
				p.setStyle(Paint.Style.STROKE);
				RectF oval2 = new RectF(mapView.getWidth() / 2 - 4, mapView.getHeight() / 2 - 1,
						mapView.getWidth() / 2 + 4, mapView.getHeight() / 2 + 1);
				canvas.drawOval(oval2, p);
			}
		};
		mapView.addView(spot);

		// 中心图标
		centerView = AMapUtil.createMarkImageView(this, R.drawable.map_click);
		mapView.addView(centerView);
		// 点击图标事件
		centerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LatLng target = aMap.getCameraPosition().target;
				LatLonPoint latLonPoint = new LatLonPoint(target.latitude, target.longitude);
				queryAddress(latLonPoint);
			}
		});
	}

	private void addListener() {
		// 地图加载事件
		aMap.setOnMapLoadedListener(mapLoadedListener);

		// The geocoder listener is attached before any query can be made, since queryAddress is
		// only reached from the icon click after onCreate.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(geocodeSearchListener);
	}

	/**
	 * 地图加载监听事件
	 */
	AMap.OnMapLoadedListener mapLoadedListener = new AMap.OnMapLoadedListener() {
		@Override
		public void onMapLoaded() {
			// With location on, a stored earlier fix takes priority for the first view and the
			// live fix moves the camera again later. With location off, the initial centre is used
			// only when both coordinates differ from -1. Otherwise the map keeps its default view.
			if (isLocation) {
				LatLng historyLatLng = historyLocation();
				if (historyLatLng != null) {// 优先加载上次位置
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(historyLatLng, initScale));
				}

			} else if (initLongitude != -1 && initLatitude != -1) {
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(initLatitude, initLongitude), initScale));
			}
			// 重新设置居中图标位置
			FrameLayout.LayoutParams faLayoutParams = (FrameLayout.LayoutParams) centerView.getLayoutParams();
			faLayoutParams.leftMargin = mapView.getWidth() / 2 - centerView.getWidth() / 2;
			faLayoutParams.topMargin = mapView.getHeight() / 2 - centerView.getHeight();
			centerView.setLayoutParams(faLayoutParams);
		}
	};

	/**
	 * 定位监听事件
	 */
	LocationSource locationSource = new LocationSource() {
		@Override
		public void activate(OnLocationChangedListener listener) {
			locationChangedListener = listener;
			// Updates are requested only when no manager exists yet, every 20 s or 50 m per
			// minTime and minDistance.
			if (mAMapLocationManager == null) {
				mAMapLocationManager = LocationManagerProxy.getInstance(SelectLocationActivity.this);
				mAMapLocationManager.requestLocationUpdates("lbs", minTime, minDistance,
						mAMapLocationListener);
			}
		}

		@Override
		public void deactivate() {
		}
	};

	/**
	 * 定位结果监听
	 */
	AMapLocationListener mAMapLocationListener = new AMapLocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			// A null fix is ignored. Otherwise the camera jumps to the fix at initScale and the
			// fix is saved for historyLocation, then passed to the map listener. Updates are then
			// removed and the manager destroyed, so only one fix is used.
			if (aLocation != null) {
				double latitude = aLocation.getLatitude();
				double longitude = aLocation.getLongitude();
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), initScale));
				storageLocation(latitude, longitude);// 记录本次定位信息

				locationChangedListener.onLocationChanged(aLocation);
				// 取消定位
				if (mAMapLocationManager != null) {
					mAMapLocationManager.removeUpdates(mAMapLocationListener);
					mAMapLocationManager.destory();
				}
			}
		}
	};

	/**
	 * 逆地理编码查询监听器
	 */
	GeocodeSearch.OnGeocodeSearchListener geocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener() {
		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			// The progress dialog from queryAddress is closed first, whatever the outcome. Code 0
			// with a non-null formatted address opens the confirm dialog. Code 0 without one shows
			// the no-result hint, 27 and 32 show the network and key hints, and any other code is
			// shown appended to the generic error text.
			dismissDialog();
			if (rCode == 0) {
				if (result != null && result.getRegeocodeAddress() != null
						&& result.getRegeocodeAddress().getFormatAddress() != null) {
					final String addressName = result.getRegeocodeAddress().getFormatAddress();
					ConfirmDialog confirm = new ConfirmDialog(SelectLocationActivity.this, "确认地址", addressName) {
						@Override
						protected void okEvent() {
							IData data = new DataMap();

							// The camera target is read again when OK is pressed, not at query
							// time, so the coordinates match whatever the map shows behind the
							// dialog.
							LatLng target = aMap.getCameraPosition().target;
							data.put("Longitude", target.longitude);
							data.put("Latitude", target.latitude);
							data.put("LocationDesc", addressName);

							Intent intent = new Intent();
							// The caller receives result code 1 and the data map's string form
							// under CALLBACK_RESULT, holding Longitude, Latitude and LocationDesc.
							intent.putExtra("CALLBACK_RESULT", data.toString());
							SelectLocationActivity.this.setResult(1, intent);
							SelectLocationActivity.this.finish();
						}
					};
					confirm.show();
				} else {
					HintHelper.tip(SelectLocationActivity.this, com.sylaza.mobile.R.string.no_result);
				}
			} else if (rCode == 27) {
				HintHelper.tip(SelectLocationActivity.this, com.sylaza.mobile.R.string.error_network);
			} else if (rCode == 32) {
				HintHelper.tip(SelectLocationActivity.this, com.sylaza.mobile.R.string.error_key);
			} else {
				HintHelper.tip(SelectLocationActivity.this, getString(com.sylaza.mobile.R.string.error_other) + rCode);
			}
		}

		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) {
			// Forward geocoding results take the first address in the list, animate the camera to
			// it at zoom 15 and show its point and address as a hint. The same code-to-hint
			// mapping is used as for reverse lookups.
			dismissDialog();
			if (rCode == 0) {
				if (result != null && result.getGeocodeAddressList() != null
						&& result.getGeocodeAddressList().size() > 0) {
					GeocodeAddress address = result.getGeocodeAddressList().get(0);
					aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
							AMapUtil.convertToLatLng(address.getLatLonPoint()), 15));
					String addressName = "经纬度值:" + address.getLatLonPoint() + "\n位置描述:" + address.getFormatAddress();
					HintHelper.tip(SelectLocationActivity.this, addressName);
				} else {
					HintHelper.tip(SelectLocationActivity.this, com.sylaza.mobile.R.string.no_result);
				}
			} else if (rCode == 27) {
				HintHelper.tip(SelectLocationActivity.this, com.sylaza.mobile.R.string.error_network);
			} else if (rCode == 32) {
				HintHelper.tip(SelectLocationActivity.this, com.sylaza.mobile.R.string.error_key);
			} else {
				HintHelper.tip(SelectLocationActivity.this, getString(com.sylaza.mobile.R.string.error_other) + rCode);
			}

		}
	};

	/**
	 * 响应逆地理编码
	 */
	public void queryAddress(LatLonPoint latLonPoint) {
		// The dialog is shown before the asynchronous request, and geocodeSearchListener closes it
		// on every result.
		showDialog();
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200f, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是偏移还是不偏移
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
	}

	/**
	 * 显示进度框
	 */
	public void showDialog() {
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		// Back can cancel the spinner, but a tap outside it cannot.
		progDialog.setCancelable(true);
		progDialog.setCanceledOnTouchOutside(false);
		progDialog.setMessage("正在获取地址");
		progDialog.show();
	}

	/**
	 * 隐藏进度框
	 */
	public void dismissDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	/**
	 * The map view is forwarded each lifecycle call of the activity so its rendering state follows
	 * the screen's.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops and releases the location manager if it still exists, and clears the field before
		// the map view is destroyed.
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(mAMapLocationListener);
			mAMapLocationManager.destory();
			mAMapLocationManager = null;
		}
		mapView.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	private void storageLocation(double latitude, double longitude) {
		// Both values are stored as strings under the APP_RECORD group; historyLocation parses
		// them back with Double.parseDouble.
		sharedPrefHelper.put("APP_RECORD", "Latitude", String.valueOf(latitude));
		sharedPrefHelper.put("APP_RECORD", "Longitude", String.valueOf(longitude));
	}

	private LatLng historyLocation() {
		String latitude = sharedPrefHelper.get("APP_RECORD", "Latitude", null);
		String longitude = sharedPrefHelper.get("APP_RECORD", "Longitude", null);
		// Returns a point only when both values were stored, so a first run with nothing saved
		// yields null and the map keeps its default view.
		if (latitude != null && longitude != null) {
			return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
		}
		return null;
	}

	/**
	 * 往地图上添加Marker
	 */
	private void addMarkers() {
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)// 图标绘制中心点
				.position(MapConstant.City.CHENGDU) // 位置
				.title("成都市") // 标题
				.snippet("成都市:30.679879, 104.064855")// 内容
				.draggable(true));// 是否可拖拽

		MarkerOptions markerOption = new MarkerOptions();// 可以直接new出来一个MarkerOptions，设置相关属性后添加到地图上
		markerOption.position(MapConstant.City.XIAN);
		markerOption.title("西安市").snippet("西安市：34.341568, 108.940174");
		markerOption.draggable(true);// 是否可拖动
		markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_target));// 图标
		aMap.addMarker(markerOption);

		// 用默认Marker绘制并显示详细内容
		aMap.addMarker(new MarkerOptions().position(new LatLng(36.061, 103.834)).title("好好学习")
				.icon(BitmapDescriptorFactory.defaultMarker(210.0f)).draggable(true)).showInfoWindow();
	}
}
