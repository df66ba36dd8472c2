/*
 * Contract for turning a message type name into a parser for that type.
 */
package com.ai.mobile.im.codec;

import com.ai.mobile.im.codec.parse.IMessageParser;

public interface IMessageProcesser {
	IMessageParser createMessageParser(String type);
}
