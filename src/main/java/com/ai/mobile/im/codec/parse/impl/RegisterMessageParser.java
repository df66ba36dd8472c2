/*
 * Reads the key, account, deviceId, deviceType and deviceModel elements into a new
 * RegisterMessage. It fills only registration fields; mid, handleKey and timestamp are set
 * afterwards by MessageParse.
 */
package com.ai.mobile.im.codec.parse.impl;

import com.ai.mobile.im.codec.parse.IMessageParser;
import com.ai.mobile.im.msg.AbstractMessage;
import com.ai.mobile.im.msg.RegisterMessage;

import org.w3c.dom.Document;

public class RegisterMessageParser implements IMessageParser{

	@Override
	public AbstractMessage parse(Document doc) throws Exception {
		RegisterMessage registerMessage = new RegisterMessage();
		
		// A missing element makes item(0) null, so getTextContent throws NullPointerException and
		// no message is returned.
		registerMessage.setKey(doc.getElementsByTagName("key").item(0).getTextContent());
		registerMessage.setAccount(doc.getElementsByTagName("account").item(0).getTextContent());
		registerMessage.setDeviceId(doc.getElementsByTagName("deviceId").item(0).getTextContent());
		registerMessage.setDeviceType(doc.getElementsByTagName("deviceType").item(0).getTextContent());
		registerMessage.setDeviceModel(doc.getElementsByTagName("deviceModel").item(0).getTextContent());
		
		return registerMessage;
	}

}
