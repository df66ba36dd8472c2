/*
 * Builds Android view animations: the generic factories take explicit values and durations, while
 * the fixed presets use the class's duration constants. Some presets are meant to be paired: the
 * "in" alpha and open presets wait config_shortAnimTime before starting. Run alongside an out or
 * shut preset of the same length, they begin just as it ends.
 */
package com.sylaza.mobile.ui.anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * 动画工具类
 * 
 */
public class AnimationTool {

	/**
	 * Durations in milliseconds, as passed to Animation.setDuration.
	 */
	public static final long	config_longAnimTime		= 500;
	public static final long	config_mediumAnimTime	= 400;
	public static final long	config_shortAnimTime	= 200;

	/**
	 * The argument order differs from TranslateAnimation's constructor, which takes fromX, toX,
	 * fromY, toY; the values are absolute pixel offsets.
	 */
	public static TranslateAnimation createTranslate(float form_x, float form_y, float to_x, float to_y, long time) {
		TranslateAnimation anim = new TranslateAnimation(form_x, to_x, form_y, to_y);
		anim.setDuration(time);
		return anim;
	}

	/**
	 * Rotates from 0 to to_d degrees around a pivot given as fractions of the view's own size,
	 * e.g. 0.5f, 0.5f for its centre.
	 */
	public static RotateAnimation createRotate(float to_d, float to_x, float to_y, long time) {
		RotateAnimation anim = new RotateAnimation(0, to_d, RotateAnimation.RELATIVE_TO_SELF, to_x,
				RotateAnimation.RELATIVE_TO_SELF, to_y);
		anim.setDuration(time);
		return anim;
	}

	/**
	 * Scales from full size (1) to to_x and to_y, pivoting at fractions of the view's size.
	 */
	public static ScaleAnimation createScale(float to_x, float to_y, float piv_x, float piv_y, long time) {
		ScaleAnimation anim = new ScaleAnimation(1, to_x, 1, to_y, ScaleAnimation.RELATIVE_TO_SELF, piv_x,
				ScaleAnimation.RELATIVE_TO_SELF, piv_y);
		anim.setDuration(time);
		return anim;
	}

	public static AlphaAnimation createAlpha(float form_a, float to_a, long time) {
		AlphaAnimation anim = new AlphaAnimation(form_a, to_a);
		anim.setDuration(time);
		return anim;
	}

	/**
	 * Passing true makes every child share the set's interpolator; with no arguments the set is
	 * empty.
	 */
	public static AnimationSet createSet(Animation... items) {
		AnimationSet result = new AnimationSet(true);
		for (Animation item : items) {
			result.addAnimation(item);
		}
		return result;
	}

	/**
	 * Slides in from one parent-width to the left (-1.0) to the resting position while y stays at
	 * 0.
	 */
	public static Animation createInLeft() {
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		anim.setDuration(config_mediumAnimTime);
		return anim;
	}

	public static Animation createOutLeft() {
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		anim.setDuration(config_mediumAnimTime);
		return anim;
	}

	/**
	 * Mirrors createInLeft, entering from one parent-width to the right.
	 */
	public static Animation createInRight() {
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		anim.setDuration(config_mediumAnimTime);
		return anim;
	}

	public static Animation createOutRight() {
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		anim.setDuration(config_mediumAnimTime);
		return anim;
	}

	/**
	 * Squeezes the width to zero around the centre while the height stays full.
	 */
	public static Animation createShut() {
		ScaleAnimation anim = new ScaleAnimation(1.0f, 0.00f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(config_shortAnimTime);
		return anim;
	}

	public static Animation createOpen() {
		ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// The start is delayed by the shut duration, so when run together with createShut the view
		// widens only after the squeeze finishes, 200 ms in.
		anim.setStartOffset(config_shortAnimTime);
		anim.setDuration(config_shortAnimTime);
		return anim;
	}

	/**
	 * Overload without a time argument, fixed to the short duration.
	 */
	public static AlphaAnimation createAlpha(float form,float to) {
	    AlphaAnimation anim = new AlphaAnimation(form, to);
	    anim.setDuration(config_shortAnimTime);
	    return anim;
	}
	
	public static Animation createInAlpha() {
		AlphaAnimation anim = createAlpha(0.0f,1.0f);
		anim.setStartOffset(config_shortAnimTime);
		return anim;
	}

	public static Animation createOutAlpha() {
		AlphaAnimation anim = createAlpha(1.0f,0.0f);
		return anim;
	}
	
	/**
	 * Grows from half size to full around the centre; with fill-after off, the view returns to its
	 * normal state when the animation ends.
	 */
	public static Animation createInScale() {
		ScaleAnimation anim = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(config_shortAnimTime);
		anim.setFillAfter(false);
		return anim;
	}

	public static Animation createOutScale() {
		ScaleAnimation anim = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(config_shortAnimTime);
		anim.setFillAfter(false);
		return anim;
	}
}
