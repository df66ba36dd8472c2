package com.sylaza.mobile.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 元素名 → 该元素各次出现的属性表；属性名取第一遍收集的全集，缺的属性记为 ""
 */
public class MobileXMLHandler extends DefaultHandler {

	private Map<String, Set<String>> attrs;
	private Map<String, List<Map<String, String>>> config = new HashMap<String, List<Map<String, String>>>();

	public MobileXMLHandler(Map<String, Set<String>> attrs) {
		this.attrs = attrs;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Expects the map from MobileAttrXMLHandler run over the same document; elements missing
		// from it are skipped.
		Set<String> names = attrs.get(qName);
		if (names == null) {
			return;
		}
		Map<String, String> item = new HashMap<String, String>();
		for (String name : names) {
			String value = attributes.getValue(name);
			// Every item of one element name has the same keys; a missing attribute reads the same
			// as an empty one.
			item.put(name, value == null ? "" : value);
		}
		List<Map<String, String>> list = config.get(qName);
		if (list == null) {
			list = new ArrayList<Map<String, String>>();
			config.put(qName, list);
		}
		list.add(item);
	}

	public Map<String, List<Map<String, String>>> getConfig() {
		return config;
	}
}
