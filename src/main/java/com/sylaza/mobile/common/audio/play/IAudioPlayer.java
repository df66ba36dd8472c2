/*
 * Contract for controlling playback of one audio file at a time while exposing its MediaPlayer;
 * only play and reset declare checked exceptions.
 */
package com.sylaza.mobile.common.audio.play;

import android.media.MediaPlayer;

import java.io.File;

public interface IAudioPlayer {

	void play() throws Exception;
	
    void play(int millisecond) throws Exception;
    
    void pause();
    
    void keepOn();
    
    void stop();
    
    void reset() throws Exception;
    
    void setAudioFile(File audioFile);
    
    void release();
    
    MediaPlayer getMediaPlayer();
	
}
