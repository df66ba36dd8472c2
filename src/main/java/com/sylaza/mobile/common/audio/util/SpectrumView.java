/*
 * Draws a live bar spectrum for an audio session. The constructor attaches a Visualizer that
 * delivers FFT bytes to onFftDataCapture, which stores them and requests a redraw for onDraw.
 * Detaching the view from its window disables and releases the Visualizer.
 */
package com.sylaza.mobile.common.audio.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.view.View;

/**
 * 频谱视图: 绑定播放器的音频会话, 把FFT数据画成柱状频谱
 */
public class SpectrumView extends View implements Visualizer.OnDataCaptureListener {

	/**
	 * Number of bars the view width is split into.
	 */
	private static final int BARS = 32;

	private Visualizer visualizer;
	private byte[] fft;
	private Paint paint = new Paint();

	public SpectrumView(Context context, int audioSessionId) {
		super(context);
		paint.setColor(Color.rgb(0, 160, 233));
		paint.setAntiAlias(true);
		visualizer = new Visualizer(audioSessionId);
		// Captures at half the maximum rate with FFT data only. Waveform capture is off, so
		// onWaveFormDataCapture receives nothing.
		visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, false, true);
		visualizer.setEnabled(true);
	}

	@Override
	public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
	}

	@Override
	public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
		this.fft = fft;
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Releasing here frees the Visualizer's native audio resources once the view leaves the
		// window.
		visualizer.setEnabled(false);
		visualizer.release();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (fft == null) {
			return;
		}
		float barWidth = (float) getWidth() / BARS;
		// The FFT array holds two bytes per frequency bin, so its bins are spread evenly over
		// BARS. Example: 1024 bytes give 512 bins and a step of 16.
		int step = Math.max(1, fft.length / 2 / BARS);
		// The bin index i*step + 1 skips bin 0, and the loop stops early if the next real and
		// imaginary pair would run past the array.
		for (int i = 0; i < BARS && (i * step + 1) * 2 < fft.length; i++) {
			// 每个频点由实部和虚部两个字节组成
			byte re = fft[(i * step + 1) * 2];
			byte im = fft[(i * step + 1) * 2 + 1];
			float magnitude = (float) Math.hypot(re, im);
			// Magnitude is scaled against 128 and capped at the view height. Example: re 64 and im
			// 0 draw a bar half the height tall.
			float h = Math.min(getHeight(), magnitude / 128f * getHeight());
			// Each bar is inset by one pixel on both sides, leaving a gap between bars.
			canvas.drawRect(i * barWidth + 1, getHeight() - h, (i + 1) * barWidth - 1, getHeight(), paint);
		}
	}
}
