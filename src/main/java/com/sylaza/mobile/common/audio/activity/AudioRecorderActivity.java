/*
 * Records a voice clip into the app's audio directory and hands its path back to the caller. In
 * manual mode the microphone button records while held: pressing starts the recorder, and
 * releasing stops it. A clip that is too short is discarded; otherwise the file is returned under
 * RECORD_PATH with result code 1 and the activity closes. The "auto_play" extra selects auto mode,
 * which here only switches the button and label to the recording look. The recorder is released in
 * onDestroy.
 */
package com.sylaza.mobile.common.audio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sylaza.mobile.R;
import com.sylaza.mobile.common.audio.record.impl.AudioRecorder;
import com.sylaza.mobile.ui.helper.HintHelper;
import com.sylaza.mobile.util.DirectionUtil;
import com.sylaza.mobile.util.FileUtil;

import java.io.File;

/**
 *
 * <p>Title: AudioRecorderActivity.java</p>
 * <p>Description: 录音界面</p>
 */
public class AudioRecorderActivity extends Activity {

    /**
     * Shortest recording that is kept, in milliseconds.
     */
    private long MIN_DURATION = 800;
	private ImageButton micButton;
	private TextView textView;
	private AudioRecorder audioRecorder;
	private Intent result;
	private boolean autoPlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder);
		micButton = (ImageButton) findViewById(R.id.micButton);
		textView = (TextView) findViewById(R.id.recordLabel);

		String audioPath = DirectionUtil.getInstance(this).getAudioDirection(true);
		audioRecorder = new AudioRecorder(audioPath);
		autoPlay = getIntent().getBooleanExtra("auto_play", false);

		if (!autoPlay) {
			manualRecording();
		} else {
			autoRecording();
		}
	}

	private void manualRecording() {
		micButton.setOnTouchListener(new View.OnTouchListener() {

			// Press time of the current gesture, read again on release.
			private long start;

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						audioRecorder.start();
					} catch (Exception e) {
						error(e);
					}
					this.start = System.currentTimeMillis();
					micButton.setImageResource(R.drawable.record_mic_press);
					textView.setText(getResources().getString(R.string.recording));

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					long stop = System.currentTimeMillis();

					try {
						audioRecorder.stop();
					} catch (Exception e) {
						error(e);
					}
					micButton.setImageResource(R.drawable.record_mic_normal);
					textView.setText(getResources().getString(R.string.pressTip));

					File file = audioRecorder.getRecordFile();
					// For a press at 1000 ms released at 1500 ms, the 500 ms gap is below 800, so
					// the file is deleted and the user is asked to try again.
					if (stop - start < MIN_DURATION) {
						FileUtil.deleteFile(file.getAbsolutePath());
						HintHelper.tip(AudioRecorderActivity.this, "时间太短了,再来一次吧!");
					} else {
						result = new Intent();
						result.putExtra("RECORD_PATH", file.getAbsolutePath());
						setResult(1, result);

						finish();
					}
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});
	}

	private void autoRecording() {
		micButton.setImageResource(R.drawable.record_mic_press);
		textView.setText(getResources().getString(R.string.recording));
	}

	protected void onDestroy() {
		super.onDestroy();
		// Release errors are only printed, so teardown continues.
		try {
			audioRecorder.release();
		} catch (Exception e) {
			error(e);
		}
	}

	private void error(Exception e){
		e.printStackTrace();
	}

}
