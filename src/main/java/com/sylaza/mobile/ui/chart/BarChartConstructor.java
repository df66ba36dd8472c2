/*
 * Turns an array of chart elements into a single-series bar chart view using AChartEngine. The
 * constructor computes the axis limits from the data, then builds the renderer and the dataset.
 * The title, axis-title and color setters later change that same renderer, and
 * constructor(Context) makes a view from the stored renderer and dataset.
 */
package com.sylaza.mobile.ui.chart;

import android.content.Context;
import android.view.View;

import com.sylaza.mobile.ui.chart.util.ColorCategory;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 条形构造器
 */
public class BarChartConstructor {
	/** 显示最大值 */
	public static final double AXIS_MAX_NUM = 10;

	/**
	 * 条形图表数据
	 */
	private ChartElement[] chartElements;

	/**
	 * 规则
	 */
	private XYMultipleSeriesRenderer renderer;

	/**
	 * 数据集
	 */
	private XYMultipleSeriesDataset dataset;

	/**
	 * 条形X轴刻度的轴各种配置
	 */
	private double xAxisMax;
	/**
	 * 条形Y轴刻度的轴各种配置
	 */
	private double yAxisMax;

	/**
	 * @param chartElements
	 *            条形图表数据
	 */
	public BarChartConstructor(ChartElement[] chartElements) {
		// All axis, renderer and dataset setup happens here, so later changes to the array are not
		// shown.
		this.chartElements = chartElements;
		initialize();
	}

	/**
	 * 初始化参数
	 */
	private void initialize() {
		// 初始化X,Y坐标的轴配置
		xAxisMax = chartElements.length + 0.5 < AXIS_MAX_NUM ? chartElements.length + 0.5
				: AXIS_MAX_NUM;
		// X shows at most AXIS_MAX_NUM units: 4 elements give a maximum of 4.5 and 12 give 10,
		// with the remaining bars reached by horizontal panning. Y starts at 0 and its maximum
		// becomes the largest value plus an eighth, so a top value of 80 gives 90 and leaves
		// headroom above the tallest bar. If every value is zero or negative, the maximum stays 0.
		yAxisMax = 0;
		for (ChartElement chartElement : chartElements) {
			if (chartElement.getValue() > yAxisMax) {
				yAxisMax = chartElement.getValue();
			}
		}
		yAxisMax += yAxisMax / 8.0;
		// 初始化渲染
		initRenderer();
		// 启动数据集
		initDataset();
	}

	/**
	 * 渲染器建立自定义的条形外观，图表选项使用此类实例
	 */
	private void initRenderer() {
		renderer = new XYMultipleSeriesRenderer();
		// 设置渲染显示或自定义呈现器独立系列的设置
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(ColorCategory.SlateBlue.getColor());
		renderer.addSeriesRenderer(r);
		// 有序：上左下右
		// 设置图标距画布边缘的距离
		renderer.setMargins(new int[] { 0, 20, 10, 0 });
		// The alpha byte is zero, so the margins are transparent.
		renderer.setMarginsColor(0x00FFFFFF);
		renderer.setZoomButtonsVisible(false);// 设置后 图像将不能放大缩小
		// 设置图表标题字体缩放或外刻比例
		renderer.setChartTitleTextSize(30);
		renderer.setZoomEnabled(false);
		// 是否群标签显示在图表的顶部
		renderer.setDisplayChartValues(true);
		// 设置标签，相交文字等缩放或外刻比例
		renderer.setLabelsTextSize(15f);
		// 设置X.Y坐标的轴配置
		renderer.setXAxisMin(0.5);
		renderer.setXAxisMax(xAxisMax);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(yAxisMax);
		// 以x轴为基底水平网格线是否应显示
		renderer.setShowGridY(false);
		renderer.setShowGridX(true);
		// 栏之间的宽度空间
		renderer.setBarSpacing(0.2);
		// 设置X左边和右边的文本标签数量
		renderer.setXLabels(0);
		// 为X轴添加文本
		int len = chartElements.length;
		// Text labels sit at x = 1 to n, so with the axis starting at 0.5 the first label is half
		// a unit in. setXLabels(0) above hides the numeric labels, leaving only these.
		for (int i = 0; i < len; i++) {
			renderer.addXTextLabel(i + 1,
					String.valueOf(chartElements[i].getCategory()));
		}
		// 显示图例
		renderer.setShowLegend(true);
		// 设置图例文本大小
		renderer.setLegendTextSize(15f);
		renderer.setPanEnabled(true, false);// 左右全能,上下不

		// 不显示网格颜色区
		renderer.setApplyBackgroundColor(false);
		renderer.setBackgroundColor(0x00FFFFFF);
	}

	/**
	 * 新的系列示例，系列列表表示的Y值图形
	 */
	private void initDataset() {
		// The legend title uses only the first element's unit; an empty array gives just the
		// prefix and an empty series.
		dataset = new XYMultipleSeriesDataset();
		// 创建用于生产XYSeries的，设定值
		CategorySeries series = new CategorySeries("单位:"
				+ (chartElements.length > 0 ? chartElements[0].getUnit() : ""));
		for (ChartElement chartElement : chartElements) {
			series.add(chartElement.getCategory(), chartElement.getValue());
		}
		// 在生产图表填充数据集
		dataset.addSeries(series.toXYSeries());
	}

	/**
	 * 构造条形图表
	 */
	public View constructor(Context context) {
		// Each call makes a new view over the same renderer and dataset; with a single series, the
		// STACKED type draws plain bars.
		return ChartFactory.getBarChartView(context, dataset, renderer,
				BarChart.Type.STACKED);
	}

	/**
	 * 设置图标标题
	 */
	public BarChartConstructor setTitle(String title) {
		renderer.setChartTitle(title);
		return this;
	}

	/**
	 * 设置X轴标题
	 */
	public BarChartConstructor setXTitle(String xTitle) {
		renderer.setXTitle(xTitle);
		return this;
	}

	/**
	 * 设置Y轴标题
	 */
	public BarChartConstructor setYTitle(String yTitle) {
		renderer.setYTitle(yTitle);
		return this;
	}

	/**
	 * 设置文本颜色
	 */
	public BarChartConstructor setColor(int color) {
		renderer.setLabelsColor(color);
		renderer.setXLabelsColor(color);
		// Only the Y labels of scale 0 are recolored, the single scale this chart sets up.
		renderer.setYLabelsColor(0, color);
		return this;
	}

}
