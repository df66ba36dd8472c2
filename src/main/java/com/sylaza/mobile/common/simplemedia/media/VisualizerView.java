/*
 * Draws captured audio waveform bytes as a connected polyline across the view.
 * setupVisualizerFxAndUi sizes the view, adds it to a layout and registers a waveform capture
 * listener on the Visualizer. Each capture goes to updateVisualizer, which stores the bytes and
 * invalidates, and onDraw turns the stored bytes into line segments.
 */
package com.sylaza.mobile.common.simplemedia.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 波形视图: 画出Visualizer采到的音频波形
 */
public class VisualizerView extends View {

	private byte[] mBytes;
	private float[] mPoints;
	private Paint mPaint = new Paint();

	public VisualizerView(Context context) {
		super(context);
		mPaint.setStrokeWidth(1f);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.rgb(0, 128, 255));
	}

	public void updateVisualizer(byte[] bytes) {
		mBytes = bytes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBytes == null) {
			return;
		}
		// The point buffer holds four floats (x0, y0, x1, y1) per segment and is reallocated only
		// when a larger capture arrives.
		if (mPoints == null || mPoints.length < mBytes.length * 4) {
			mPoints = new float[mBytes.length * 4];
		}
		int w = getWidth();
		int h = getHeight();
		for (int i = 0; i < mBytes.length - 1; i++) {
			// X positions spread the n-1 segments evenly over the width using integer math; for
			// example, w = 300 with 4 samples gives start x values 0, 100, 200 and end x values
			// 100, 200, 300.
			mPoints[i * 4] = w * i / (mBytes.length - 1);
			// Adding 128 and casting back to byte shifts each sample by half its range before it
			// is scaled around the vertical middle; with h = 200 the y value is 100 + value * 100
			// / 128 in integer math.
			mPoints[i * 4 + 1] = h / 2 + ((byte) (mBytes[i] + 128)) * (h / 2) / 128;
			mPoints[i * 4 + 2] = w * (i + 1) / (mBytes.length - 1);
			mPoints[i * 4 + 3] = h / 2 + ((byte) (mBytes[i + 1] + 128)) * (h / 2) / 128;
		}
		canvas.drawLines(mPoints, 0, (mBytes.length - 1) * 4, mPaint);
	}

	/**
	 * 把波形视图加入布局, 并让visualizer把采到的波形交给它
	 * @param heightDip 视图高度(dip)
	 */
	public static void setupVisualizerFxAndUi(LinearLayout layout, final VisualizerView view, Visualizer visualizer,
			float heightDip, Context context) {
		// Height is converted from dip to pixels by the display density; for example, 50 dip at
		// density 2.0 gives 100 px.
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (heightDip * context.getResources().getDisplayMetrics().density)));
		layout.addView(view);
		// Only waveform data is captured, at half the maximum capture rate; FFT callbacks do
		// nothing.
		visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
			public void onWaveFormDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
				view.updateVisualizer(bytes);
			}

			public void onFftDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
			}
		}, Visualizer.getMaxCaptureRate() / 2, true, false);
	}
}
