/*
 * Stand-in for AChartEngine's org.achartengine.renderer.XYMultipleSeriesRenderer: axes, labels and
 * bar settings that BarChartConstructor sets.
 */
package org.achartengine.renderer;

import java.util.HashMap;
import java.util.Map;

import android.graphics.Color;

/**
 * The grid, margin colour, x label count and colour, y title, y label colours and pan settings are
 * only stored and never drawn, unlike AChartEngine, which applies them.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
	public int marginsColor = Color.TRANSPARENT;
	public boolean displayChartValues, showGridX, showGridY, panX, panY;
	public double xMin, xMax, yMin, yMax, barSpacing;
	public int xLabels = 5, xLabelsColor = Color.LTGRAY;
	public String xTitle = "", yTitle = "";
	public final Map<Double, String> xTextLabels = new HashMap<Double, String>();
	final Map<Integer, Integer> yLabelsColors = new HashMap<Integer, Integer>();

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public void setDisplayChartValues(boolean display) {
		displayChartValues = display;
	}

	public void setXAxisMin(double v) {
		xMin = v;
	}

	public void setXAxisMax(double v) {
		xMax = v;
	}

	public void setYAxisMin(double v) {
		yMin = v;
	}

	public void setYAxisMax(double v) {
		yMax = v;
	}

	public void setShowGridX(boolean show) {
		showGridX = show;
	}

	public void setShowGridY(boolean show) {
		showGridY = show;
	}

	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	public void setXLabels(int count) {
		xLabels = count;
	}

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public void setPanEnabled(boolean x, boolean y) {
		panX = x;
		panY = y;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public void setYLabelsColor(int scale, int color) {
		yLabelsColors.put(scale, color);
	}
}
