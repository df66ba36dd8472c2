/*
 * Records microphone audio into 3GP files under a base directory, a new file for each start, named
 * by the current time in milliseconds. The MediaRecorder is configured up front and replaced after
 * each stop, so start and stop can alternate; release frees the current recorder.
 */
package com.sylaza.mobile.common.audio.record.impl;

import android.media.MediaRecorder;

import com.litesuits.android.log.Log;
import com.sylaza.mobile.common.audio.record.IAudioRecorder;
import com.sylaza.mobile.util.FileUtil;

import java.io.File;

public class AudioRecorder implements IAudioRecorder {

	private MediaRecorder mediaRecorder;
	private File recordFile;
	private String basePath;

	public AudioRecorder(String basePath) {
		this.basePath = basePath;
		initMediaRecorder();
	}

	private void initMediaRecorder() {
		mediaRecorder = new MediaRecorder();
		// MediaRecorder requires the source, then the output format, then the encoder, in this
		// order.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
	}

	@Override
	public void start() throws Exception {
		FileUtil.createDir(basePath);
		// Starting at millisecond 1234567 writes 1234567.3gp under basePath, and getRecordFile
		// returns that file until the next start.
		recordFile = new File(FileUtil.connectFilePath(basePath, System.currentTimeMillis() + ".3gp"));
		Log.i("Test", "$1:" + recordFile.getAbsolutePath());
        mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
        Log.i("Test", "$2:" + mediaRecorder);
		mediaRecorder.prepare();
		Log.i("Test", "$3");
		mediaRecorder.start();
		Log.i("Test", "$4");
	}

	@Override
	public void stop() throws Exception {
		mediaRecorder.stop();
		// A stopped MediaRecorder must be configured again before the next start: use a fresh one.
		mediaRecorder.release();
		initMediaRecorder();
	}

	@Override
	public void release() throws Exception {
		mediaRecorder.release();
	}

	@Override
	public File getRecordFile() {
		return recordFile;
	}
	
}
