/*
 * Hosts one sliding view inside a transparent full-size frame. Opening sizes and places that view
 * as fractions of the screen and raises this frame above its siblings. Closing raises the flipper
 * layout from IWadeMobile back over it, and isOpen records which of the two was done last.
 */
package com.sylaza.mobile.ui.view;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sylaza.mobile.frame.IWadeMobile;
import com.sylaza.mobile.ui.layout.ConstantParams;
import com.sylaza.mobile.ui.util.UiTool;

public class SlidingMenu extends FrameLayout {

	private IWadeMobile wademobile;
	private boolean isOpen = false;
	private View slidingView;

	public SlidingMenu(IWadeMobile wademobile, View slidingView) {
		super(wademobile.getActivity());
		this.wademobile = wademobile;
		this.slidingView = slidingView;

		// 添加侧滑菜单
		this.addView(slidingView);

		setLayoutParams(ConstantParams.getFillParams(FrameLayout.LayoutParams.class, true));
		super.setBackgroundColor(Color.TRANSPARENT);
	}

	public View getSlidingView() {
		return slidingView;
	}

	/**
	 * open the SlidingMenu
	 * @param viewWidthPer{width/screenWidth}
	 * @param viewHeightPer{height/screenHeight}
	 * @param startLeftPer{leftMargin/(screenWidth-viewWidthPer*screenWidth)}
	 * @param startTopPer{topMargin/(screenHeight-viewHeightPer*screenHeight)}
	 */
	public void openSlidingMenu(double viewWidthPer, double viewHeightPer, double startLeftPer, double startTopPer) {
		// As a child of this FrameLayout the view holds FrameLayout.LayoutParams, so the cast
		// works and its margins can be set.
		FrameLayout.LayoutParams params = (LayoutParams) slidingView.getLayoutParams();
		params.width = (int) (UiTool.getScreenWidth(wademobile.getActivity()) * viewWidthPer);
		params.height = (int) (UiTool.getScreenHeight(wademobile.getActivity()) * viewHeightPer);
		// The margins place the view within the leftover space. On a screen 1080 pixels wide with
		// viewWidthPer 0.5, the width is 540; startLeftPer 1 then gives a leftMargin of 540, the
		// right edge, while 0 keeps the view at the left.
		params.leftMargin = (int) ((UiTool.getScreenWidth(wademobile.getActivity()) - params.width) * startLeftPer);
		params.topMargin = (int) ((UiTool.getScreenHeight(wademobile.getActivity()) - params.height) * startTopPer);
		slidingView.setLayoutParams(params);
		super.bringToFront();
		super.postInvalidate();
		isOpen = true;
	}

	/** 默认占屏幕一半宽度,位于左侧 */
	public void openSlidingMenu() {
		openSlidingMenu(0.5, 1, 0, 0);
	}

	public void closeSlidingMenu() {
		// The sliding view's size is left as it is; the flipper layout's own params are reapplied,
		// and it is raised to cover the menu.
		ViewGroup.LayoutParams params = wademobile.getFlipperLayout().getLayoutParams();
		wademobile.getFlipperLayout().setLayoutParams(params);
		wademobile.getFlipperLayout().bringToFront();
		wademobile.getFlipperLayout().postInvalidate();
		isOpen = false;
	}

	public boolean isOpen() {
		return isOpen;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

}
