/*
 * Builds a pie chart view from chart elements using AChartEngine. The constructor prepares a
 * renderer with one color entry per element and an empty series. constructor(Context) fills the
 * series in the same element order, so renderer entries and slices match up by index. getRenderer
 * and setTitle expose the shared renderer for further settings.
 */
package com.sylaza.mobile.ui.chart;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.sylaza.mobile.ui.chart.util.ColorCategory;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * 饼状构造器
 */
public class PieChartConstructor {

	/**
	 * 饼状图表数据
	 */
	private ChartElement[] chartElements;
	/**
	 * 規則
	 */
	private DefaultRenderer renderer;
	/**
	 * 數據集
	 */
	private CategorySeries series;

	/**
	 * @param chartElements  饼状图表数据
	 */
	public PieChartConstructor(ChartElement[] chartElements) {
		this.chartElements=chartElements;
		initialize();
	}

	/**
	 * 初始化参数
	 */
	private void initialize() {
		// 初始化规则
		initRenderer();
		// 启动数据集
		initCategorySeries();
	}

	/**
	 * 渲染器建立自定义的饼状图的外观对象
	 */
	private void initRenderer() {
		// 初始化
		renderer = new DefaultRenderer();
		// 有序：上左下右
		renderer.setMargins(new int[] { 0, 1, 0, 0 });
		renderer.setZoomButtonsVisible(false);
		renderer.setZoomEnabled(false);
		renderer.setInScroll(true);
		renderer.setChartTitleTextSize(30);
		renderer.setLabelsTextSize(15f);
		renderer.setLabelsColor(Color.BLACK);
		renderer.setShowLegend(true);
		renderer.setLegendTextSize(15f);
		
		/**
		 * 创建一个简单的渲染器（颜色和风格），将应用于饼状图的一部分
		 */
		int len=chartElements.length;
		SimpleSeriesRenderer r;
		for(int i=0;i<len;i++){
			r=new SimpleSeriesRenderer();
			// Zero is treated as unset and falls back to DEFAULT_COLORS by index, wrapping around
			// when there are more elements than default colors.
			if(chartElements[i].getColor()==0)
				r.setColor(ColorCategory.DEFAULT_COLORS[i % ColorCategory.DEFAULT_COLORS.length]);
			else
				r.setColor(chartElements[i].getColor());
			renderer.addSeriesRenderer(r);
		}
	}

	/**
	 * 新的系列例子，系列列表表示的Y值图形
	 */
	private void initCategorySeries() {
		// The series title is empty; slices are added only when a view is built.
		series = new CategorySeries("");
	}

	/**
	 * 构造饼状图表
	 */
	public View constructor(Context context) {
		// Clearing first means repeated calls rebuild the slices instead of appending a second
		// set, with values read from the elements at call time.
		series.clear();
		for (ChartElement chartElement : chartElements) {
			double val=chartElement.getValue();
			// Each label joins category, value and unit; category A with value 12 and unit 元 gives
			// "A (12.0元)", because the value is a double.
			series.add(chartElement.getCategory() + " ("
					+ chartElement.getValue() + chartElement.getUnit() + ")",
					val);
		}
		return ChartFactory.getPieChartView(context, series, renderer);
	}
	/**
	 * 配置渲染器
	 */
	public DefaultRenderer getRenderer() {
		return renderer;
	}
	/**
	 * 设置图标标题
	 */
	public PieChartConstructor setTitle(String title){
		renderer.setChartTitle(title);
		return this;
	}
}
