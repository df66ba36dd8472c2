/*
 * Stand-in for AChartEngine's org.achartengine.model.XYMultipleSeriesDataset: the series of an XY chart.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public void addSeries(XYSeries s) {
		series.add(s);
	}

	public int getSeriesCount() {
		return series.size();
	}

	public XYSeries getSeriesAt(int i) {
		return series.get(i);
	}
}
