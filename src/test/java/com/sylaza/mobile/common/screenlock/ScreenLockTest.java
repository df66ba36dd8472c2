/*
 * Tests setting and using a 3x3 pattern lock on LocusPassWordView, driven by synthesized
 * single-finger strokes. SetScreenLockActivity asks for the pattern twice. Only when both strokes
 * match does it store the MD5 of the point digits and the "dataParam" extra in the "LocusPassword"
 * preferences and finish with SCREEN_LOCK. ScreenUnlockActivity checks a stroke against the stored
 * hash: a wrong one gets a toast, a right one finishes with SCREEN_UNLOCK and the stored
 * dataParam. Its forget button clears the pattern and data and returns SCREEN_UNLOCK_FORGET with
 * the "forgetPageAction" extra.
 */
package com.sylaza.mobile.common.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.sylaza.mobile.R;
import com.sylaza.mobile.common.screenlock.view.LocusPassWordView;
import com.sylaza.mobile.util.cipher.MD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {

	/** Draws a pattern over the 3x3 grid: one finger stroke through the given points (0-8). */
	private static void draw(Activity activity, int... pattern) {
		LocusPassWordView view = (LocusPassWordView) activity.findViewById(R.id.lock_view);
		// The grid is a square of side min(width, height) centred in the view; e.g. a 900x1200
		// view gives cell 300, left 0 and top 150.
		float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
		float left = (view.getWidth() - cell * 3) / 2, top = (view.getHeight() - cell * 3) / 2;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < pattern.length; i++) {
			// Point n sits at column n%3 and row n/3; with cell 300, point 5 (column 2, row 1) is
			// touched at left+750, top+450.
			float x = left + cell * (pattern[i] % 3 + 0.5f), y = top + cell * (pattern[i] / 3 + 0.5f);
			// The first point starts the stroke with a down event and every later point is a move.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == pattern.length - 1) {
				// The up at the last point ends the stroke, which is when the view judges the
				// pattern.
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	private static SharedPreferences prefs(Activity activity) {
		return activity.getSharedPreferences("LocusPassword", 0);
	}

	@Test
	public void patternDrawnTwiceIsStoredAsMd5WithDataParam() throws Exception {
		SetScreenLockActivity activity = Robolectric.buildActivity(SetScreenLockActivity.class,
				new Intent().putExtra("dataParam", "menu=home")).setup().get();
		draw(activity, 0, 1, 2, 5);
		assertEquals("再次绘制解锁图案！", ((TextView) activity.findViewById(R.id.notify)).getText().toString());
		draw(activity, 0, 1, 2, 5);

		assertTrue(activity.isFinishing());
		assertEquals(SetScreenLockActivity.SCREEN_LOCK, shadowOf(activity).getResultCode());
		assertEquals("menu=home", shadowOf(activity).getResultIntent().getStringExtra("dataParam"));
		// Pattern 0,1,2,5 is stored as the MD5 of the digit string "0125".
		assertEquals(MD5.hexDigest("0125"), prefs(activity).getString("password", null));
		assertEquals("menu=home", prefs(activity).getString("dataParam", null));
	}

	@Test
	public void differentSecondPatternIsRefusedAndNothingStored() {
		SetScreenLockActivity activity = Robolectric.buildActivity(SetScreenLockActivity.class).setup().get();
		draw(activity, 0, 1, 2, 5);
		// The second stroke differs from the first, so the screen stays open, shows the mismatch
		// notice and writes no password.
		draw(activity, 6, 4, 2);
		assertFalse(activity.isFinishing());
		assertEquals("与上次绘制不一致，请重新绘制！", ((TextView) activity.findViewById(R.id.notify)).getText().toString());
		assertFalse(prefs(activity).contains("password"));
	}

	@Test
	public void unlockChecksThePatternAndReturnsTheStoredDataParam() throws Exception {
		ScreenUnlockActivity activity = Robolectric.buildActivity(ScreenUnlockActivity.class).setup().get();
		((LocusPassWordView) activity.findViewById(R.id.lock_view)).resetPassWord(MD5.hexDigest("0125"), "menu=home");

		// 0,1,2 is only a prefix of the stored 0,1,2,5 and is still refused.
		draw(activity, 0, 1, 2);
		assertFalse(activity.isFinishing());
		assertEquals("解锁图案错误，请重新输入！", ShadowToast.getTextOfLatestToast());

		draw(activity, 0, 1, 2, 5);
		assertTrue(activity.isFinishing());
		assertEquals(ScreenUnlockActivity.SCREEN_UNLOCK, shadowOf(activity).getResultCode());
		assertEquals("menu=home", shadowOf(activity).getResultIntent().getStringExtra("dataParam"));
	}

	@Test
	public void forgetClearsThePatternAndHandsBackTheForgetAction() throws Exception {
		ScreenUnlockActivity activity = Robolectric.buildActivity(ScreenUnlockActivity.class,
				new Intent().putExtra("forgetPageAction", "ResetPwd")).setup().get();
		LocusPassWordView lockView = (LocusPassWordView) activity.findViewById(R.id.lock_view);
		lockView.resetPassWord(MD5.hexDigest("0125"), "menu=home");

		activity.findViewById(R.id.forget_btn).performClick();
		assertEquals(ScreenUnlockActivity.SCREEN_UNLOCK_FORGET, shadowOf(activity).getResultCode());
		assertEquals("ResetPwd", shadowOf(activity).getResultIntent().getStringExtra("forgetPageAction"));
		// After forget, the old pattern's digit string no longer verifies.
		assertFalse(lockView.verifyPassword("0125"));
		assertFalse(prefs(activity).contains("dataParam"));
	}
}
