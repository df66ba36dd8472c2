/*
 * Drives the hold-to-record screen with real touch events and checks both outcomes of a hold. A
 * hold below the screen's minimum is dropped: its file is deleted, a toast is shown and the screen
 * stays open. A longer hold finishes the screen with result 1 and the path under "RECORD_PATH".
 * The helper finds the private audioRecorder's mediaRecorder by reflection to confirm recording
 * started and to learn the output path. It then advances the main looper clock between press and
 * release. A second test checks that "auto_play" shows the recording label at once, while a press
 * then starts no recording.
 */
package com.sylaza.mobile.common.audio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.sylaza.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The screen times the hold with System.currentTimeMillis: instrumented, it reads Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sylaza.mobile.common.audio.activity.AudioRecorderActivity")
public class AudioRecorderActivityTest {

	/** Holds the mic button for the given time; the device's microphone writes the file meanwhile. */
	private static File hold(AudioRecorderActivity activity, long millis) throws Exception {
		// Down and up share the same event time t, so the event times play no part in the hold
		// length; only the looper clock moved between them does.
		long t = SystemClock.uptimeMillis();
		activity.findViewById(R.id.micButton).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "audioRecorder"), "mediaRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		File file = new File(shadowOf(recorder).getOutputPath());
		// The shadow recorder writes nothing, so the file is made here; whether it still exists
		// afterwards shows if the screen kept or deleted the recording.
		file.createNewFile();
		assertEquals("松开结束", ((TextView) activity.findViewById(R.id.recordLabel)).getText().toString());
		// idleFor moves Robolectric's clock, which the instrumented screen reads, so the millis
		// passed here are exactly the hold length it measures.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		activity.findViewById(R.id.micButton).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		return file;
	}

	@Test
	public void tooShortIsDroppedThenALongHoldReturnsThePath() throws Exception {
		AudioRecorderActivity activity = Robolectric.buildActivity(AudioRecorderActivity.class).setup().get();
		// 500 ms is under the screen's minimum and 800 ms in the second hold is over it, so the
		// threshold lies between the two.
		File first = hold(activity, 500);
		assertFalse(first.exists());
		assertFalse(activity.isFinishing());
		assertEquals("时间太短了,再来一次吧!", ShadowToast.getTextOfLatestToast());
		assertEquals("按住说话", ((TextView) activity.findViewById(R.id.recordLabel)).getText().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		File second = hold(activity, 800);
		assertTrue(activity.isFinishing());
		// The caller gets result code 1 with the absolute path of the same file the recorder
		// wrote, and that file must survive the finish.
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals(second.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("RECORD_PATH"));
		assertTrue(second.exists());
	}

	@Test
	public void autoPlayOnlyShowsTheRecordingState() {
		// With "auto_play" true the label already shows the recording state before any touch.
		AudioRecorderActivity activity = Robolectric.buildActivity(AudioRecorderActivity.class,
				new Intent().putExtra("auto_play", true)).setup().get();
		assertEquals("松开结束", ((TextView) activity.findViewById(R.id.recordLabel)).getText().toString());
		long t = SystemClock.uptimeMillis();
		activity.findViewById(R.id.micButton).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "audioRecorder"), "mediaRecorder");
		// The test asserts only "not recording", so any other recorder state passes.
		assertFalse(shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RECORDING);
	}
}
