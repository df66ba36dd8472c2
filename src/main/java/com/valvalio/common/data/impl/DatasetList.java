package com.valvalio.common.data.impl;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * IDataset 实现：可由 JSON 数组文本构造，toString 输出 JSON 数组文本
 */
@SuppressWarnings("unchecked")
public class DatasetList extends ArrayList implements IDataset {

	private static final long serialVersionUID = 1L;

	public DatasetList() {
		super();
	}

	public DatasetList(String json) {
		super();
		try {
			// Invalid JSON is rethrown as IllegalArgumentException, which is unchecked.
			addAll(new DatasetList(new JSONArray(json)));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public DatasetList(JSONArray json) throws JSONException {
		super();
		for (int i = 0; i < json.length(); i++) {
			add(DataMap.fromJSON(json.get(i)));
		}
	}

	public IData getData(int index) {
		// An element that is not a JSON object makes this cast throw ClassCastException.
		return (IData) get(index);
	}

	@Override
	public String toString() {
		return DataMap.toJSON(this);
	}
}
