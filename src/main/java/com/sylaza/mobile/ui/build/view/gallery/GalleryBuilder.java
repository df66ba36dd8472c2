/*
 * Template builder for a Gallery. build() asks the subclass for the gallery, its adapter and its
 * click listener, wires them together, then returns whatever getParentView makes of the gallery.
 */
package com.sylaza.mobile.ui.build.view.gallery;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.sylaza.mobile.ui.build.view.ViewBuilder;

/**
 * Gallery构建类
 */
public abstract class GalleryBuilder extends ViewBuilder {

	public GalleryBuilder(Context context) {
		super(context);
	}
	
	/**
	 * 获取Gallery
	 */
	public abstract Gallery getGallery();

	/**
	 * 获取Gallery适配器
	 */
	public abstract BaseAdapter getAdapter();
	
	/**
	 * 获取条目单击事件监听器
	 */
	public abstract AdapterView.OnItemClickListener getOnItemClickListener();

	@Override
	public View build() {
		// The gallery is fetched once, so the adapter and listener land on the same instance that
		// is handed to getParentView.
		Gallery gallery=getGallery();
		// 适配器的配置
		gallery.setAdapter(getAdapter());
		// 单击适配器条目的反映
		gallery.setOnItemClickListener(getOnItemClickListener());
		return getParentView(gallery);
	}
}
