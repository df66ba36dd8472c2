/*
 * Converts an XML message string into a message object. It builds a DOM with external entities
 * switched off where the parser supports it. It reads the type element and asks the processer
 * registered with ProcesserManager for a matching parser, which fills the type-specific fields. It
 * then sets the common mid, handleKey and timestamp fields on the result. Every tag is read from
 * its first occurrence anywhere in the document.
 */
package com.ai.mobile.im.codec;

import com.ai.mobile.im.codec.parse.IMessageParser;
import com.ai.mobile.im.msg.AbstractMessage;
import com.ai.mobile.im.util.ProcesserManager;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class MessageParse {
	
	public static Object parseBody(String msg) throws Exception{
		DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
		try {
			// keep external entities out of incoming messages
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the platform parser does not support these features
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new ByteArrayInputStream(msg.toString().getBytes("UTF-8")));
		// getElementsByTagName searches all depths, so a type element nested earlier in document
		// order would be chosen. A missing type element makes item(0) null and this line throw
		// NullPointerException.
		String type = doc.getElementsByTagName("type").item(0).getTextContent();
		IMessageProcesser messageProcesser = ProcesserManager.getInstance().getMessageProcesser();
		IMessageParser messageParser = messageProcesser.createMessageParser(type);
		
		AbstractMessage message =  messageParser.parse(doc);
		
		// These common fields are set after the type-specific parse, so they overwrite any value a
		// parser might have set.
		message.setMid(doc.getElementsByTagName("mid").item(0).getTextContent());
		message.setHandleKey(doc.getElementsByTagName("handleKey").item(0).getTextContent());
		
		String timestamp = doc.getElementsByTagName("timestamp").item(0).getTextContent();
		// An empty timestamp becomes -1 so parseLong succeeds. Non-numeric text still throws
		// NumberFormatException out of this method.
		if(timestamp == null || timestamp.equals("")){
			timestamp = "-1";
		}
		message.setTimestamp(Long.parseLong(timestamp));
		return message;
	}

}
