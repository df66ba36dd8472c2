/*
 * Chooses a parser class from the message type string and asks MessageParserFactory for an
 * instance. Each call produces a parser through the factory instead of reusing a shared one.
 */
package com.ai.mobile.im.codec.impl;

import com.ai.mobile.im.codec.IMessageProcesser;
import com.ai.mobile.im.codec.parse.IMessageParser;
import com.ai.mobile.im.codec.parse.MessageParserFactory;
import com.ai.mobile.im.codec.parse.impl.RegisterMessageParser;
import com.ai.mobile.im.codec.parse.impl.ReplyMessageParser;
import com.ai.mobile.im.codec.parse.impl.TextMessageParser;

public class MessageProcesser implements IMessageProcesser {

	@Override
	public IMessageParser createMessageParser(String type) {
		// Stays null for file and for any type not listed, and that null is handed to the factory
		// as it is.
		Class<?> messageClass = null;
		
		// Matching is exact and case-sensitive, so Text selects nothing. A null type throws
		// NullPointerException here.
		if(type.equals("text")){
			
			messageClass = TextMessageParser.class;
			
		}else if(type.equals("reply")){
			
			messageClass = ReplyMessageParser.class;
			
		}else if(type.equals("file")){
			// file messages have no parser
		}else if(type.equals("register")){
			
			messageClass = RegisterMessageParser.class;
		}
		
		IMessageParser messageParser = (IMessageParser)MessageParserFactory.createMessageParser(messageClass);
		
		return messageParser;
	}

}
