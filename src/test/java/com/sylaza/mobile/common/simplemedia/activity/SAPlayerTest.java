/*
 * Tests the SAPlayer screen together with the SimpleAudioPlayer service it binds to. start
 * registers a 1500 ms clip with ShadowMediaPlayer, creates the service directly and makes its
 * binder the answer to bindService, so the activity opened with PLAYER_RQ_KEY_PATH talks to that
 * instance. Playing to the end finishes the screen with PLAYER_RS_CODE and PLAYER_SUC, and leaving
 * early with back gives PLAYER_ERR. A call ringing after the service is destroyed must cause no
 * exception.
 */
package com.sylaza.mobile.common.simplemedia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;

import com.sylaza.mobile.common.simplemedia.media.SimpleAudioPlayer;
import com.sylaza.mobile.common.simplemedia.media.SimpleMediaConstant;
import com.sylaza.mobile.common.simplemedia.media.VisualizerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SAPlayerTest {

	private SimpleAudioPlayer service;

	private ActivityController<SAPlayer> start(File clip) {
		// MediaInfo(1500, 0) gives the clip a 1500 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
		Application app = RuntimeEnvironment.getApplication();
		// The service is kept in a field so the tests can reach its mediaPlayer and call onDestroy
		// themselves.
		service = Robolectric.buildService(SimpleAudioPlayer.class).create().get();
		IBinder binder = service.onBind(null);
		// Without this mapping the activity's bindService would get no binder from this service
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SimpleAudioPlayer.class), binder);
		ActivityController<SAPlayer> controller = Robolectric.buildActivity(SAPlayer.class,
				new Intent().putExtra(SimpleMediaConstant.PLAYER_RQ_KEY_PATH, clip.getAbsolutePath())).setup();
		// Idling the main looper delivers the service connection before the test inspects the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void playsToTheEndAndAnswersSuccess() throws Exception {
		ActivityController<SAPlayer> controller = start(File.createTempFile("clip", ".3gp"));
		SAPlayer activity = controller.get();
		// After start, the private mLayout holds a VisualizerView as its first child.
		LinearLayout layout = ReflectionHelpers.getField(activity, "mLayout");
		assertTrue(layout.getChildAt(0) instanceof VisualizerView);

		MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
		// the device reports the prepared state after prepare(), as the media framework does
		shadowOf(player).invokePreparedListener();
		// The test never calls start, so the prepared callback is what begins playback.
		assertTrue(player.isPlaying());
		// Two seconds is longer than the 1500 ms clip, so playback completes within this idle and
		// the screen finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertTrue(activity.isFinishing());
		assertEquals(SimpleMediaConstant.PLAYER_RS_CODE, shadowOf(activity).getResultCode());
		assertEquals(SimpleMediaConstant.PLAYER_SUC,
				shadowOf(activity).getResultIntent().getIntExtra(SimpleMediaConstant.PLAYER_RS_KEY_MSG, 0));
		// The activity is driven through pause, stop and destroy in that order.
		controller.pause().stop().destroy();
	}

	@Test
	public void leavingBeforePlaybackEndsAnswersError() throws Exception {
		ActivityController<SAPlayer> controller = start(File.createTempFile("clip", ".3gp"));
		SAPlayer activity = controller.get();
		// back finishes the screen; the result is handed over at that moment
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(SimpleMediaConstant.PLAYER_RS_CODE, shadowOf(activity).getResultCode());
		assertEquals(SimpleMediaConstant.PLAYER_ERR,
				shadowOf(activity).getResultIntent().getIntExtra(SimpleMediaConstant.PLAYER_RS_KEY_MSG, 0));
		controller.pause().stop().destroy();
	}

	@Test
	public void aCallRingingAfterThePlayerServiceEndedIsLeftAlone() throws Exception {
		ActivityController<SAPlayer> controller = start(File.createTempFile("clip", ".3gp"));
		// The activity is destroyed and then the service, so the phone-state change arrives after
		// both have ended; the test passes as long as nothing throws.
		controller.pause().stop().destroy();
		service.onDestroy();
		TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// setCallState tells any registered phone-state listeners, and the idle that follows runs
		// them on the main looper.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
