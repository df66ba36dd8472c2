/*
 * Stand-in for AChartEngine's org.achartengine.model.CategorySeries: named values, as pie slices
 * or, through toXYSeries, as bars at x = 1..n.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
	private final String title;
	private final List<String> categories = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	public void clear() {
		categories.clear();
		values.clear();
	}

	public int getItemCount() {
		return values.size();
	}

	public String getCategory(int i) {
		return categories.get(i);
	}

	public double getValue(int i) {
		return values.get(i);
	}

	public XYSeries toXYSeries() {
		XYSeries xy = new XYSeries(title);
		for (int i = 0; i < values.size(); i++) {
			xy.add(i + 1, values.get(i));
		}
		return xy;
	}
}
