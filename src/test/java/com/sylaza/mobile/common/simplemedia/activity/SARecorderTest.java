/*
 * Drives the recorder activity's mic button with synthetic touches and checks what it hands back
 * to its caller. The record helper fixes the duration that media playback reports, presses the
 * button, and reads the activity's private recorder to find its output file. It then creates that
 * file, releases the button and drains the main looper, so the result is settled before any
 * assertion. A reported 1500 ms recording finishes the activity with the success code and the
 * file's path, while a reported 800 ms one deletes the file, shows a toast and leaves an error
 * result with no path while the activity stays open.
 */
package com.sylaza.mobile.common.simplemedia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sylaza.mobile.R;
import com.sylaza.mobile.common.simplemedia.media.SimpleAudioRecorder;
import com.sylaza.mobile.common.simplemedia.media.SimpleMediaConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SARecorderTest {

	/** A hold on the mic button; the recording comes out as long as the device reports. */
	private static File record(SARecorder activity, int recordedMillis) throws Exception {
		// Every media source now reports recordedMillis as its duration, which is the length the
		// activity sees for the file it has just recorded.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(recordedMillis, 0));
		long t = SystemClock.uptimeMillis();
		activity.findViewById(R.id.micButton).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Read between press and release: the press has started a recording and named its file,
		// and this private field is how the test learns that path.
		File file = ((SimpleAudioRecorder) ReflectionHelpers.getField(activity, "sar")).getCurrentFile();
		// The file is made on disk so the short case can show that it was deleted.
		file.createNewFile();
		activity.findViewById(R.id.micButton).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		// Runs what the release queued on the main looper; the result, finishing and toast checks
		// all read state set by that work.
		shadowOf(Looper.getMainLooper()).idle();
		return file;
	}

	@Test
	public void recordingLongerThan800msIsReturned() throws Exception {
		SARecorder activity = Robolectric.buildActivity(SARecorder.class).setup().get();
		File file = record(activity, 1500);
		assertTrue(activity.isFinishing());
		assertEquals(SimpleMediaConstant.RECORDER_RS_CODE, shadowOf(activity).getResultCode());
		Intent data = shadowOf(activity).getResultIntent();
		assertEquals(SimpleMediaConstant.RECORDER_SUC, data.getIntExtra(SimpleMediaConstant.RECORDER_RS_KEY_MSG, 0));
		assertEquals(file.getAbsolutePath(), data.getStringExtra(SimpleMediaConstant.RECORDER_RS_KEY_PATH));
	}

	@Test
	public void shortRecordingIsDeletedAndAnswersError() throws Exception {
		SARecorder activity = Robolectric.buildActivity(SARecorder.class).setup().get();
		// 800 ms is answered as too short, so a recording must be longer than 800 ms, not equal to
		// it, to be kept.
		File file = record(activity, 800);
		assertFalse(file.exists());
		assertFalse(activity.isFinishing());
		assertEquals("时间太短了，再来一次吧！", ShadowToast.getTextOfLatestToast());
		Intent data = shadowOf(activity).getResultIntent();
		assertEquals(SimpleMediaConstant.RECORDER_ERR, data.getIntExtra(SimpleMediaConstant.RECORDER_RS_KEY_MSG, 0));
		assertNull(data.getStringExtra(SimpleMediaConstant.RECORDER_RS_KEY_PATH));
	}

	@Test
	public void autoStartLeavesTheButtonUnwired() {
		SARecorder activity = Robolectric.buildActivity(SARecorder.class,
				new Intent().putExtra(SimpleMediaConstant.RECORDER_RQ_KEY_AUTO, true)).setup().get();
		long t = SystemClock.uptimeMillis();
		activity.findViewById(R.id.micButton).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertNull(((SimpleAudioRecorder) ReflectionHelpers.getField(activity, "sar")).getCurrentFile());
	}
}
