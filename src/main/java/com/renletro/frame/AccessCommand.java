/*
 * Login frame whose data is a JSON object built from an insertion-ordered key map.
 * CommandFrame.read hands command-0 bodies starting with '{' to parse. getData serialises the map
 * back to UTF-8 JSON, which toBytes then frames.
 */
package com.renletro.frame;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 登录命令（命令字 0）：数据为 JSON 键值；服务器应答带 RESULT_CODE 与 ACCESS_ID。
 */
public class AccessCommand extends CommandFrame {
	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	public AccessCommand put(String key, Object value) {
		fields.put(key, value);
		return this;
	}

	public Object get(String key) {
		return fields.get(key);
	}

	public Integer getResultCode() {
		Object rc = fields.get("RESULT_CODE");
		// A missing RESULT_CODE gives -1. A value that is not a Number throws ClassCastException.
		return rc == null ? Integer.valueOf(-1) : Integer.valueOf(((Number) rc).intValue());
	}

	@Override
	public byte[] getData() {
		return new JSONObject(fields).toString().getBytes(StandardCharsets.UTF_8);
	}

	static AccessCommand parse(byte[] body) throws java.io.IOException {
		AccessCommand cmd = new AccessCommand();
		try {
			JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
			for (Iterator<String> it = json.keys(); it.hasNext();) {
				String key = it.next();
				cmd.put(key, json.get(key));
			}
		} catch (JSONException e) {
			// Malformed JSON surfaces as IOException, the same failure type as stream errors in
			// CommandFrame.read.
			throw new java.io.IOException(e);
		}
		return cmd;
	}
}
