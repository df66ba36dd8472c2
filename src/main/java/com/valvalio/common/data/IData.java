package com.valvalio.common.data;

import java.util.Map;

/**
 * 数据对象：键值对，toString 输出 JSON 文本
 */
@SuppressWarnings("rawtypes")
public interface IData extends Map {

	/**
	 * In DataMap a missing key gives null here and 0 from the number getters.
	 */
	public String getString(String name);

	public int getInt(String name);

	public double getDouble(String name);
}
