/*
 * Builds a ListView whose rows show strings from a list of maps, with a default click listener
 * that highlights the last clicked row. The list, adapter and listener are each created on first
 * request unless a setter or a layout lookup supplied them. setLayout and setListView(String)
 * share layout and listViewId, so the second of the two to run finds the list. The default adapter
 * reads values and keys once when it is created, so data must be set before build().
 */
package com.sylaza.mobile.ui.build.view.listview;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.sylaza.mobile.ui.layout.ConstantParams;
import com.sylaza.mobile.ui.util.UiTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 简单的列表组建创建类
 */
public class SimpleListView extends ListViewBuilder {
	protected ListView listView;
	protected BaseAdapter adapter;
	protected AdapterView.OnItemClickListener listener;
	/**
	 * Each map is one row; getKeys takes the key set of the first map to decide which values are
	 * bound.
	 */
	protected List<Map<String, String>> values;
	protected View layout;
	protected int listViewId;

	public SimpleListView(Context context) {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sylaza.mobile.ui.build.view.listview.ListViewBuilder#getListView()
	 */
	@Override
	public ListView getListView() {
		if (listView == null) {
			listView = new ListView(context);
			listView.setLayoutParams(ConstantParams
					.getFillParams(AbsListView.LayoutParams.class));
		}
		return listView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sylaza.mobile.ui.build.view.listview.ListViewBuilder#getAdapter()
	 */
	@Override
	public BaseAdapter getAdapter() {
		if (adapter == null) {
			// Arguments are evaluated left to right, so when no data was set getValues creates an
			// empty list before getKeys runs; getKeys then returns an empty array and the list
			// shows no rows. Only android.R.id.text1 is given as a target view.
			adapter = new SimpleAdapter(context, getValues(),
					android.R.layout.simple_list_item_1, getKeys(),
					new int[] { android.R.id.text1 });
		}
		return adapter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sylaza.mobile.ui.build.view.listview.ListViewBuilder#
	 * getOnItemClickListener()
	 */
	@Override
	public AdapterView.OnItemClickListener getOnItemClickListener() {
		if (listener == null) {
			listener = new AdapterView.OnItemClickListener() {
				// The listener stores the clicked position rather than the row view, because rows
				// are recycled while the list scrolls.
				private int checkedPosition = AdapterView.INVALID_POSITION;

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The row view currently showing the clicked position is kept in the list's
					// tag; it is re-resolved before each draw as rows are recycled.
					final ListView list = (ListView) parent;
					// Only the first click registers the pre-draw listener; after it
					// checkedPosition holds a real position, so no second listener is added.
					if (checkedPosition == AdapterView.INVALID_POSITION) {
						list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
							@Override
							public boolean onPreDraw() {
								markChecked(list);
								// Returning true lets the frame draw. markChecked exits early when
								// the row has not changed, so running it before every frame costs
								// little.
								return true;
							}
						});
					}
					checkedPosition = position;
					markChecked(list);
				}

				private void markChecked(ListView list) {
					// Converts the adapter position to a child index: with checked position 12 and
					// first visible position 10, the row is child 2. A negative or too-large index
					// means the row is off screen.
					int index = checkedPosition - list.getFirstVisiblePosition();
					View row = (index >= 0 && index < list.getChildCount()) ? list.getChildAt(index) : null;
					View last = (View) list.getTag();
					if (row == last)
						return;
					// The old highlight is cleared before the new one is set. When the checked row
					// scrolls off, the tag becomes null, and the highlight is set again when the
					// row scrolls back.
					if (last != null)
						last.setBackgroundDrawable(null);
					list.setTag(row);
					if (row != null)
						row.setBackgroundColor(0xff00ff00);
				}
			};
		}
		return listener;
	}

	/**
	 * 获取数据源
	 */
	protected List<Map<String, String>> getValues() {
		if (values == null) {
			values=new ArrayList<>();
		}
		return values;
	}

	/**
	 * 获取数据源键
	 */
	protected String[] getKeys() {
		// The raw field is tested so this method never creates the list itself; key order follows
		// the first map's keySet.
		if((values==null)||(values.size()==0))
			return new String[]{};
		Map<String, String> ele = getValues().get(0);
		String[] keys = new String[ele.size()];
		keys = ele.keySet().toArray(keys);
		return keys;
	}

	/**
	 * 设置数据源
	 */
	public SimpleListView setValues(List<Map<String, String>> values) {
		this.values = values;
		return this;
	}

	/**
	 * 设置列表适配器
	 */
	public SimpleListView setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		return this;
	}

	/**
	 * 设置条目单击观察器
	 */
	public SimpleListView setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * 设置列表的解析布局
	 */
	public SimpleListView setLayout(View layout) {
		this.layout = layout;
		if (listViewId > 0) {
			setListView((ListView) layout.findViewById(listViewId));
		}
		return this;
	}

	/**
	 * 设置列表的解析布局
	 */
	public SimpleListView setLayout(String layout) {
		int layoutId = UiTool.getR((ContextWrapper) context, "layout", layout);
		View view = LayoutInflater.from(context).inflate(layoutId, null);
		return setLayout(view);
	}

	/**
	 * 设置列表的列表
	 */
	public SimpleListView setListView(ListView listView) {
		this.listView = listView;
		return this;
	}

	/**
	 * 设置列表ListView
	 */
	public SimpleListView setListView(String id) {
		listViewId = UiTool.getR((ContextWrapper) context, "id", id);
		if (layout != null) {
			setListView((ListView) layout.findViewById(listViewId));
		}
		return this;
	}
}
