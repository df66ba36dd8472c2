/*
 * Thin generic entry point that delegates parser creation to ClassManager.
 */
package com.ai.mobile.im.codec.parse;

import com.ai.mobile.im.util.ClassManager;

public class MessageParserFactory {
	
	public static <Type> Type createMessageParser(Class<Type> clazz){
		return ClassManager.createInstance(clazz);
	}

}
