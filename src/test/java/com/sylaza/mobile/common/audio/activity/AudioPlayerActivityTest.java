package com.sylaza.mobile.common.audio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

	@Test
	public void playsTheFileThroughTheBoundServiceAndReturnsOneWhenDone() throws Exception {
		File clip = File.createTempFile("clip", ".3gp");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
		Application app = RuntimeEnvironment.getApplication();
		AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
		AudioPlayerBinder binder = (AudioPlayerBinder) service.onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), binder);

		AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class,
				new Intent().putExtra("path", clip.getAbsolutePath())).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content.getChildAt(0) instanceof SpectrumView);

		MediaPlayer player = binder.getMediaPlayer();
		// the device reports the prepared state after prepare(), as the media framework does
		shadowOf(player).invokePreparedListener();
		assertTrue(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
	}

	@Test
	public void missingFileBindsNothingAndStillAnswersOne() {
		AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class,
				new Intent().putExtra("path", "/no/such/clip.3gp")).setup().get();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		assertEquals(1, shadowOf(activity).getResultCode());
		assertFalse(activity.isFinishing());
	}
}
