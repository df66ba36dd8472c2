/*
 * Parses an XML stream with MobileAttrXMLHandler into a map from names to string sets, built once
 * in the constructor. The path constructor loads the resource from the classpath. A parse error is
 * printed and leaves getAttrs returning null. main prints each entry of mobileconfig.xml as
 * key=value.
 */
package com.sylaza.mobile.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class MobileAttrXML {

	private Map<String, Set<String>> attrs;
	
	public MobileAttrXML(InputStream inStream){
		attrs = parse(inStream);
	}
	
	public MobileAttrXML(String path) { 
		// getResourceAsStream returns null when the path is not on the classpath.
		this(MobileAttrXML.class.getClassLoader().getResourceAsStream(path));
	}
	
	public Map<String, Set<String>> getAttrs() {
		return attrs;
	}

	private Map<String, Set<String>> parse(InputStream inStream){
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			MobileAttrXMLHandler handler = new MobileAttrXMLHandler();
			saxParser.parse(inStream, handler);
			return handler.getAttrs();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				// Closing here runs after both success and failure.
				inStream.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		// Reached only when parsing threw.
		return null;
	}
	
	public static void main(String[] args) {
		MobileAttrXML xml = new MobileAttrXML("mobileconfig.xml");
		Map<String, Set<String>> map = xml.getAttrs();
		Iterator<Map.Entry<String, Set<String>>> ite = map.entrySet().iterator();
		while(ite.hasNext()) {
			Map.Entry<String, Set<String>> entry = ite.next();
			System.out.println(entry.getKey() + "=" + entry.getValue());
		}
	}
}
