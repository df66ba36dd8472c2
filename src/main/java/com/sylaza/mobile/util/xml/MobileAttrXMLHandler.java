package com.sylaza.mobile.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 收集每个元素名出现过的全部属性名
 */
public class MobileAttrXMLHandler extends DefaultHandler {

	private Map<String, Set<String>> attrs = new HashMap<String, Set<String>>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Elements without attributes get no entry.
		if (attributes.getLength() == 0) {
			return;
		}
		Set<String> names = attrs.get(qName);
		if (names == null) {
			// LinkedHashSet keeps first-seen order and drops repeated names.
			names = new LinkedHashSet<String>();
			attrs.put(qName, names);
		}
		for (int i = 0; i < attributes.getLength(); i++) {
			names.add(attributes.getQName(i));
		}
	}

	public Map<String, Set<String>> getAttrs() {
		return attrs;
	}
}
