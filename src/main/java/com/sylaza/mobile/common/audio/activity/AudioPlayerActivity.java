/*
 * Plays the audio file whose path arrives in the "path" extra and shows a visualizer for it. When
 * the file exists, the activity binds to AudioPlayerService. Once connected, it hands the file to
 * the binder, builds the visualizer view from the player's audio session, starts playback, and
 * closes itself when playback completes. The binding is undone in onDestroy only if a connection
 * was made.
 */
package com.sylaza.mobile.common.audio.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sylaza.mobile.common.audio.play.AudioPlayerService;
import com.sylaza.mobile.common.audio.play.impl.AudioPlayerBinder;
import com.sylaza.mobile.common.audio.util.SpectrumView;

import java.io.File;

/**
 *
 * <p>Title: AudioPlayerActivity.java</p>
 * <p>Description: 音频播放界面</p>
 */
public class AudioPlayerActivity extends Activity {

	private AudioPlayerBinder audioPlayerBinder = null;
	private Intent result;

	private SpectrumView mVisualizerView;
	private float VISUALIZER_HEIGHT = 100;
	private LinearLayout mLinearLayout;
	private File audioFile;
	private boolean isRegister ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		String audioPath = getIntent().getStringExtra("path");

		result = new Intent();
		// Result code 1 is set up front, so the caller gets it however the activity ends.
		setResult(1,result);

		if (audioPath != null) {
			audioFile = new File(audioPath);
			if (audioFile.exists()) {
				// A missing path or file means no binding and an empty screen.
				bindService(new Intent(this, AudioPlayerService.class), connection, BIND_AUTO_CREATE);
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		if(isRegister){
			unbindService(connection);
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Set here rather than at bindService, so onDestroy unbinds only once a connection was
			// made.
			isRegister = true;
			audioPlayerBinder = (AudioPlayerBinder) service;
			audioPlayerBinder.setAudioFile(audioFile);
			// Finishing on completion closes the screen when the track ends.
			audioPlayerBinder.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					finish();
				}
			});
			showDisplay();
			try {
				audioPlayerBinder.play();
			} catch (Exception e) {
				error(e);
			}
		}
		public void onServiceDisconnected(ComponentName name) {
			audioPlayerBinder.release();
		}
	};

	private void showDisplay(){
		mLinearLayout = new LinearLayout(this);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mVisualizerView = new SpectrumView(this, audioPlayerBinder.getMediaPlayer().getAudioSessionId());
		mVisualizerView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, (int) (VISUALIZER_HEIGHT * getResources().getDisplayMetrics().density)));
		mLinearLayout.addView(mVisualizerView);
		setContentView(mLinearLayout);
	}

	private void error(Exception e){
		e.printStackTrace();
	}

}
