package com.valvalio.common.json;

/***************************************************************************************
 * JSON与String的转换规则
 * 
 *
 */
public interface JSONString {
	/**
	 * @return The JSON text.
	 */
	public String toJSONString();
}
