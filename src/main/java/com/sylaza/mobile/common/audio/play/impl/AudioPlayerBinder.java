/*
 * Implements the player on a single MediaPlayer, created by the constructor, discarded by release
 * and recreated by the next play. Each play resets the player, loads the chosen file, prepares it
 * synchronously and registers a callback that starts playback and seeks to the requested offset.
 * pauseFlag ties pause to keepOn, so resume acts only after this class paused playback.
 */
package com.sylaza.mobile.common.audio.play.impl;

import android.media.MediaPlayer;
import android.os.Binder;

import com.litesuits.android.log.Log;
import com.sylaza.mobile.common.MobileException;
import com.sylaza.mobile.common.audio.play.IAudioPlayer;

import java.io.File;

public class AudioPlayerBinder extends Binder implements IAudioPlayer {

	private MediaPlayer mediaPlayer;
	private boolean pauseFlag;
	private File audioFile;

	public AudioPlayerBinder() {
		init();
	}
	
	private void init() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
	}
	
	@Override
	public void play() throws Exception {
		play(0);
	}

	@Override
	public void play(final int position) throws Exception {
		// audioFile must be set through setAudioFile first; a missing file fails before the player
		// is touched.
		if (!audioFile.exists()) {
			throw new MobileException("音频文件不存在:" + audioFile);
		}
		init();
		mediaPlayer.reset();
		Log.i("Test", "%1:" + audioFile.getAbsolutePath());
		mediaPlayer.setDataSource(audioFile.getAbsolutePath());
		Log.i("Test", "%2:");
		mediaPlayer.prepare();
		Log.i("Test", "%3:");
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				Log.i("Test", "%4:");
				mediaPlayer.start();
				Log.i("Test", "%5:");
				if (position > 0) {
					mediaPlayer.seekTo(position);
					Log.i("Test", "%6:");
				}
			}
		});
	}

	@Override
	public void pause() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			pauseFlag = true;
		}
	}

	@Override
	public void keepOn() {
		if (pauseFlag) {
			mediaPlayer.start();
			pauseFlag = false;
		}
	}

	@Override
	public void stop() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	@Override
	public void reset() throws Exception {
		// While playing, reset rewinds in place; otherwise it reloads the file from the start via
		// play(0).
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.seekTo(0);
		} else {
			play(0);
		}
	}

	@Override
	public void setAudioFile(File audioFile) {
		// Stopping first keeps the old track from playing on after the file changes.
		stop();
		this.audioFile = audioFile;
	}

	@Override
	public void release() {
		if (mediaPlayer != null) {
			stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

}
