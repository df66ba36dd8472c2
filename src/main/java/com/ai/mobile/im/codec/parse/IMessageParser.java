/*
 * Fills a message object from an already parsed XML document.
 */
package com.ai.mobile.im.codec.parse;

import com.ai.mobile.im.msg.AbstractMessage;

import org.w3c.dom.Document;

public interface IMessageParser {
	
	AbstractMessage parse(Document doc) throws Exception;

}
