/*
 * Builds a TextMessage from the first content, receiver, sender, title and format elements. A
 * missing element throws NullPointerException through item(0).
 */
package com.ai.mobile.im.codec.parse.impl;

import com.ai.mobile.im.codec.parse.IMessageParser;
import com.ai.mobile.im.msg.AbstractMessage;
import com.ai.mobile.im.msg.TextMessage;

import org.w3c.dom.Document;

public class TextMessageParser implements IMessageParser{
	@Override
	public AbstractMessage parse(Document doc) throws Exception {
		TextMessage textMessage = new TextMessage();
		
		// An empty element yields an empty string, not null, because getTextContent returns the
		// concatenated text.
		textMessage.setContent(doc.getElementsByTagName("content").item(0).getTextContent());
		textMessage.setReceiver(doc.getElementsByTagName("receiver").item(0).getTextContent());
		textMessage.setSender(doc.getElementsByTagName("sender").item(0).getTextContent());
		textMessage.setTitle(doc.getElementsByTagName("title").item(0).getTextContent());
		textMessage.setFormat(doc.getElementsByTagName("format").item(0).getTextContent());
		
		return textMessage;
	}
}
