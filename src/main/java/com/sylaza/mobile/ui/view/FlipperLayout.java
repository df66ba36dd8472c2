/*
 * Shows one child at a time, each child found by its string tag (wid). Showing a wid hides the
 * current child with the out animation, reveals the target with the in animation and pushes the
 * wid on a history stack. back() pops that stack and reshows the new top with the back animation
 * pair swapped in for that one call. Animations are loaded once per resource id into a shared
 * cache.
 */
package com.sylaza.mobile.ui.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * @description 布局
 */

public class FlipperLayout extends FrameLayout {

	private Context context;
	/**
	 * The head is the most recently shown wid; push and pop both work at the head.
	 */
	private Deque<String> stack;// 存储wid
	private View currView;// 当前显示的view
	private View preCurrView;
	private Animation inAnim, outAnim;
	private Animation backInAnim, backOutAnim;
	private Map<Integer, Animation> animCache;
	private LayoutParams layoutParams;

	public FlipperLayout(Context context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		stack = new ArrayDeque<String>();
		animCache = new HashMap<Integer, Animation>();

		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/** 清除动画 */
	@Override
	public void clearAnimation() {
		inAnim = null;
		outAnim = null;
	}

	/** 设置动画 */
	public void setAnimation(int inAnimResId, int outAnimResId) {
		if (animCache.get(inAnimResId) == null) {
			animCache.put(inAnimResId, AnimationUtils.loadAnimation(context, inAnimResId));
		}
		if (animCache.get(outAnimResId) == null) {
			animCache.put(outAnimResId, AnimationUtils.loadAnimation(context, outAnimResId));
		}
		inAnim = animCache.get(inAnimResId);
		outAnim = animCache.get(outAnimResId);
	}

	/**
	 * 显示view
	 * @param index
	 */
	private void showView(int index) {
		if (null != currView) {
			if (null != outAnim) {
				currView.startAnimation(outAnim);
			}
			currView.setVisibility(View.GONE);
		}
		View view = getChildAt(index);
		if (null != inAnim) {
			view.startAnimation(inAnim);
		}
		view.setVisibility(View.VISIBLE);
		currView = view;
		// Clears any override set by setPreCurrView, so getCurrView reports the newly shown child.
		preCurrView = null;
	}

	/**
	 * 显示view
	 * @param wid
	 */
	public void showView(String wid) {
		showView(wid, true);
	}

	/**
	 * 显示view
	 * @param wid
	 * @param isAddHistory
	 */
	private void showView(String wid, boolean isAddHistory) {
		View view = findViewWithTag(wid);
		// An unknown wid changes nothing and records no history.
		if (view != null) {
			int index = indexOfChild(view);
			showView(index);
			// 添加该视图到栈中
			if (isAddHistory) {
				// Showing the same wid twice pushes it twice, so the first back() reshows that
				// same view.
				stack.push(wid);
			}
		}
	}

	/**
	 * 添加一个视图
	 * @param view
	 */
	@Override
	public void addView(View view) {
		if (indexOfChild(view) < 0) {
			super.addView(view, layoutParams);
		}
		// Only the first child starts visible; the stack stays empty until showView is called.
		if (getChildCount() == 1) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
		view.setLongClickable(true);
	}

	/** 设置当前展示的view */
	public void setPreCurrView(View preCurrView) {
		this.preCurrView = preCurrView;
	}

	/** 获取当前正在显示的view */
	public View getCurrView() {
		return preCurrView != null ? preCurrView : currView;
	}

	/** 当前view的索引 */
	public int indexOfCurrView() {
		return indexOfChild(currView);
	}

	/** 视图回退操作 */
	public boolean back() {
		boolean rsc = true;
		// Needs the current entry plus one to return to. Example: with stack C,B,A and C on top,
		// this pops C, shows B and leaves B,A.
		if (stack.size() > 1) {
			stack.pop();
			// 获取到的wid
			String wid = stack.getFirst();

			// 回退时动画处理
			Animation tIn, tOut;
			// The back animations replace the forward pair for this one call only; if
			// setBackAnimation was never called they are null and the switch runs without
			// animation.
			tIn = inAnim;
			tOut = outAnim;
			inAnim = backInAnim;
			outAnim = backOutAnim;
			showView(wid, false);
			inAnim = tIn;
			outAnim = tOut;
		} else {
			rsc = false;
		}
		return rsc;
	}

	/** 判断堆栈中的视图,是否可以执行回退操作 */
	public boolean isCanBack() {
		return stack.size() > 1;
	}

	/** 设置回退动画 */
	public void setBackAnimation(int backInAnimResId, int backOutAnimResId) {
		if (animCache.get(backInAnimResId) == null) {
			animCache.put(backInAnimResId, AnimationUtils.loadAnimation(context, backInAnimResId));
		}
		if (animCache.get(backOutAnimResId) == null) {
			animCache.put(backOutAnimResId, AnimationUtils.loadAnimation(context, backOutAnimResId));
		}
		backInAnim = animCache.get(backInAnimResId);
		backOutAnim = animCache.get(backOutAnimResId);
	}

}
