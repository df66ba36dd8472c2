/*
 * Base for builders that create a view from a stored context and can find the topmost view above
 * any given view.
 */
package com.sylaza.mobile.ui.build.view;

import android.content.Context;
import android.view.View;

/**
 * 视图构建器：子类在 build 中组装视图
 */
public abstract class ViewBuilder {

	protected Context context;

	public ViewBuilder(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * 构建视图
	 */
	public abstract View build();

	/**
	 * 视图所在布局的最外层视图；视图不在布局中时返回其本身
	 */
	protected View getParentView(View view) {
		View parent = view;
		// Climbs while the parent is a view; the loop stops at the root, whose parent is not a
		// view, or is null when the view is detached.
		while (parent.getParent() instanceof View) {
			parent = (View) parent.getParent();
		}
		return parent;
	}
}
