/*
 * Reads an XML configuration in two passes over the same source. The first pass runs
 * MobileAttrXMLHandler to collect names mapped to string sets. The second pass gives that map to
 * MobileXMLHandler, which builds the final map of names to lists of string maps. Each pass opens
 * the source again, preferring the classpath and falling back to a file path. When isDecrypt is
 * set, the whole text first goes through MobileSecurity.decryptReader and is turned back into
 * bytes with the configured encoding. Any failure becomes a MobileException.
 */
package com.sylaza.mobile.util.xml;

import com.sylaza.mobile.common.MobileException;
import com.sylaza.mobile.frame.config.MobileConfig;
import com.sylaza.mobile.safe.MobileSecurity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class MobileXML {

	private Map<?, ?> config;
	/**
	 * Stays false unless the two-argument constructor sets it; both passes read it.
	 */
	private boolean isDecrypt;
	
	public MobileXML(String path){
		config = parse(path);
	}
	
	public MobileXML(String path, boolean isDecrypt){
		// This is assigned before parse, because parse reads it in both passes.
		this.isDecrypt = isDecrypt;
		config = parse(path);
	}
	
	public Map<?, ?> getConfig(){
		return config;
	}
	
	private Map<String, List<Map<String, String>>> parse(String path){
		// The second pass needs the first pass's result, so the order is fixed.
		Map<String, Set<String>> attrs = parseFirst(path);
		return parseSecond(path, attrs);
	}
	
	private Map<String, Set<String>> parseFirst(String path){
		// Each pass opens its own stream because the other pass reads its stream to the end and
		// closes it.
		InputStream inStream = MobileXML.class.getClassLoader().getResourceAsStream(path);
		try {
			if(inStream == null){
				inStream = new FileInputStream(new File(path));
			}
			if(isDecrypt){
				String str = MobileSecurity.decryptReader(new InputStreamReader(inStream, MobileConfig.getInstance().getEncode()));
				// The decrypted text is turned back into bytes so the SAX parser can read it as a
				// stream.
				inStream = new ByteArrayInputStream(str.getBytes(MobileConfig.getInstance().getEncode()));
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			MobileAttrXMLHandler attrHandler = new MobileAttrXMLHandler();
			saxParser.parse(inStream, attrHandler);
			return attrHandler.getAttrs();
		} catch (Exception e) {
			throw new MobileException(e);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private Map<String, List<Map<String, String>>> parseSecond(String path, Map<String, Set<String>> attrs){
		InputStream inStream = MobileXML.class.getClassLoader().getResourceAsStream(path);
		try {
			if(inStream == null){
				inStream = new FileInputStream(new File(path));
			}
			if(isDecrypt){
				String str = MobileSecurity.decryptReader(new InputStreamReader(inStream));
				inStream = new ByteArrayInputStream(str.getBytes(MobileConfig.getInstance().getEncode()));
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			// The handler gets the first pass's attributes to guide how it builds the entries.
			MobileXMLHandler handler = new MobileXMLHandler(attrs);
			saxParser.parse(inStream, handler);
			return handler.getConfig();
		} catch (Exception e) {
			throw new MobileException(e);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void main(String[] args) {
		// test.xml is looked up on the classpath first, then as a file relative to the working
		// directory.
		MobileXML xml  = new MobileXML("test.xml");
		Map<?, ?> map = xml.getConfig();
		Iterator<?> ite = map.entrySet().iterator();
		while(ite.hasNext()){
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>)ite.next();
			System.out.println(entry.getKey() + "=" + entry.getValue());
		}
	}
	
}
