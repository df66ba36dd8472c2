/*
 * Defines the binder interface that the SimpleAudioPlayer service returns to clients, plus static
 * helpers to bind and unbind it. init binds with BIND_AUTO_CREATE and returns a MediaConnection,
 * which the caller must keep for relese. On connection, the binder is cast to SAudioPlayer and
 * handed to the InitListener. That cast works only for a client in the same process, which
 * receives the service's own binder object.
 */
package com.sylaza.mobile.common.simplemedia.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;

public abstract class SAudioPlayer extends Binder {

	public static MediaConnection init(Context context, InitListener listener) {
		MediaConnection m = new MediaConnection(listener,context);
		Intent service = new Intent(context, SimpleAudioPlayer.class);
		context.bindService(service, m, Context.BIND_AUTO_CREATE);
		return m;
	}

	public static void relese(Context context, MediaConnection m){
		context.unbindService(m);
	}
	
	public static final class MediaConnection implements ServiceConnection {
		
		Context context;
		
		InitListener listener;

		public MediaConnection(InitListener listener, Context context) {
			this.listener = listener;
			this.context = context;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// When the listener opts in, a completion callback is installed that notifies
			// onReleasing and then unbinds itself; it replaces any completion listener set
			// earlier, since the service keeps only one.
			SAudioPlayer sa = ((SAudioPlayer) service);
			if (listener.isAutoRelese()) {
				sa.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						listener.onReleasing();
						relese(context,MediaConnection.this);
					}
				});
			}
			listener.onInited(sa);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this only when the service is lost unexpectedly, not after
			// unbindService, so onBindErr does not fire on a normal release.
			listener.onBindErr();
		}
		
	}
	
	/**
	 * Only onInited must be implemented; by default no auto-release happens and the other
	 * callbacks do nothing.
	 */
	public static abstract class InitListener {
		public abstract void onInited(SAudioPlayer mMediaService);
		
		public boolean isAutoRelese(){
			return false;
		}
		
		public void onReleasing(){
			
		}
		public void onBindErr() {
			
		}
	}
	
	public abstract void play();

	public abstract void play(int position);

	public abstract void play(int initPosition,File audioFile);
	
	public abstract void pause() ;

	public abstract void keepOn() ;

	public abstract void stop() ;

	public abstract void reset();

	/**
	 * The service implementation returns true when the file equals the current one and false after
	 * replacing it.
	 */
	public abstract boolean setFile(File file);

	public abstract boolean fileExist();

	public abstract int getCurrentPosition();

	
	public abstract void openPhoneListener(boolean onPhoneIdlePlay);

	/**
	 * Still used by MediaConnection for its auto-release path.
	 */
	@Deprecated
	public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);


	public abstract int getAudioSessionId();

	public abstract void setOnInterruptedListener(
			SimpleAudioPlayer.OnInterrupedtListener onInterrupedtListener) ;
}
