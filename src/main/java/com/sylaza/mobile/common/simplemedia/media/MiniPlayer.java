/*
 * Loads an audio file into a MediaPlayer without ever starting playback, so its length can be
 * read: call setFile, then prepare, and read getDuration only after the prepared listener has
 * fired.
 */
package com.sylaza.mobile.common.simplemedia.media;

import android.media.MediaPlayer;

import java.io.File;

/**
 * 只加载不播放的小播放器, 用来读取音频文件的时长
 */
public class MiniPlayer {

	private MediaPlayer mediaPlayer;
	private File file;

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * 异步加载文件, 加载完成后回调listener, 之后可取时长
	 */
	public void prepare(MediaPlayer.OnPreparedListener listener) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		try {
			// reset returns a reused player to the idle state so a new source can be set on each
			// call; if setting the source fails, the stack trace is printed and the listener never
			// fires.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(file.getAbsolutePath());
			mediaPlayer.setOnPreparedListener(listener);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 时长(毫秒), 在加载完成的回调里读取
	 */
	public int getDuration() {
		return mediaPlayer.getDuration();
	}
}
