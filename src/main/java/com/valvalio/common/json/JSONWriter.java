package com.valvalio.common.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

/***************************************************************************************
 * 以流的方式写出 JSON 文本：array/endArray、object/endObject、key、value 须配对调用
 * mode: 'i' 初始, 'o' 对象中等待键, 'k' 等待键对应的值, 'a' 数组中, 'd' 完成
 */
public class JSONWriter {
	/**
	 * At most 200 open arrays and objects; push throws beyond that.
	 */
	private static final int MAXDEPTH = 200;

	/** 当前是否需要在下一个值前写逗号 */
	private boolean comma;

	protected char mode;

	/** 嵌套层次：'a' 数组, 'k' 对象 */
	private final char[] stack = new char[MAXDEPTH];

	private int top;

	protected Writer writer;

	public JSONWriter(Writer w) {
		this.comma = false;
		this.mode = 'i';
		this.top = 0;
		this.writer = w;
	}

	private JSONWriter append(String s) throws JSONException {
		if (s == null) {
			throw new JSONException("Null pointer");
		}
		if (this.mode == 'o' || this.mode == 'a') {
			try {
				// Only arrays get their comma here; inside an object, key writes it.
				if (this.comma && this.mode == 'a') {
					this.writer.write(',');
				}
				this.writer.write(s);
			} catch (IOException e) {
				throw new JSONException(e.toString());
			}
			// After a value inside an object, the next call must be key.
			if (this.mode == 'o') {
				this.mode = 'k';
			}
			this.comma = true;
			return this;
		}
		throw new JSONException("Value out of sequence.");
	}

	public JSONWriter array() throws JSONException {
		if (this.mode == 'i' || this.mode == 'o' || this.mode == 'a') {
			// Pushed before writing, so append runs in array mode and puts a comma before it when
			// it follows a sibling.
			this.push('a');
			this.append("[");
			this.comma = false;
			return this;
		}
		throw new JSONException("Misplaced array.");
	}

	private JSONWriter end(char m, char c) throws JSONException {
		if (this.mode != m) {
			throw new JSONException(m == 'a' ? "Misplaced endArray." : "Misplaced endObject.");
		}
		this.pop(m);
		try {
			this.writer.write(c);
		} catch (IOException e) {
			throw new JSONException(e.toString());
		}
		// A following sibling or key will write a separating comma.
		this.comma = true;
		return this;
	}

	public JSONWriter endArray() throws JSONException {
		return this.end('a', ']');
	}

	public JSONWriter endObject() throws JSONException {
		return this.end('k', '}');
	}

	public JSONWriter key(String s) throws JSONException {
		if (s == null) {
			throw new JSONException("Null key.");
		}
		if (this.mode == 'k') {
			try {
				if (this.comma) {
					this.writer.write(',');
				}
				// JSONObject.quote adds the quotes and escapes; comma is reset so the value adds
				// none.
				this.writer.write(JSONObject.quote(s));
				this.writer.write(':');
				this.comma = false;
				this.mode = 'o';
				return this;
			} catch (IOException e) {
				throw new JSONException(e.toString());
			}
		}
		throw new JSONException("Misplaced key.");
	}

	public JSONWriter object() throws JSONException {
		// At top level the object is treated as an object value, so append accepts it.
		if (this.mode == 'i') {
			this.mode = 'o';
		}
		if (this.mode == 'o' || this.mode == 'a') {
			// Appended before the push, so the comma rule of the enclosing array still applies.
			this.append("{");
			this.push('k');
			this.comma = false;
			return this;
		}
		throw new JSONException("Misplaced object.");
	}

	private void pop(char c) throws JSONException {
		if (this.top <= 0 || this.stack[this.top - 1] != c) {
			throw new JSONException("Nesting error.");
		}
		this.top -= 1;
		// Returns to the enclosing level's mode, or to 'd' once the outermost value closes; after
		// 'd' every write throws.
		this.mode = this.top == 0 ? 'd' : this.stack[this.top - 1];
	}

	private void push(char c) throws JSONException {
		if (this.top >= MAXDEPTH) {
			throw new JSONException("Nesting too deep.");
		}
		this.stack[this.top] = c;
		this.mode = c;
		this.top += 1;
	}

	public JSONWriter value(Object o) throws JSONException {
		if (o == null) {
			// null is written as the JSON literal null.
			return this.append("null");
		}
		if (o instanceof JSONString) {
			return this.append(((JSONString) o).toJSONString());
		}
		if (o instanceof Number) {
			return this.append(JSONObject.numberToString((Number) o));
		}
		if (o instanceof Boolean) {
			return this.append(o.toString());
		}
		// Any other object is written as its quoted toString text.
		return this.append(JSONObject.quote(o.toString()));
	}
}
