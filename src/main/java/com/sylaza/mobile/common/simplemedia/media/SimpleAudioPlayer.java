/*
 * A bound Android service that owns one MediaPlayer and plays a single current file. Its controls
 * are reachable only through the private MediaIBinder returned from onBind. play reloads
 * mediaFile, prepares it synchronously, and starts from the stored position in the prepared
 * callback. pause saves the position and sets pauseFlg so keepOn can resume; otherwise keepOn and
 * reset restart from zero. An optional phone-state listener pauses on ringing and, if asked,
 * replays from the saved position when the line goes idle.
 */
package com.sylaza.mobile.common.simplemedia.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;

public class SimpleAudioPlayer extends Service {

	private MediaPlayer mediaPlayer;
	/**
	 * True only after a pause that actually paused, until the next keepOn or completion.
	 */
	private boolean pauseFlg;
	private boolean onPhoneIdlePlay;
	/**
	 * Milliseconds offset applied by PreparedListener, and the spot saved by pause or by a ringing
	 * call.
	 */
	private int position;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private File mediaFile;
	/**
	 * Set once and never cleared, so only the first openPhoneListener call registers a listener.
	 */
	private boolean hasOpenPhoneListener;
	private OnInterrupedtListener onInterrupedtListener;
	private PhoneListener phoneListener;

	@Override
	public void onCreate() {
		// Created before any client binds, so every binder call finds a player.
		mediaPlayer = new MediaPlayer();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i("Test", "服务被销毁！");
		// Unregistered before the player is released, so no later call-state callback reaches a
		// null mediaPlayer.
		if (phoneListener != null) {
			TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telMgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			phoneListener = null;
		}
		mediaPlayer.release();
		mediaPlayer = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// The returned binder forwards every call to this service's private methods, so all
		// clients share one MediaPlayer and its fields.
		return new MediaIBinder();
	}

	private final class MediaIBinder extends SAudioPlayer {

		@Override
		public void play() {
			play(0);
		}

		@Override
		public void play(int position) {
			SimpleAudioPlayer.this.play(position);

		}
		@Override
		public void play(int initPosition,File file) {
			setFile(file);
			// setFile's result is ignored here: the file is always reloaded and played from
			// initPosition.
			this.play(initPosition);
		}
		@Override
		public void pause() {
			SimpleAudioPlayer.this.pause();
		}

		@Override
		public void keepOn() {
			SimpleAudioPlayer.this.keepOn();
		}

		@Override
		public void stop() {
			SimpleAudioPlayer.this.stop();
		}

		@Override
		public void reset() {
			SimpleAudioPlayer.this.reset();
		}

		@Override
		public boolean setFile(File file) {
			return SimpleAudioPlayer.this.setFile(file);
		}

		@Override
		public boolean fileExist() {
			return SimpleAudioPlayer.this.fileExist();
		}

		@Override
		public int getCurrentPosition() {
			return SimpleAudioPlayer.this.getCurrentPosition();
		}

		@Override
		public void openPhoneListener(boolean onPhoneIdlePlay) {
			SimpleAudioPlayer.this.openPhoneListener(onPhoneIdlePlay);
		}

		@Override
		public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
			SimpleAudioPlayer.this.setOnCompletionListener(listener);
		}

		@Override
		public int getAudioSessionId() {
			return SimpleAudioPlayer.this.getAudioSessionId();
		}

		@Override
		public void setOnInterruptedListener(
				OnInterrupedtListener onInterrupedtListener) {
			SimpleAudioPlayer.this
					.setOnInterruptedListener(onInterrupedtListener);
		}

	}

	private void setOnInterruptedListener(
			OnInterrupedtListener onInterrupedtListener) {
		this.onInterrupedtListener = onInterrupedtListener;
	}

	private int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}

	private int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	/**
	 * 当前音频文件是否存在
	 */
	private boolean fileExist() {
		// mediaFile starts null, so setFile must have been called first.
		return mediaFile.exists();
	}

	/**
	 * 为播放器设置播放文件
	 * 
	 * @param file
	 *            音频文件
	 * @return true ： 前后一致，false:不一致
	 */
	private boolean setFile(File file) {
		// File.equals compares pathnames: passing the same path twice returns true and leaves
		// mediaFile alone, while a new path returns false and replaces it.
		boolean flg = file.equals(mediaFile);
		if (!flg) {
			mediaFile = file;
		}
		return flg;
	}

	private void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		this.onCompletionListener = onCompletionListener;
	}

	/**
	 * 播放监听器
	 * 
	 */
	private final class PreparedListener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Reached from play() when the player reports the prepared state after its synchronous
			// prepare (the event is handled on the player's looper, after this listener is set).
			mediaPlayer.start();
			// A position of 0 skips seeking; for play(5000), playback starts and then jumps to
			// 5000 ms.
			if (position > 0) {
				mediaPlayer.seekTo(position);
			}
		}
	}

	/**
	 * 从指定的位置开始播放
	 * 
	 * @param playMsec
	 *            声音开始播放的位置
	 */
	private void play(int playMsec) {
		try {
			// If the file is missing, nothing happens: no error, no callbacks.
			if (mediaFile.exists()) {
				// MediaPlayer accepts setDataSource only in its Idle state, which reset restores
				// from any earlier state.
				mediaPlayer.reset();// 把各项参数恢复到初始状态
				mediaPlayer.setDataSource(mediaFile.getAbsolutePath());
				mediaPlayer.prepare();
				position = playMsec;
				mediaPlayer.setOnPreparedListener(new PreparedListener());
				/**
				 * 播放完成监听器
				 */
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// Clearing pauseFlg makes a keepOn after completion restart from 0
								// instead of calling start on a finished player.
								pauseFlg = false;
								if (onInterrupedtListener != null) {
									onInterrupedtListener.onInterrupted();
								}
								if (onCompletionListener != null) {
									onCompletionListener.onCompletion(mp);
								}
							}
						});
			}
		} catch (Exception e) {
			// A failed setDataSource or prepare is only printed, and the player stays in whatever
			// state it reached.
			e.printStackTrace();
		}
	}

	/**
	 * 停止播放
	 */
	private void stop() {
		// The interruption listener fires even when nothing is playing.
		if (onInterrupedtListener != null) {
			onInterrupedtListener.onInterrupted();
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	/**
	 * 暂停播放
	 */
	private void pause() {
		// The listener fires first in every case, but position and pauseFlg change only when
		// playback was actually running.
		if (onInterrupedtListener != null) {
			onInterrupedtListener.onInterrupted();
		}
		if (mediaPlayer.isPlaying()) {
			position = getCurrentPosition();
			mediaPlayer.pause();
			pauseFlg = true;
		}
	}

	/**
	 * 继续播放
	 */
	private void keepOn() {
		// Example: pausing at 3000 ms sets pauseFlg, and keepOn continues from 3000; without a
		// prior pause it reloads and plays from 0.
		if (pauseFlg) {
			mediaPlayer.start();
			pauseFlg = false;
		} else {
			this.play(0);
		}
	}

	/**
	 * 重新播放
	 */
	private void reset() {
		// While playing, this only rewinds; otherwise it does a full reload from 0.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.seekTo(0);
		} else {
			this.play(0);
		}
	}

	/**
	 * 创建一个手机电话监听
	 * 
	 * @param onPhoneIdlePlay
	 *            当电话结束的时候时候要自动重新播放
	 */
	private void openPhoneListener(boolean onPhoneIdlePlay) {
		// Later calls, even with a different flag, are ignored once a listener is registered.
		if (!hasOpenPhoneListener) {
			this.onPhoneIdlePlay = onPhoneIdlePlay; // 设置当电话结束的时候时候重新播放还是停止在当前进度上
			TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			phoneListener = new PhoneListener();
			// Registration also delivers the current state, so with onPhoneIdlePlay set, an idle
			// line triggers play(position) soon after this call.
			telMgr.listen(phoneListener,
					PhoneStateListener.LISTEN_CALL_STATE);
			hasOpenPhoneListener = true;
		}
	}

	/**
	 * 电话状态监听器，以便停止音乐播放
	 */
	private final class PhoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING: // 通话等待接听状态
				// Saves the spot before pause(), which records it again and fires the interruption
				// listener.
				if (mediaPlayer.isPlaying()) {
					position = getCurrentPosition();
					pause();
				}
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:// 通话状态
				break;

			case TelephonyManager.CALL_STATE_IDLE:// 空闲状态
				// Replays from the saved position, for example 3000 ms after a pause there; with
				// the flag off, playback stays paused.
				if (onPhoneIdlePlay) {
					play(position); // 此方法播放
				}
				break;
			}
		}
	}

	/**
	 * Fired on completion, stop and pause, whether or not anything was playing.
	 */
	public abstract static class OnInterrupedtListener {
		public abstract void onInterrupted();
	}

}
