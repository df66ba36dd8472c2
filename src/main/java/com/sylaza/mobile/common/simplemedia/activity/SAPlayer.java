/*
 * Plays one audio file, given by the "path" extra, through the bound SimpleAudioPlayer service and
 * shows a Visualizer of its output. The result is preset to PLAYER_ERR under PLAYER_RS_CODE. When
 * the service reports an interruption (completion, pause or stop), the message becomes PLAYER_SUC
 * and the activity finishes. The binder and its connection live in static fields, so a new
 * instance created while mMediaService is still set reuses it instead of binding again. release()
 * clears them and unbinds.
 */
package com.sylaza.mobile.common.simplemedia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.sylaza.mobile.common.simplemedia.media.SAudioPlayer;
import com.sylaza.mobile.common.simplemedia.media.SimpleAudioPlayer;
import com.sylaza.mobile.common.simplemedia.media.SimpleMediaConstant;
import com.sylaza.mobile.common.simplemedia.media.VisualizerView;

import java.io.File;

public class SAPlayer extends Activity {

	private Intent data;
	private LinearLayout mLayout;
	private static SAudioPlayer.MediaConnection m = null;
	private static SAudioPlayer mMediaService = null;
	private File audioFile;
	private Visualizer mVisualizer;
	private VisualizerView mVisualizerView;
	/**
	 * Height of the visualizer strip in dp, handed to VisualizerView.
	 */
	private static final float VISUALIZER_HEIGHT_DIP = 100f;
	private static Context context;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mLayout = new LinearLayout(this);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		context = this.getApplicationContext();
		this.setContentView(mLayout);

		data = new Intent();
		data.putExtra(SimpleMediaConstant.PLAYER_RS_KEY_MSG,
				SimpleMediaConstant.PLAYER_ERR);
		// Set up front so that any exit without an interruption callback reports PLAYER_ERR.
		setResult(SimpleMediaConstant.PLAYER_RS_CODE, data);

		String path = this.getIntent().getStringExtra(
				SimpleMediaConstant.PLAYER_RQ_KEY_PATH);
		if (path != null) {
			audioFile = new File(path);
		}
		if (audioFile != null) {
			// Binding is asynchronous, so setPlay and the first play run inside onInited once the
			// binder arrives; setPlay needs mMediaService.
			if (mMediaService == null) {
				m = SAudioPlayer.init(this.getApplicationContext(),
						new SAudioPlayer.InitListener() {

							@Override
							public void onInited(SAudioPlayer player) {
								mMediaService = player;
								player.openPhoneListener(true);
								setPlay();
								player.play(0, audioFile);
							}
						});
			} else {
				setPlay();
				// setFile returns true for the same file as before, and keepOn then resumes a
				// paused track or restarts from 0; a different file is played from position 0.
				if (mMediaService.setFile(audioFile)) {
					mMediaService.keepOn();
				} else {
					mMediaService.play();
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		// Each step is guarded because mMediaService or mVisualizer is still null if no path was
		// given or binding never completed.
		try {
			mMediaService.pause();
			release();
		} catch (Exception e) {
		}
		try {
			mVisualizer.setEnabled(false);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Static so the binding outlives a single instance; nulling mMediaService makes the next
	 * onCreate bind again, and unbinding uses the application context saved in onCreate, matching
	 * the one used to bind.
	 */
	public static void release() {
		try {
			mMediaService = null;
			SAudioPlayer.relese(context, m);
		} catch (Exception e) {
		}
	}

	/**
	 * Must run only after mMediaService is set, because the visualizer attaches to that player's
	 * audio session id.
	 */
	private void setPlay() {
		mMediaService.setOnInterruptedListener(new SimpleAudioPlayer.OnInterrupedtListener() {

			@Override
			public void onInterrupted() {
				Log.i("Test", "播放中断");
				data.putExtra(SimpleMediaConstant.PLAYER_RS_KEY_MSG,
						SimpleMediaConstant.PLAYER_SUC);
				finish();
			}
		});
		mVisualizerView = new VisualizerView(this);
		mVisualizer = new Visualizer(mMediaService.getAudioSessionId());
		VisualizerView.setupVisualizerFxAndUi(mLayout, mVisualizerView, mVisualizer,
				VISUALIZER_HEIGHT_DIP, this.getApplicationContext());
		mVisualizer.setEnabled(true);
	}

}
