/*
 * Loads an XML file once, in the constructor, into a map built by DefaultXMLHandler, and answers
 * lookups from that map. parse tries the classpath first, falls back to a file path, and wraps any
 * failure in MobileException. A key maps either to a single value or to a List. getValue picks a
 * list element by index, and getList returns only list values.
 */
package com.sylaza.mobile.util.xml;

import com.sylaza.mobile.common.MobileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class DefaultXML {

	private Map config;
	private InputStream inStream;
	
	public DefaultXML(String path){
		config = parse(path);
	}
	
	public String getValue(String key){
		return getValue(key, 0);
	}
	
	@SuppressWarnings("rawtypes")
	public String getValue(String key, int seq){
		// A missing key gives an empty string rather than null.
		Object value = config.get(key) == null ? "" : config.get(key);
		if(value instanceof List){
			List list = (List)value;
			// If seq is outside the list this throws IndexOutOfBoundsException; for a single value
			// seq is ignored.
			return list.get(seq).toString();
		}
		
		return value.toString();
	}
	
	@SuppressWarnings("rawtypes")
	public List getList(String key){
		Object value = config.get(key);
		// A missing key or a single value gives null.
		value = value instanceof List ? (List)value : null;
		return (List)value;
	}
	
	public Map getConfig(){
		return config;
	}
	
	@SuppressWarnings("rawtypes")
	private Map parse(String path){
		InputStream inStream = DefaultXML.class.getClassLoader().getResourceAsStream(path);
		try {
			if(inStream == null){
				// When the path is not found on the classpath it is read as a file path; a missing
				// file throws and is wrapped below.
				inStream = new FileInputStream(new File(path));
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			DefaultXMLHandler handler = new DefaultXMLHandler();
			saxParser.parse(inStream, handler);
			return handler.getConfig();
		} catch (Exception e) {
			throw new MobileException(e);
		} finally {
			// The stream is closed whether parsing succeeds or fails.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
