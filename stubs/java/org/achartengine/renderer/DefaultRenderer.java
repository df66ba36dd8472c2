/*
 * Stand-in for AChartEngine's org.achartengine.renderer.DefaultRenderer: the chart-wide settings
 * that the framework's chart constructors set. Zoom, scroll and pan are touch behaviour that this
 * stand-in does not offer; those setters keep the value only. The fields are read by the drawing
 * in org.achartengine.ChartFactory.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;

public class DefaultRenderer {
	public String chartTitle = "";
	public float chartTitleTextSize = 15;
	public float labelsTextSize = 10;
	public int labelsColor = Color.LTGRAY;
	public boolean showLegend = true;
	public float legendTextSize = 12;
	public int[] margins = { 20, 30, 10, 20 };
	public boolean applyBackgroundColor;
	public int backgroundColor = Color.BLACK;
	boolean zoomButtonsVisible, zoomEnabled = true, inScroll;
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();

	public void addSeriesRenderer(SimpleSeriesRenderer r) {
		renderers.add(r);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int i) {
		return renderers.get(i);
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setZoomButtonsVisible(boolean visible) {
		zoomButtonsVisible = visible;
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}

	public void setInScroll(boolean inScroll) {
		this.inScroll = inScroll;
	}
}
