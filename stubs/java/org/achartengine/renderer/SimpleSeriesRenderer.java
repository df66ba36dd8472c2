/*
 * Stand-in for AChartEngine's org.achartengine.renderer.SimpleSeriesRenderer: the colour of one series or slice.
 */
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
	private int color = 0xff0000ff;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
