/*
 * Records microphone audio into 3GP files inside a given directory, creating a new file named "sr"
 * plus the current milliseconds on each start. isRecord makes repeated start or stop calls do
 * nothing. stop always releases the MediaRecorder, so every start builds a fresh one. Recordings
 * can be listed, or opened in an external app through an ACTION_VIEW intent.
 */
package com.sylaza.mobile.common.simplemedia.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class SimpleAudioRecorder {

	private File storageFile;
	private MediaRecorder mediaRecorder;
	private boolean isRecord;
	private File storageDir;
	private String NAME_PRE = "sr";

	public SimpleAudioRecorder(File storageDir) {
		// 创建保存录音的目录
		if (!storageDir.exists()) {
			// The result of mkdirs is not checked; a failure surfaces later when prepare cannot
			// open the output file.
			storageDir.mkdirs();// 创建目录
		}
		this.storageDir = storageDir;
	}

	public void start() throws IllegalStateException, IOException {
		if (!isRecord) { // 正在录音时不重复开始
			mediaRecorder = new MediaRecorder();// 创建MediaRecorder
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置录音的声音来源
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);// 设置所录制的声音的输出格式,音频的输出格式为3gp
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			// For example, a start at millisecond value 1700000000000 writes sr1700000000000.3gp.
			storageFile = new File(storageDir, NAME_PRE
					+ System.currentTimeMillis() + ".3gp");
			mediaRecorder.setOutputFile(storageFile.getAbsolutePath());// 设置所录制的声音保存的文件位置
			// If prepare or start throws, isRecord stays false, but storageFile already names the
			// new, unwritten file.
			mediaRecorder.prepare();// 准备录制
			mediaRecorder.start();// 开始录制
			isRecord = true;
		}
	}

	public void stop() {
		if (isRecord) {
			// Cleared before stopping, so a stop that throws, as MediaRecorder.stop does when no
			// valid audio was captured, still leaves the recorder idle.
			isRecord = false;
			try {
				mediaRecorder.stop();// 停止录制
			} catch (Exception e) {
			}
		}
		this.release();
	}

	public void release() {
		try {
			// Throws and is ignored when no recorder exists yet, such as a release before any
			// start.
			mediaRecorder.release();// 释放资源
		} catch (Exception e) {
		}
	}

	public File getCurrentFile() {
		return storageFile;
	}

	public File[] getAllFile() {
		// listFiles returns null if the directory is missing or unreadable.
		return storageDir.listFiles();
	}

	public void openPlayer(Context context) {
		this.openPlayer(context, storageFile);
	}

	public void openPlayer(Context context, File file) {
		// Uses storageFile, which is null until the first start.
		Uri uri = Uri.fromFile(file);
		Intent musicIntent = new Intent(Intent.ACTION_VIEW);
		musicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 如没有这句在Activity之外启动该Intent会导致无法启动
		musicIntent.setDataAndType(uri, "audio/mp3");
		context.startActivity(musicIntent);
	}
}
