package com.valvalio.common.data.impl;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.json.JSONStringer;
import com.valvalio.common.json.JSONWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * IData 实现：可由 JSON 文本构造，toString 输出 JSON 文本
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class DataMap extends HashMap implements IData {

	private static final long serialVersionUID = 1L;

	public DataMap() {
		super();
	}

	public DataMap(String json) throws JSONException {
		this(new JSONObject(json));
	}

	public DataMap(JSONObject json) throws JSONException {
		super();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Nested objects and arrays become DataMap and DatasetList, so typed getters and
			// toString work at every depth.
			put(key, fromJSON(json.get(key)));
		}
	}

	static Object fromJSON(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return new DataMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			return new DatasetList((JSONArray) value);
		} else if (value == JSONObject.NULL) {
			// JSON null becomes Java null, so containsKey is true while get returns null.
			return null;
		}
		return value;
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public int getInt(String name) {
		Object value = get(name);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		// A missing key or "" gives 0; other non-numeric text throws NumberFormatException. A
		// Number truncates: 2.9 gives 2.
		return value == null || "".equals(value) ? 0 : Integer.parseInt(value.toString());
	}

	public double getDouble(String name) {
		Object value = get(name);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		return value == null || "".equals(value) ? 0 : Double.parseDouble(value.toString());
	}

	static void write(JSONWriter writer, Object value) throws JSONException {
		if (value instanceof Map) {
			writer.object();
			for (Object o : ((Map) value).entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				// Keys go through String.valueOf, so a null key is written as "null".
				writer.key(String.valueOf(entry.getKey()));
				write(writer, entry.getValue());
			}
			writer.endObject();
		} else if (value instanceof List) {
			writer.array();
			for (Object item : (List) value) {
				write(writer, item);
			}
			writer.endArray();
		} else {
			// Everything else, including null, goes through JSONWriter.value.
			writer.value(value);
		}
	}

	static String toJSON(Object value) {
		JSONStringer stringer = new JSONStringer();
		try {
			write(stringer, value);
		} catch (JSONException e) {
			// Wrapped so that toString need not declare JSONException.
			throw new RuntimeException(e);
		}
		return stringer.toString();
	}

	@Override
	public String toString() {
		return toJSON(this);
	}
}
