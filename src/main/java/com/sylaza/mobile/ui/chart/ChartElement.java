package com.sylaza.mobile.ui.chart;

/**
 * 图表数据构成
 */
public class ChartElement {
	/** 图表元素的类别 */
	private String category;
	/** 图标元素值 */
	private double value;
	/**值所代表的的单位*/
	private String unit;
	/**显示的百分比，注：不用设定*/
	private String percentage;
	/**图表颜色*/
	private int color;

	/**
	 * @param category
	 *            图表元素的类别
	 * @param value
	 *            图标元素值
	 */
	public ChartElement(String category, double value) {
		this.category = category;
		this.value = value;
	}
	/**
	 * @param category
	 *            图表元素的类别
	 * @param value
	 *            图标元素值
	 */
	public ChartElement(String category, double value,String unit) {
		// Unit stays null with the two-argument constructor and is then printed as text by both
		// charts.
		this(category, value);
		this.unit=unit;
	}
	/**
	 * 获取图表元素的类别
	 * @return 类别
	 */
	public String getCategory() {
		return category;
	}
	/**
	 * 获取图标元素值
	 * @return 值
	 */
	public double getValue() {
		return value;
	}
	/**
	 * 获取图标所代表的单位
	 * @return 如，'10元'中的'元'
	 */
	public String getUnit() {
		return unit;
	}
	
	/**
	 * 获取显示的百分比，注：不用设定
	 * @return 百分比
	 */
	public String getPercentage() {
		return percentage;
	}

	/**
	 * 获取图表颜色
	 */
	public int getColor() {
		return color;
	}

	/**
	 * 设置图表颜色
	 */
	public void setColor(int color) {
		this.color = color;
	}
	
}
