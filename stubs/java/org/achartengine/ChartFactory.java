/*
 * Stand-in for AChartEngine's org.achartengine.ChartFactory (no registry serves the library): builds
 * a View that draws the bars or pie slices of the given data with the renderer's settings.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	/**
	 * The type is ignored: the series stand side by side at each x, whereas AChartEngine's STACKED
	 * type draws them over one another; the View also lacks the touch zoom and pan of
	 * AChartEngine's GraphicalView.
	 */
	public static View getBarChartView(Context context, final XYMultipleSeriesDataset dataset,
			final XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		return new ChartView(context, renderer) {
			void drawChart(Canvas canvas, RectF area, Paint paint) {
				double xRange = renderer.xMax - renderer.xMin, yRange = renderer.yMax - renderer.yMin;
				float slot = (float) (area.width() / xRange);
				float barWidth = slot * (float) (1 - renderer.barSpacing) / Math.max(1, dataset.getSeriesCount());
				paint.setTextAlign(Paint.Align.CENTER);
				for (int s = 0; s < dataset.getSeriesCount(); s++) {
					XYSeries series = dataset.getSeriesAt(s);
					paint.setColor(renderer.getSeriesRendererAt(s).getColor());
					for (int i = 0; i < series.getItemCount(); i++) {
						float cx = area.left + (float) ((series.getX(i) - renderer.xMin) / xRange) * area.width();
						float top = area.bottom - (float) ((series.getY(i) - renderer.yMin) / yRange) * area.height();
						float left = cx - barWidth / 2 + s * barWidth - (dataset.getSeriesCount() - 1) * barWidth / 2;
						canvas.drawRect(left, top, left + barWidth, area.bottom, paint);
						if (renderer.displayChartValues) {
							canvas.drawText(String.valueOf(series.getY(i)), cx, top - 2, paint);
						}
					}
				}
				paint.setColor(renderer.labelsColor);
				canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
				canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);
				for (java.util.Map.Entry<Double, String> label : renderer.xTextLabels.entrySet()) {
					float x = area.left + (float) ((label.getKey() - renderer.xMin) / xRange) * area.width();
					canvas.drawText(label.getValue(), x, area.bottom + renderer.labelsTextSize, paint);
				}
				canvas.drawText(renderer.xTitle, area.centerX(), area.bottom + 2 * renderer.labelsTextSize, paint);
				// Only the first series' title is written as the legend, with no colour key,
				// unlike AChartEngine, which lists every series.
				if (renderer.showLegend && dataset.getSeriesCount() > 0) {
					canvas.drawText(dataset.getSeriesAt(0).getTitle(), area.centerX(), getHeight() - 2, paint);
				}
			}
		};
	}

	/**
	 * No legend is drawn for the pie, even with showLegend set, unlike AChartEngine.
	 */
	public static View getPieChartView(Context context, final CategorySeries series, final DefaultRenderer renderer) {
		return new ChartView(context, renderer) {
			void drawChart(Canvas canvas, RectF area, Paint paint) {
				double total = 0;
				for (int i = 0; i < series.getItemCount(); i++) {
					total += series.getValue(i);
				}
				float radius = Math.min(area.width(), area.height()) * 0.4f;
				RectF oval = new RectF(area.centerX() - radius, area.centerY() - radius, area.centerX() + radius,
						area.centerY() + radius);
				float start = 0;
				for (int i = 0; i < series.getItemCount(); i++) {
					float sweep = (float) (360 * series.getValue(i) / total);
					paint.setColor(renderer.getSeriesRendererAt(i).getColor());
					canvas.drawArc(oval, start, sweep, true, paint);
					double mid = Math.toRadians(start + sweep / 2);
					paint.setColor(renderer.labelsColor);
					canvas.drawText(series.getCategory(i), area.centerX() + (float) Math.cos(mid) * radius * 1.1f,
							area.centerY() + (float) Math.sin(mid) * radius * 1.1f, paint);
					start += sweep;
				}
			}
		};
	}

	/** The chart's view: background, margins and title, then the chart itself. */
	private abstract static class ChartView extends View {
		private final DefaultRenderer renderer;

		ChartView(Context context, DefaultRenderer renderer) {
			super(context);
			this.renderer = renderer;
		}

		abstract void drawChart(Canvas canvas, RectF area, Paint paint);

		@Override
		protected void onDraw(Canvas canvas) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			if (renderer.applyBackgroundColor) {
				canvas.drawColor(renderer.backgroundColor);
			}
			int[] m = renderer.margins;
			RectF area = new RectF(m[1], m[0] + renderer.chartTitleTextSize, getWidth() - m[3],
					getHeight() - m[2] - 3 * renderer.labelsTextSize);
			paint.setTextSize(renderer.chartTitleTextSize);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(renderer.labelsColor);
			canvas.drawText(renderer.chartTitle, getWidth() / 2f, m[0] + renderer.chartTitleTextSize, paint);
			paint.setTextSize(renderer.labelsTextSize);
			drawChart(canvas, area, paint);
		}
	}
}
