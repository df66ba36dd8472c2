package com.valvalio.common.json;

import java.io.StringWriter;

/***************************************************************************************
 * 创建用于生成JSONObject并存储成字符串的方法
 * 
 *
 */
public class JSONStringer extends JSONWriter {
	/**
	 * Make a fresh JSONStringer. It can be used to build one JSON text.
	 */
	public JSONStringer() {
		super(new StringWriter());
	}

	/**
	 * Return the JSON text. This method is used to obtain the product of the
	 * JSONStringer instance. It will return <code>null</code> if there was a
	 * problem in the construction of the JSON text (such as the calls to
	 * <code>array</code> were not properly balanced with calls to
	 * <code>endArray</code>).
	 * 
	 * @return The JSON text.
	 */
	@Override
	public String toString() {
		// Only a writer whose mode is 'd' yields text, so an unbalanced array or object call
		// sequence gives null instead of a partial JSON fragment.
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
