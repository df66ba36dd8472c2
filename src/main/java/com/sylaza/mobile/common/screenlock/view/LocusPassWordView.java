/*
 * Draws a 3x3 pattern-lock grid and turns a touch path into a password string of the visited point
 * indices, in order. onSizeChanged lays out the points, onTouchEvent collects hits and reports the
 * finished pattern to OnCompleteListener on release, and onDraw paints lines, dots and direction
 * arrows from the selected list. Callers check a pattern with verifyPassword against the MD5
 * stored in shared preferences, and call markError to show it with the error drawables until
 * clearTask resets it. resetPassWord and removePassWord write and clear the stored hash and a data
 * parameter.
 */
package com.sylaza.mobile.common.screenlock.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sylaza.mobile.R;
import com.sylaza.mobile.util.cipher.MD5;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码视图: 按顺序连起的点(0-8)组成密码, 密码的MD5和业务参数保存在"LocusPassword"配置中
 */
public class LocusPassWordView extends View {

	private static final String PREFS_NAME = "LocusPassword";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_DATA_PARAM = "dataParam";
	/** 出错图案显示的时间(毫秒) */
	private static final long ERROR_SHOW_TIME = 1000;

	/**
	 * Centre x and y of each of the nine points, indexed 0-8 row by row; null until the first
	 * layout.
	 */
	private float[][] points;
	private float radius;
	/**
	 * Indices of the visited points, in order, without duplicates.
	 */
	private List<Integer> selected = new ArrayList<Integer>();
	private boolean error;
	private boolean moving;
	private float moveX, moveY;
	private OnCompleteListener onCompleteListener;

	private Drawable roundOriginal, roundClick, roundClickError, line, lineError, arrow;

	/**
	 * Posted by markError and removed by reset, so a new touch cancels a pending clear.
	 */
	private Runnable clearTask = new Runnable() {
		public void run() {
			reset();
		}
	};

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		roundOriginal = context.getResources().getDrawable(R.drawable.screenlock_round_original);
		roundClick = context.getResources().getDrawable(R.drawable.screenlock_round_click);
		roundClickError = context.getResources().getDrawable(R.drawable.screenlock_round_click_error);
		line = context.getResources().getDrawable(R.drawable.screenlock_line);
		lineError = context.getResources().getDrawable(R.drawable.screenlock_line_error);
		arrow = context.getResources().getDrawable(R.drawable.screenlock_arrow);
	}

	public interface OnCompleteListener {
		void onComplete(String password);
	}

	public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
		this.onCompleteListener = onCompleteListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The grid is a square of three cells that fits the shorter side and is centred. Example:
		// 600x900 gives cell 200, left 0 and top 150, with point 4 at (300, 450).
		float cell = Math.min(w, h) / 3f;
		float left = (w - cell * 3) / 2, top = (h - cell * 3) / 2;
		// Each dot's diameter is half a cell; in the example above the radius is 50.
		radius = cell / 4;
		points = new float[9][];
		for (int i = 0; i < 9; i++) {
			points[i] = new float[] { left + cell * (i % 3 + 0.5f), top + cell * (i / 3 + 0.5f) };
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches before the first layout are not consumed.
		if (points == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch clears the previous pattern, including any error display and its pending
			// clear.
			reset();
			moving = true;
			// fall through
		case MotionEvent.ACTION_MOVE:
			moveX = event.getX();
			moveY = event.getY();
			int index = hit(moveX, moveY);
			// Each point is added once, so passing over it again does not repeat it. Points
			// skipped between two hits are not filled in.
			if (index >= 0 && !selected.contains(index)) {
				selected.add(index);
			}
			break;
		case MotionEvent.ACTION_UP:
			moving = false;
			// An empty pattern reports nothing.
			if (!selected.isEmpty() && onCompleteListener != null) {
				StringBuilder password = new StringBuilder();
				// Example: the top row followed by the centre gives "0124".
				for (int i : selected) {
					password.append(i);
				}
				onCompleteListener.onComplete(password.toString());
			}
			break;
		}
		invalidate();
		return true;
	}

	private int hit(float x, float y) {
		// Returns the first point within 1.5 radii; with radius 50 that is 75 px. Points sit 4
		// radii apart, so hit zones never overlap.
		for (int i = 0; i < points.length; i++) {
			// 触摸点在圆点半径的1.5倍以内即选中
			if (Math.hypot(x - points[i][0], y - points[i][1]) < radius * 1.5) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (points == null) {
			return;
		}
		Drawable lineDrawable = error ? lineError : line;
		for (int i = 0; i < selected.size(); i++) {
			float[] from = points[selected.get(i)];
			if (i + 1 < selected.size()) {
				float[] to = points[selected.get(i + 1)];
				drawLine(canvas, lineDrawable, from[0], from[1], to[0], to[1]);
			} else if (moving) {
				drawLine(canvas, lineDrawable, from[0], from[1], moveX, moveY);
			}
		}
		for (int i = 0; i < points.length; i++) {
			// Unselected points use the original drawable. Selected points use the error drawable
			// when error is set.
			Drawable round = !selected.contains(i) ? roundOriginal : error ? roundClickError : roundClick;
			round.setBounds((int) (points[i][0] - radius), (int) (points[i][1] - radius),
					(int) (points[i][0] + radius), (int) (points[i][1] + radius));
			round.draw(canvas);
		}
		// 箭头指向下一个点
		for (int i = 0; i + 1 < selected.size(); i++) {
			float[] from = points[selected.get(i)];
			float[] to = points[selected.get(i + 1)];
			canvas.save();
			canvas.translate(from[0], from[1]);
			// Rotating the canvas about the start point lets the arrow be drawn along the x axis.
			canvas.rotate((float) Math.toDegrees(Math.atan2(to[1] - from[1], to[0] - from[0])));
			int a = (int) (radius / 4);
			// The arrow is a square half a radius wide, centred half a radius from the point's
			// centre toward the next point.
			arrow.setBounds((int) (radius / 2) - a, -a, (int) (radius / 2) + a, a);
			arrow.draw(canvas);
			canvas.restore();
		}
	}

	private void drawLine(Canvas canvas, Drawable d, float x1, float y1, float x2, float y2) {
		canvas.save();
		canvas.translate(x1, y1);
		canvas.rotate((float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1)));
		// Lines are a quarter radius thick, and never thinner than 2 pixels.
		int half = Math.max(1, (int) (radius / 8));
		// The drawable is stretched from the origin to the segment length, which after rotation
		// reaches (x2, y2).
		d.setBounds(0, -half, (int) Math.hypot(x2 - x1, y2 - y1), half);
		d.draw(canvas);
		canvas.restore();
	}

	/**
	 * 清除已画的图案
	 */
	public void reset() {
		// Removing clearTask first stops a pending markError timeout from clearing a newer
		// pattern.
		removeCallbacks(clearTask);
		selected.clear();
		error = false;
		invalidate();
	}

	/**
	 * 以出错样式显示当前图案, 片刻后清除
	 */
	public void markError() {
		error = true;
		invalidate();
		// The pattern stays visible for one second before clearTask resets it; a touch before then
		// resets it sooner.
		postDelayed(clearTask, ERROR_SHOW_TIME);
	}

	private SharedPreferences getPreferences() {
		// Mode 0 is MODE_PRIVATE.
		return getContext().getSharedPreferences(PREFS_NAME, 0);
	}

	/**
	 * 图案密码与保存的MD5是否一致
	 */
	public boolean verifyPassword(String password) {
		try {
			// Hashing failures are logged and count as a mismatch.
			return MD5.hexDigest(password).equals(getPreferences().getString(KEY_PASSWORD, ""));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 保存新的密码(MD5)和业务参数
	 */
	public void resetPassWord(String md5Password, String dataParam) {
		// verifyPassword compares MD5.hexDigest of the pattern with this stored value, so the
		// caller must supply the hash in that same form. commit writes synchronously on the
		// calling thread.
		getPreferences().edit().putString(KEY_PASSWORD, md5Password).putString(KEY_DATA_PARAM, dataParam).commit();
	}

	/**
	 * 清除保存的密码和业务参数
	 */
	public void removePassWord() {
		// Once both keys are removed, verifyPassword compares against its empty default.
		getPreferences().edit().remove(KEY_PASSWORD).remove(KEY_DATA_PARAM).commit();
	}
}
