/*
 * Builds a ProgressBar from a style, a maximum and a visibility that are kept in protected fields
 * for subclasses to set. The bar is created on first request with the chosen style. build() then
 * applies the maximum and visibility to it and passes it to getParentView.
 */
package com.sylaza.mobile.ui.build.view.progressbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sylaza.mobile.ui.build.view.ViewBuilder;
import com.sylaza.mobile.ui.layout.ConstantParams;

/**
 * 进度条构建器
 */
public abstract class ProgressBarBuilder extends ViewBuilder {
	/**
	 * 水平样式
	 */
	public static final int STYLE_HORIZONTAL = android.R.attr.progressBarStyleHorizontal;
	/**
	 * 旋转样式
	 */
	public static final int STYLE_SPINNER = android.R.attr.progressBarStyle;

	public static int GONE = View.GONE;

	public static int VISIBLE = View.VISIBLE;

	/**
	 * Read only when getProgressBar first creates the bar, where it is passed as the default style
	 * attribute of the ProgressBar constructor.
	 */
	protected int progressBarStyle = STYLE_SPINNER;

	protected ProgressBar progressbar;

	protected int visibility = VISIBLE;

	protected int max = 100;

	public ProgressBarBuilder(Context context) {
		super(context);
	}

	/**
	 * 获取进度条
	 */
	public ProgressBar getProgressBar() {
		if (progressbar == null) {
			progressbar = new ProgressBar(context, null, progressBarStyle);
			progressbar.setLayoutParams(ConstantParams
					.getWidthFillParams(ViewGroup.LayoutParams.class));
		}
		return progressbar;
	}

	/**
	 * 是否可见
	 */
	public int getVisibility() {
		return visibility;
	}

	/**
	 * 进度条最大值
	 */
	public int getMax() {
		return max;
	}

	@Override
	public View build() {
		// Max and visibility are applied on every build, so values changed after an earlier build
		// take effect on the next one.
		ProgressBar progressbar = getProgressBar();
		// 如果不是无穷等待，则配置进度条的最大值
		if (!progressbar.isIndeterminate()) {
			progressbar.setMax(getMax());
		}
		// 进度条可见性
		progressbar.setVisibility(getVisibility());
		return getParentView(progressbar);
	}

}
