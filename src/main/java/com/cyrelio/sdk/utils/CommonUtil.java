/*
 * Thin wrappers over JSONObject's opt methods, so a missing key gives a default instead of an
 * exception; the string getter falls back to the empty string.
 */
package com.cyrelio.sdk.utils;

import org.json.JSONObject;

/**
 * 读取服务器 JSON 字段，字段缺失时取默认值。
 */
public class CommonUtil {
    public static String GetJsonStringValue(JSONObject obj, String key) {
        return obj.optString(key, "");
    }

    public static int GetJsonIntValue(JSONObject obj, String key, int defValue) {
        return obj.optInt(key, defValue);
    }

    public static long GetJsonLongValue(JSONObject obj, String key, long defValue) {
        return obj.optLong(key, defValue);
    }
}
