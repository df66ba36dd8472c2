/*
 * Hold-to-talk voice recorder screen. Pressing the mic button starts a SimpleAudioRecorder that
 * writes into the app's audio directory. Releasing the button stops it, makes error the default
 * result, then prepares the new file in MiniPlayer to read its duration. A long enough clip
 * finishes the activity with its path and RECORDER_SUC under RECORDER_RS_CODE. A shorter clip is
 * deleted and the user is asked to try again. When the "autoStart" extra is true, no touch
 * handling is installed.
 */
package com.sylaza.mobile.common.simplemedia.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaza.mobile.R;
import com.sylaza.mobile.common.simplemedia.media.MiniPlayer;
import com.sylaza.mobile.common.simplemedia.media.SimpleAudioRecorder;
import com.sylaza.mobile.common.simplemedia.media.SimpleMediaConstant;
import com.sylaza.mobile.util.DirectionUtil;
import com.sylaza.mobile.util.FileUtil;

import java.io.File;

public class SARecorder extends Activity {

	private ImageButton imageBtn;
	private TextView textView;
	private Intent data;
	private SimpleAudioRecorder sar;
	private MiniPlayer miniPlayer;
	/**
	 * Read from RECORDER_RQ_KEY_AUTO; when true, init builds the recorder but wires no button, so
	 * nothing in this class starts recording.
	 */
	private boolean auto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		miniPlayer = new MiniPlayer();
		data = new Intent();
		auto = this.getIntent().getBooleanExtra(
				SimpleMediaConstant.RECORDER_RQ_KEY_AUTO, false);
		setContentView(R.layout.audio_recorder);
		init();
	}

	private void init() {
		String audioPath = DirectionUtil.getInstance(this).getAudioDirection(
				true);
		File dir = new File(audioPath);
		// The SimpleAudioRecorder constructor creates the directory if it does not exist.
		sar = new SimpleAudioRecorder(dir);
		if (!auto) {
			imageBtn = (ImageButton) findViewById(R.id.micButton);
			textView = (TextView) findViewById(R.id.recordLabel);
			imageBtn.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) { // 开始录音
						try {
							sar.start();
						} catch (Exception e) {
							e.printStackTrace();
							data.putExtra(
									SimpleMediaConstant.RECORDER_RS_KEY_MSG,
									SimpleMediaConstant.RECORDER_ERR);
							finish();
						}
						imageBtn.setImageResource(R.drawable.record_mic_press);
						textView.setText(getResources().getString(
								R.string.recording));

					} else if (event.getAction() == MotionEvent.ACTION_UP) { // 停止录音
						sar.stop();
						final File file = sar.getCurrentFile();
						miniPlayer.setFile(file);
						miniPlayer
								.prepare(new MediaPlayer.OnPreparedListener() {

									@Override
									public void onPrepared(MediaPlayer mp) {
										Log.i("Test",
												"时长： "
														+ miniPlayer
																.getDuration());

										// The duration threshold decides the outcome: a reported
										// duration of 500 deletes the file and keeps the screen
										// open; 1200 returns its absolute path with RECORDER_SUC.
										if (miniPlayer.getDuration() > 800) {
											data.putExtra(
													SimpleMediaConstant.RECORDER_RS_KEY_PATH,
													file.getAbsolutePath());
											data.putExtra(
													SimpleMediaConstant.RECORDER_RS_KEY_MSG,
													SimpleMediaConstant.RECORDER_SUC);
											setResult(
													SimpleMediaConstant.RECORDER_RS_CODE,
													data);
											finish();
										} else {
											// Removes any path left from an earlier take so a
											// short retry never returns a stale path.
											data.removeExtra(SimpleMediaConstant.RECORDER_RS_KEY_PATH);
											data.putExtra(
													SimpleMediaConstant.RECORDER_RS_KEY_MSG,
													SimpleMediaConstant.RECORDER_ERR);
											setResult(
													SimpleMediaConstant.RECORDER_RS_CODE,
													data);
											FileUtil.deleteFile(file
													.getAbsolutePath());
											Toast.makeText(
													SARecorder.this
															.getApplicationContext(),
													"时间太短了，再来一次吧！",
													Toast.LENGTH_SHORT).show();
										}
									}
								});
						// Makes error the default again after every release and restores the idle
						// button look; a success result is set only inside the prepared callback.
						data.removeExtra(SimpleMediaConstant.RECORDER_RS_KEY_PATH);
						data.putExtra(SimpleMediaConstant.RECORDER_RS_KEY_MSG,
								SimpleMediaConstant.RECORDER_ERR);
						setResult(SimpleMediaConstant.RECORDER_RS_CODE, data);
						imageBtn.setImageResource(R.drawable.record_mic_normal);
						textView.setText(getResources().getString(
								R.string.pressTip));
					}
					// Returning false leaves the event to the button's own touch handling as well.
					return false;
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		sar.release();
		super.onDestroy();
	}

}
