/*
 * Stand-in for AChartEngine's org.achartengine.chart.BarChart (no registry serves the library):
 * only the bar chart type that the framework's BarChartConstructor names.
 */
package org.achartengine.chart;

public class BarChart {
	public enum Type {
		STACKED
	}
}
