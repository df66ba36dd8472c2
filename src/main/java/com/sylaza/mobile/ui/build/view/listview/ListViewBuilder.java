/*
 * Template builder for a ListView. build() takes the list, the adapter and the item-click listener
 * from the subclass, connects them, and returns what getParentView makes of the list.
 */
package com.sylaza.mobile.ui.build.view.listview;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.sylaza.mobile.ui.build.view.ViewBuilder;

/**
 * 列表组装类
 */
public abstract class ListViewBuilder extends ViewBuilder {

	public ListViewBuilder(Context context) {
		super(context);
	}

	/**
	 * 获取列表
	 */
	public abstract ListView getListView();

	/**
	 * 获取列表适配器
	 */
	public abstract BaseAdapter getAdapter();
	
	/**
	 * 获取条目单击事件监听器
	 */
	public abstract AdapterView.OnItemClickListener getOnItemClickListener();

	@Override
	public View build() {
		// The list is fetched once, so the adapter and listener are set on the same instance that
		// is passed to getParentView.
		ListView listView=getListView();
		// 适配器的配置
		listView.setAdapter(getAdapter());
		// 单击适配器条目的反映
		listView.setOnItemClickListener(getOnItemClickListener());
		return getParentView(listView);
	}
}
