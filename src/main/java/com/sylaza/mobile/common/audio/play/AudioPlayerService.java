/*
 * Hosts one shared audio player as a bound service: onCreate registers a call-state listener that
 * stops playback when the phone starts ringing, and onDestroy unregisters that listener and then
 * releases the player.
 */
package com.sylaza.mobile.common.audio.play;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.sylaza.mobile.common.audio.play.impl.AudioPlayerBinder;

public class AudioPlayerService extends Service {
	
	/**
	 * Created with the service and returned by every onBind, so all bound clients drive this same
	 * player.
	 */
	private AudioPlayerBinder binder = new AudioPlayerBinder();
	private PhoneStateListener phoneListener;
	
	public void onCreate() {
        super.onCreate();
        setupPhoneListener();
	}
	
	public void onDestroy() {
        super.onDestroy();
        cleanPhoneListener();
        // The listener is removed first, so a ringing call can no longer reach the player once
        // release has set its MediaPlayer to null.
        binder.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** 监听来电,停止播放音频 */
	private void setupPhoneListener() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telMgr.listen(phoneListener = new PhoneStateListener(){
        	@Override
        	public void onCallStateChanged(int state, String incomingNumber) {
        		// 来电
        		if(state == TelephonyManager.CALL_STATE_RINGING){
        			binder.stop();
        		}
        	}
        }, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/** 停止电话状态监听 */
	private void cleanPhoneListener(){
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// LISTEN_NONE unregisters the listener that setupPhoneListener registered.
		telMgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}
	
}
