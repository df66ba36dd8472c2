/*
 * AMap helpers: an ImageView marker icon sized to its content, conversion of a search-API
 * LatLonPoint into a map LatLng, and formatting of a millisecond timestamp.
 */
package com.sylaza.mobile.common.map.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * 地图工具类
 */
public class AMapUtil {

	/**
	 * 以图片资源创建标记图标视图
	 */
	public static ImageView createMarkImageView(Context context, int resId) {
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(resId);
		// WRAP_CONTENT in both directions sizes the view to its drawable.
		imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return imageView;
	}

	/**
	 * 把LatLonPoint对象转化为LatLng对象
	 */
	public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}

	/**
	 * 时间戳转为 yyyy-MM-dd HH:mm:ss
	 */
	public static String convertToTime(long time) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. The time
		// is shown in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
	}
}
