/*
 * Turns JSON text into plain Java values. getValue reads the first JSON value from the text, and
 * toValue walks it recursively, replacing each object with a HashMap and each array with an
 * ArrayList of converted elements. A JSONException while reading or converting makes getValue
 * return null, so a parse failure looks the same as a literal JSON null.
 */
package com.velmero.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON 文本解析为 Java 值：对象为 Map，数组为 List，其余为字符串、数字、布尔或 null
 */
public class AnalysisUtils {

    public static Object getValue(String json) {
        try {
            // Only the first value is read and any text after it is not examined. For example,
            // [1,{"a":null}] gives a List holding 1 and a Map {a=null}.
            return toValue(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toValue(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is the org.json marker for null. Strings, numbers and booleans pass
        // through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
