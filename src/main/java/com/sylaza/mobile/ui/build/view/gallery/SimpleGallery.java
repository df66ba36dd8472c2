/*
 * Concrete gallery builder whose parts can each be supplied or left to defaults: a gallery created
 * on demand, an adapter given through setAdapter, and a listener that does nothing. The gallery
 * can instead be taken from an inflated layout by resource name. setLayout and setGallery(String)
 * share the layout and galleryId fields, so whichever of the two runs second does the lookup.
 * ViewAdapter turns a fixed array of views into a gallery that keeps cycling through them.
 */
package com.sylaza.mobile.ui.build.view.gallery;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.sylaza.mobile.ui.layout.ConstantParams;
import com.sylaza.mobile.ui.util.UiTool;

/**
 * 画廊组建创建类
 */
public class SimpleGallery extends GalleryBuilder {
	/**
	 * Null until it is set, found in a layout, or first requested; getGallery fills it lazily.
	 */
	protected Gallery gallery;
	protected BaseAdapter adapter;
	protected AdapterView.OnItemClickListener listener;
	protected View layout;
	protected int galleryId;

	public SimpleGallery(Context context) {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sylaza.mobile.ui.build.view.gallery.GalleryBuilder#getGallery()
	 */
	@Override
	public Gallery getGallery() {
		// Created only if no gallery was set or found in a layout, so the fill-width layout params
		// apply to the default gallery alone.
		if (gallery == null) {
			gallery = new Gallery(context);
			gallery.setLayoutParams(ConstantParams
					.getWidthFillParams(Gallery.LayoutParams.class));
		}
		return gallery;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sylaza.mobile.ui.build.view.gallery.GalleryBuilder#getAdapter()
	 */
	@Override
	public BaseAdapter getAdapter() {
		// No default adapter is made here: the result is whatever a setAdapter overload stored,
		// and null when neither was called.
		if (adapter == null) {

		}
		return adapter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sylaza.mobile.ui.build.view.gallery.GalleryBuilder#
	 * getOnItemClickListener
	 * ()
	 */
	@Override
	public AdapterView.OnItemClickListener getOnItemClickListener() {
		if (listener == null) {
			// The default listener ignores clicks; it is kept in the field so later calls return
			// the same instance.
			listener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
				}
			};
		}
		return listener;
	}

	/**
	 * 设置条目单击观察器
	 */
	public SimpleGallery setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * 设置Gallery适配器
	 */
	public SimpleGallery setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		return this;
	}

	/**
	 * 设置Gallery适配器
	 */
	public SimpleGallery setAdapter(View[] views) {
		// The array is wrapped as it is, so the looping adapter reads the caller's array directly.
		this.adapter = new ViewAdapter(views);
		return this;
	}

	/**
	 * 设置Gallery的解析布局
	 */
	public SimpleGallery setLayout(View layout) {
		this.layout = layout;
		// A positive galleryId means setGallery(String) already ran, so the gallery is looked up
		// in this new layout now; otherwise the lookup waits for that call.
		if (galleryId > 0) {
			setGallery((Gallery) layout.findViewById(galleryId));
		}
		return this;
	}

	/**
	 * 设置Gallery的解析布局
	 */
	public SimpleGallery setLayout(String layout) {
		// The layout name is resolved through UiTool.getR, which needs the context cast to
		// ContextWrapper (the cast throws ClassCastException otherwise), and the view is inflated
		// without a parent.
		int layoutId = UiTool.getR((ContextWrapper) context, "layout", layout);
		View view = LayoutInflater.from(context).inflate(layoutId, null);
		return setLayout(view);
	}

	/**
	 * 设置Gallery的Gallery
	 */
	public SimpleGallery setGallery(Gallery gallery) {
		this.gallery = gallery;
		return this;
	}

	/**
	 * 设置容器的Gallery
	 */
	public SimpleGallery setGallery(String id) {
		// The id is kept so that a layout given later can still be searched; if a layout is
		// already set, the gallery is found in it now.
		galleryId = UiTool.getR((ContextWrapper) context, "id", id);
		if (layout != null) {
			setGallery((Gallery) layout.findViewById(galleryId));
		}
		return this;
	}

	/**
	 * 适配器，以实现无限独立循环Gallery的UI
	 */
	public static class ViewAdapter extends BaseAdapter {
		protected View[] views;

		public ViewAdapter(View[] views) {
			this.views = views;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// Reporting Integer.MAX_VALUE items lets positions run far past the real views;
			// getView and getItemId map them back with a modulo.
			return Integer.MAX_VALUE;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			// Maps the long position onto the array: with 3 views, position 7 gives id 1, the same
			// as position 1.
			return position % views.length;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The same View instances are reused for every lap and convertView is ignored; an
			// empty array makes this modulo throw ArithmeticException. A view the gallery already shows
			// at another position (fewer views than fit) leaves this one a blank of its size.
			View view = views[position % views.length];
			if (parent != null && view.getParent() == parent) {
				View blank = new View(view.getContext());
				// The blank copies the reused view's current size, which is 0 by 0 if that view
				// has not been laid out yet.
				blank.setLayoutParams(new Gallery.LayoutParams(view.getWidth(), view.getHeight()));
				return blank;
			}
			return view;
		}

	}
}
