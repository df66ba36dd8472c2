/*
 * Builds a ReplyMessage from the first type, account, code, content and format elements in the
 * document. MessageParse fills the common header fields afterwards.
 */
package com.ai.mobile.im.codec.parse.impl;

import com.ai.mobile.im.codec.parse.IMessageParser;
import com.ai.mobile.im.msg.AbstractMessage;
import com.ai.mobile.im.msg.ReplyMessage;

import org.w3c.dom.Document;

public class ReplyMessageParser implements IMessageParser{

	@Override
	public AbstractMessage parse(Document doc) throws Exception {
		
		ReplyMessage replyMessage = new ReplyMessage();
		
		// This is the same element MessageParse used to choose this parser, so through that path
		// the stored type is reply.
		replyMessage.setType(doc.getElementsByTagName("type").item(0).getTextContent());
		replyMessage.setAccount(doc.getElementsByTagName("account").item(0).getTextContent());
		replyMessage.setCode(doc.getElementsByTagName("code").item(0).getTextContent());
		replyMessage.setContent(doc.getElementsByTagName("content").item(0).getTextContent());
		replyMessage.setFormat(doc.getElementsByTagName("format").item(0).getTextContent());
		
		return replyMessage;
	}

}
