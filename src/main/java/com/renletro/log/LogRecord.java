/*
 * Joins log fields with " | " into one line, bound to a file name. For example, {"a","b"} gives "a
 * | b".
 */
package com.renletro.log;

/** 一条日志：写到 <外部存储>/<name>.log，各字段以 " | " 分隔 */
public class LogRecord {
	final String name;
	final String line;

	public LogRecord(String name, String[] fields) {
		this.name = name;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0)
				sb.append(" | ");
			sb.append(fields[i]);
		}
		line = sb.toString();
	}
}
