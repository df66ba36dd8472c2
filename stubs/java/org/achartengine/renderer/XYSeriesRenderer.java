/*
 * Stand-in for AChartEngine's org.achartengine.renderer.XYSeriesRenderer.
 */
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
}
