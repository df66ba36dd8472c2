/*
 * Fluent setters for the progress bar builder's style, maximum and visibility, plus a way to take
 * the bar from an inflated layout by resource name. setLayout and setProgressBar(String) share
 * layout and progressBarwId, so whichever runs second performs the findViewById lookup.
 */
package com.sylaza.mobile.ui.build.view.progressbar;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.sylaza.mobile.ui.util.UiTool;

/**
 * 简单进度条构建器
 */
public class SimpleProgressBar extends ProgressBarBuilder {
	protected View layout;

	protected int progressBarwId;

	public SimpleProgressBar(Context context) {
		super(context);
	}

	/**
	 * 设置进度条样式
	 */
	public SimpleProgressBar setProgressBarStyle(int style) {
		// Takes effect only if the bar has not yet been created by getProgressBar; it has no
		// effect on a bar supplied by setProgressBar or found in a layout.
		progressBarStyle = style;
		return this;
	}

	/**
	 * 设置进度条最大值
	 */
	public SimpleProgressBar setMax(int max) {
		this.max = max;
		return this;
	}

	/**
	 * 设置进度条可见性
	 */
	public SimpleProgressBar setVisibility(int visibility) {
		this.visibility = visibility;
		return this;
	}

	/**
	 * 设置进度条的解析布局
	 */
	public SimpleProgressBar setLayout(View layout) {
		this.layout = layout;
		// A positive id means setProgressBar(String) ran earlier, so the bar is looked up in this
		// layout now.
		if (progressBarwId > 0) {
			setProgressBar((ProgressBar) layout.findViewById(progressBarwId));
		}
		return this;
	}

	/**
	 * 设置进度条的解析布局
	 */
	public SimpleProgressBar setLayout(String layout) {
		int layoutId = UiTool.getR((ContextWrapper) context, "layout", layout);
		View view = LayoutInflater.from(context).inflate(layoutId, null);
		return setLayout(view);
	}

	/**
	 * 设置进度条的进度条
	 */
	public SimpleProgressBar setProgressBar(ProgressBar progressbar) {
		this.progressbar = progressbar;
		return this;
	}

	/**
	 * 设置进度条ProgressBar
	 */
	public SimpleProgressBar setProgressBar(String id) {
		progressBarwId = UiTool.getR((ContextWrapper) context, "id", id);
		if (layout != null) {
			setProgressBar((ProgressBar) layout.findViewById(progressBarwId));
		}
		return this;
	}
}
