/*
 * Carries an already formatted stack trace as its message text.
 */
package com.renletro.error;

/** 以已格式化的堆栈文本为消息的异常，用于把整段堆栈交给日志 */
public class TraceException extends Exception {
	public TraceException(String trace) {
		super(trace);
	}
}
