/*
 * Shows a map of markers parsed from the MARK_DATA intent extra, frames them on start, and shows a
 * custom info window when a marker is tapped. onCreate builds the MapView, registers the
 * listeners, adds the markers and then moves the camera, so singlePoint or bounds is set before
 * resetVisualArea reads it. A tapped marker whose id is in allMarkerId just has its window
 * toggled; any other marker is reverse-geocoded first, and the callback fills its text and
 * registers its id. In select mode, tapping the window's confirm button returns the marker's
 * title, snippet and coordinates with result code 1 and closes the activity.
 */
package com.sylaza.mobile.common.map.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DatasetList;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.sylaza.mobile.R;
import com.sylaza.mobile.common.map.util.AMapUtil;
import com.sylaza.mobile.ui.helper.HintHelper;

import java.util.HashSet;
import java.util.Set;

public class MarkMapActivity extends Activity {
	
	/**
	 * Search radius passed to every RegeocodeQuery built here.
	 */
	private static final int radius = 1000;

	private MapView mapView;
	private AMap aMap;

	/**
	 * Marker tapped most recently; a geocode result is applied only if its point still equals this
	 * marker's position.
	 */
	private Marker currentMarker;
	private GeocodeSearch geocodeSearch;
	private ProgressDialog progDialog;
	
	/**
	 * When true, each info window display also plays the bounce animation in jumpPoint.
	 */
	private boolean isJump;
	
	/**
	 * When true, the info window shows a confirm button that returns the marker to the caller.
	 */
	private boolean isSelect;
	
	/**
	 * Reused by render only to measure text widths.
	 */
	private Paint paint;

	/**
	 * Ids of markers that already have a snippet, so a tap can show their window without a geocode
	 * lookup.
	 */
	private Set<String> allMarkerId;

	/**
	 * addMarkers sets exactly one of these: singlePoint for a single marker, bounds for any other
	 * count.
	 */
	private LatLng singlePoint;
	private LatLngBounds bounds;
	/**
	 * Width of the display in pixels, used to cap the info window width.
	 */
	private int screenWidth;
	private int defaultScale = 16;
	/**
	 * Kept up to date by the camera listener so that centring on a marker keeps the user's zoom.
	 */
	private float currentZoom;

	public MarkMapActivity() {
		paint = new Paint();
		allMarkerId = new HashSet<String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 创建地图
		mapView = new MapView(this);
		setContentView(mapView);
		// The MapView gets the saved state here, before setupMap asks it for its map.
		mapView.onCreate(savedInstanceState);

		progDialog = new ProgressDialog(this);
		Display display = this.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();

		// 对地图一些相应操作的封装
		setupMap();
		// 监听地图上触发的一些事件
		addListener();
		
		Intent intent = this.getIntent();
		
		// Both flags default to false when the caller leaves them out.
		isJump = intent.getBooleanExtra("MARK_IS_JUMP", false);
		isSelect = intent.getBooleanExtra("MARK_IS_SELECT", false);
		IDataset markDatas = new DatasetList(intent.getStringExtra("MARK_DATA"));
		
		addMarkers(markDatas);
		resetVisualArea();
	}

	private void setupMap() {
		aMap = mapView.getMap();

		// 设置是否显示缩放级别
		UiSettings settings = aMap.getUiSettings();
		settings.setScaleControlsEnabled(false);
		settings.setCompassEnabled(true);
		settings.setMyLocationButtonEnabled(true);
	}

	private void addListener() {
		aMap.setOnCameraChangeListener(cameraChangeListener);
		aMap.setInfoWindowAdapter(infoWindowAdapter);
		aMap.setOnMarkerClickListener(markerClickListener);
		aMap.setOnMapClickListener(mapClickListener);
		aMap.setLocationSource(locationSource); // 触发"我的位置"事件

		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(geocodeSearchListener);
	}
	
	private void addMarkers(IDataset markDatas){
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    	
    	int len = markDatas.size();
    	for(int i = 0; i < len; i++){
    		IData markData = markDatas.getData(i);
    		//实例化MarkerOptions
    		MarkerOptions markerOption = new MarkerOptions();
    		
    		//设置Image锚点，默认为中心点
    		markerOption.anchor(0.5f, 0.5f);
    		//是否可拖动
    		markerOption.draggable(false);
    		//标记的经纬度
    		LatLng markLatlng = new LatLng(markData.getDouble("Latitude"), markData.getDouble("Longitude"));
    		markerOption.position(markLatlng);
    		//自定义图标 
    		int id = markData.getInt("Icon");
    		// A non-zero Icon is used as a drawable resource id; zero falls back to a view built
    		// from map_target.
    		if(id != 0){
    			markerOption.icon(BitmapDescriptorFactory.fromResource(id));
    		}else{
    			markerOption.icon(BitmapDescriptorFactory.fromView(AMapUtil.createMarkImageView(this, R.drawable.map_target)));  
    		}
    		
    		Marker marker = aMap.addMarker(markerOption);
    		
    		String snippet = markData.getString("Snippet");
    		String title = markData.getString("Title");
    		if(title != null)
    			marker.setTitle(title);
    		// Only a snippet registers the marker; a marker with just a title is still geocoded on
    		// its first tap.
    		if(snippet != null){
    			marker.setSnippet(snippet);
    			allMarkerId.add(marker.getId());
    		}
    		
    		boundsBuilder.include(markLatlng);
    	}
    	
    	// One marker gets a fixed zoom around its point, because fitting bounds around a single
    	// point gives no useful zoom.
    	if(markDatas.size() == 1){
    		IData data = markDatas.getData(0);
    		singlePoint = new LatLng(data.getDouble("Latitude"), data.getDouble("Longitude"));
    	}else{
    		bounds = boundsBuilder.build();
    	}
	}

	AMap.OnCameraChangeListener cameraChangeListener = new AMap.OnCameraChangeListener() {
		public void onCameraChange(CameraPosition position) {
			// Called while the camera moves, so currentZoom follows pinch zooms as well as
			// code-driven moves.
			currentZoom = position.zoom;
		}

		public void onCameraChangeFinish(CameraPosition position) { }
	};
	
	AMap.InfoWindowAdapter infoWindowAdapter = new AMap.InfoWindowAdapter() {

		// A fresh view is inflated each time the window opens, then the camera is animated to
		// centre the marker at the current zoom.
		public View getInfoWindow(Marker marker) {
			View infoWindowView = getLayoutInflater().inflate(R.layout.map_custom_info_window, null);
			render(marker, infoWindowView);
			if(isJump){
				jumpPoint(marker);
			}
			transferVisualArea(marker);
			return infoWindowView;
		}

		// Returning null here is fine, because getInfoWindow always supplies the whole window.
		public View getInfoContents(Marker marker) {
			return null;
		}
		
	};

	AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
		public boolean onMarkerClick(Marker marker) {
			currentMarker = marker;
			// Markers without a known snippet go through the async lookup, and their window opens
			// only when the result arrives.
			if (allMarkerId.contains(marker.getId())) {
				showInfoWindow(marker);
			} else {
				getAddressAsyn();
			}
			// Returning true tells AMap the tap is handled, so the window is opened only by this
			// code.
			return true;
		}
	};
	
	AMap.OnMapClickListener mapClickListener = new AMap.OnMapClickListener() {

		@Override
		public void onMapClick(LatLng point) {
			// A tap on empty map closes the open window of the last tapped marker.
			if(currentMarker != null && currentMarker.isInfoWindowShown()){
				currentMarker.hideInfoWindow();
			}
		}

	};

	LocationSource locationSource = new LocationSource(){
		// The my-location button only reframes the markers here; the location listener is never
		// called.
		public void activate(OnLocationChangedListener listener) {
			resetVisualArea();
		}
		public void deactivate() { }

	};

	GeocodeSearch.OnGeocodeSearchListener geocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener() {
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			dismissDialog();
			// A code of 0 means success; the position check drops a late result for a marker the
			// user has since left.
			if (rCode == 0 && currentMarker != null) {
				RegeocodeQuery query = result.getRegeocodeQuery();
				LatLonPoint point = query.getPoint();
				LatLng currentLatlng = currentMarker.getPosition();
				LatLng latlng = new LatLng(point.getLatitude(), point.getLongitude());
				if (latlng.equals(currentLatlng)) {
					RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
					String title = regeocodeAddress.getProvince() + regeocodeAddress.getCity();
					String formatAddress = regeocodeAddress.getFormatAddress();
					// For example, title "PC" and address "PC X Road" give the snippet " X Road";
					// if the address does not start with the title, it is kept whole.
					String snippet = formatAddress.startsWith(title) ? formatAddress.substring(title.length()) : formatAddress;
					// An untitled marker gets province plus city as its title; a titled one keeps
					// it and gets the full address as its snippet.
					if (currentMarker.getTitle() == null) {
						currentMarker.setSnippet(snippet);
						currentMarker.setTitle(title);
					} else {
						currentMarker.setSnippet(regeocodeAddress.getFormatAddress());
					}
					// Registering the id lets later taps toggle the window without another lookup.
					allMarkerId.add(currentMarker.getId());
					showInfoWindow(currentMarker);
				}
			}else if (rCode == 27) {
				// Codes 27 and 32 pick their own messages; any other case shows the generic
				// message with the code appended.
				HintHelper.tip(MarkMapActivity.this, R.string.error_network);
			} else if (rCode == 32) {
				HintHelper.tip(MarkMapActivity.this, R.string.error_key);
			} else {
				HintHelper.tip(MarkMapActivity.this, getString(R.string.error_other) + rCode);
			}
		}

		public void onGeocodeSearched(GeocodeResult result, int rCode) { }
	};

	public void getAddressAsyn() {
		// The dialog is closed in onRegeocodeSearched whatever the result; currentMarker must be
		// set before this call.
		showDialog();
		LatLng latlng = currentMarker.getPosition();
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latlng.latitude, latlng.longitude), radius, GeocodeSearch.AMAP);
		geocodeSearch.getFromLocationAsyn(query);
	}

	public void showInfoWindow(Marker marker) {
		// Tapping a registered marker again closes its window.
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
		} else {
			marker.showInfoWindow();
		}
	}

	private void resetVisualArea(){
		if(singlePoint != null){
			// Setting currentZoom here keeps transferVisualArea at the same zoom as the opening
			// view.
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(singlePoint, defaultScale));
			currentZoom = defaultScale;
		}else{
			// The camera fits every marker with 8 pixels of padding.
			aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 8));
		}
	}
	
	private void transferVisualArea(Marker marker){
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), currentZoom)); 
	}

	public void render(final Marker marker, View v) {
		String title = marker.getTitle();
		String snippet = marker.getSnippet();
		TextView titleUi = ((TextView) v.findViewById(R.id.map_title));
		// A null title or snippet leaves the layout's default text, which is still measured below.
		if (title != null) {
			titleUi.setText(title);
		}

		TextView snippetUi = ((TextView) v.findViewById(R.id.map_snippet));
		if (snippet != null) {
			snippetUi.setText(snippet);
		}
		
		// Each text is measured at its own view's text size.
		paint.setTextSize(titleUi.getTextSize());
		float titleWidth = paint.measureText(titleUi.getText().toString());
		paint.setTextSize(snippetUi.getTextSize());
		float snippetWidth = paint.measureText(snippetUi.getText().toString());
		
		// With the integer maths, a 1080-pixel screen gives 720: if either text is wider than
		// that, the content is fixed at 720 pixels.
		if(titleWidth > screenWidth*2/3 || snippetWidth > screenWidth*2/3){
			LinearLayout contentLayout = (LinearLayout) v.findViewById(R.id.map_content);
			contentLayout.getLayoutParams().width = screenWidth*2/3;
		}
		
		final ImageView comfirmBtn = (ImageView) v.findViewById(R.id.mapComfirmBtn);
		LinearLayout map_layout = (LinearLayout) v.findViewById(R.id.map_layout);
		View map_line = v.findViewById(R.id.map_line);
		
		if(isSelect){
			map_layout.setBackgroundResource(R.drawable.map_info_window_bg);
			comfirmBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) { }
				
			});
			
			comfirmBtn.setOnTouchListener(new View.OnTouchListener() {
				// Reset on each press; any move before release cancels the confirm.
				private boolean moveFlag;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						moveFlag = false;
						// Highlights the button while it is pressed.
						comfirmBtn.setBackgroundResource(R.drawable.map_info_window_btn_bg);
						break;
					case MotionEvent.ACTION_UP:
						if (!moveFlag) {
							LatLng latlng = marker.getPosition();
							Intent intent = new Intent();
							intent.putExtra("Title", marker.getTitle());
							intent.putExtra("Snippet", marker.getSnippet());
							intent.putExtra("Longitude", latlng.longitude);
							intent.putExtra("Latitude", latlng.latitude);
							// The extra names match the keys read from MARK_DATA, so the caller
							// can read the result with the same keys.
							MarkMapActivity.this.setResult(1, intent);
							MarkMapActivity.this.finish();
						} else {
							// A drag just removes the highlight without returning anything.
							comfirmBtn.setBackgroundResource(0);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						moveFlag = true;
						break;
					}
					// Consuming every event keeps the UP and MOVE events coming to this listener.
					return true;
				}
			});
		}else{
			comfirmBtn.setVisibility(View.GONE);
			map_line.setVisibility(View.GONE);
		}
	}

	/**
	 * marker氢气球跳跃变换动画
	 */
	public void jumpPoint(final Marker marker) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = aMap.getProjection();
		final LatLng latLng = marker.getPosition();
		// The drop starts 100 pixels above the marker on screen, converted back to a LatLng.
		Point startPoint = proj.toScreenLocation(latLng);
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 1500;

		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				// Example: at 750 ms the input is 0.5 and the bounce curve gives t; from 1500 ms
				// on, t is 1 and the marker rests at its real position.
				float t = elapsed >= duration ? 1f : interpolator.getInterpolation((float) elapsed / duration);
				// Linear blend: t=0 is the raised point and t=1 is the marker's original position.
				double lng = t * latLng.longitude + (1 - t) * startLatLng.longitude;
				double lat = t * latLng.latitude + (1 - t) * startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				aMap.invalidate();
				if (t < 1.0) {
					// Repeats about every 16 ms until t reaches 1.
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	public void showDialog() {
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(true);
		progDialog.setCanceledOnTouchOutside(false);
		progDialog.setMessage("正在获取地址");
		progDialog.show();
	}

	public void dismissDialog() {
		// Only dismisses the dialog; it stays reusable for the next lookup.
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The MapView lifecycle calls are forwarded so the map keeps its state and pauses, resumes
		// and frees with the activity.
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	// 获取当前的地址
	private void getAddress(Marker marker) {
		LatLng latlng = marker.getPosition();
		LatLonPoint point = new LatLonPoint(latlng.latitude, latlng.longitude);
		RegeocodeQuery query = new RegeocodeQuery(point, radius, GeocodeSearch.AMAP);

		// This lookup calls getFromLocation and waits for its answer, and runs only for markers
		// not yet registered; on success the full address becomes the snippet.
		if (!allMarkerId.contains(marker.getId())) {
			try {
				RegeocodeAddress address = geocodeSearch.getFromLocation(query);
				marker.setSnippet(address.getFormatAddress());
				allMarkerId.add(marker.getId());
			} catch (AMapException e) {
				// On failure the marker stays unregistered, so a later call will try again.
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "街道信息获取失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
