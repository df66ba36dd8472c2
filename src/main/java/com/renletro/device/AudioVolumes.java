package com.renletro.device;

import android.content.Context;
import android.media.AudioManager;

import java.util.HashMap;
import java.util.Map;

public final class AudioVolumes {
	/**
	 * STREAM_NOTIFICATION appears twice here. The second entry writes the same map key again, so
	 * savedVolumes holds one entry per distinct stream.
	 */
	public static int[] streamTypes = {
			AudioManager.STREAM_ALARM, // AudioManager.STREAM_ALARM -> audio
										// setting label : Alarm
			AudioManager.STREAM_DTMF, // AudioManager.STREAM_DTMF -> audio
										// setting label : DTMF
			AudioManager.STREAM_MUSIC, // AudioManager.STREAM_MUSIC -> audio
										// setting label : Media
			AudioManager.STREAM_NOTIFICATION, // AudioManager.STREAM_NOTIFICATION
												// -> audio setting label :
												// Notification
			AudioManager.STREAM_NOTIFICATION,
			AudioManager.STREAM_RING, // AudioManager.STREAM_RING -> audio setting
										// label : Incoming call
			AudioManager.STREAM_SYSTEM, // AudioManager.STREAM_SYSTEM -> audio
										// setting label : Touch sounds
			AudioManager.STREAM_VOICE_CALL, // AudioManager.STREAM_VOICE_CALL ->
											// audio setting label : In-call
											// volume
	};
	public static int MODE_NONE = 0;
	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;
	/**
	 * Static and shared by all callers. Each saveVolumes call overwrites the previous values.
	 */
	private static Map savedVolumes = new HashMap();

	public static void saveVolumes(Context context) {
		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		for (int i = 0; i < streamTypes.length; i++) {
			int streamType = streamTypes[i];
			savedVolumes.put(streamType, audio.getStreamVolume(streamType));
		}
	}

}
