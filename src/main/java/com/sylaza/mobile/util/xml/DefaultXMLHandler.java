package com.sylaza.mobile.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 元素名 → 元素文本；同名元素多次出现时存为 List
 */
public class DefaultXMLHandler extends DefaultHandler {

	private Map<String, Object> config = new HashMap<String, Object>();
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Reset on every start tag, so a parent keeps only the text after its last child.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		text.setLength(0);
		// Elements whose text is empty or only whitespace add nothing, including pure containers.
		if (value.length() == 0) {
			return;
		}
		// Keys are qualified names; the first value is a String, and a repeat turns it into a List
		// in document order.
		Object old = config.get(qName);
		if (old == null) {
			config.put(qName, value);
		} else if (old instanceof List) {
			((List<Object>) old).add(value);
		} else {
			List<Object> list = new ArrayList<Object>();
			list.add(old);
			list.add(value);
			config.put(qName, list);
		}
	}

	public Map<String, Object> getConfig() {
		return config;
	}
}
