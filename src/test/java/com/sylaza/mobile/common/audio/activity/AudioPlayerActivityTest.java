/*
 * Runs AudioPlayerActivity with a real AudioPlayerService bound through Robolectric, using a temp
 * file registered with ShadowMediaPlayer as a 1500 ms clip. The activity must show a SpectrumView,
 * play the clip through the binder's MediaPlayer once it is prepared, and finish with result 1
 * when playback ends. A path with no file behind it binds no service, still sets result 1, and
 * leaves the activity open.
 */
package com.sylaza.mobile.common.audio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;

import com.sylaza.mobile.common.audio.play.AudioPlayerService;
import com.sylaza.mobile.common.audio.play.impl.AudioPlayerBinder;
import com.sylaza.mobile.common.audio.util.SpectrumView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

	@Test
	public void playsTheFileThroughTheBoundServiceAndReturnsOneWhenDone() throws Exception {
		File clip = File.createTempFile("clip", ".3gp");
		// MediaInfo(1500, 0) gives a 1500 ms duration and no preparation delay, so two seconds of
		// looper time cover the whole clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class).create();
		AudioPlayerBinder binder = (AudioPlayerBinder) service.get().onBind(null);
		// Binding to this component hands back this binder, so the activity and the test work on
		// the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), binder);

		ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class,
				new Intent().putExtra("path", clip.getAbsolutePath())).setup();
		AudioPlayerActivity activity = controller.get();
		// Idling delivers the pending service connection, so the activity has the binder before
		// its views and player are checked.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content.getChildAt(0) instanceof SpectrumView);

		MediaPlayer player = binder.getMediaPlayer();
		// the device reports the prepared state after prepare(), as the media framework does
		shadowOf(player).invokePreparedListener();
		assertTrue(player.isPlaying());
		// Advancing two seconds passes the clip's 1500 ms end, so completion runs and the activity
		// finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
		// the screen unbinds as it closes, and Android then destroys the service
		controller.pause().stop().destroy();
		service.destroy();
		// Once the service is destroyed, the binder no longer holds a player.
		assertNull(binder.getMediaPlayer());
	}

	@Test
	public void missingFileBindsNothingAndStillAnswersOne() {
		AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class,
				new Intent().putExtra("path", "/no/such/clip.3gp")).setup().get();
		// With no file at the path, no service connection is made.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		assertEquals(1, shadowOf(activity).getResultCode());
		assertFalse(activity.isFinishing());
	}
}
