/*
 * Base for push messages that serializes to a flat XML string. toString opens a message element,
 * writes type, mid, handleKey and timestamp, lets the subclass append its own elements through
 * appendBody, then closes the element. Every value goes through append, which escapes markup
 * characters and writes null as an empty element.
 */
package com.ai.mobile.im.msg;

import java.io.Serializable;

/**
 * 推送消息基类: 公共字段 type, mid, handleKey, timestamp; toString 给出发送用的 XML 消息体
 */
public abstract class AbstractMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String mid;
	private String handleKey;
	/**
	 * Defaults to the creation time in milliseconds; setTimestamp can override it.
	 */
	private long timestamp = System.currentTimeMillis();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getHandleKey() {
		return handleKey;
	}

	public void setHandleKey(String handleKey) {
		this.handleKey = handleKey;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** 各类型消息在公共字段之后写入自己的字段 */
	protected abstract void appendBody(StringBuilder xml);

	@Override
	public String toString() {
		StringBuilder xml = new StringBuilder("<message>");
		append(xml, "type", type);
		append(xml, "mid", mid);
		append(xml, "handleKey", handleKey);
		// The long is boxed, so append writes its decimal text.
		append(xml, "timestamp", timestamp);
		appendBody(xml);
		return xml.append("</message>").toString();
	}

	/** 写入一个元素, 值为 null 时元素为空, 值中的 &amp; &lt; &gt; 转义 */
	protected static void append(StringBuilder xml, String tag, Object value) {
		xml.append('<').append(tag).append('>');
		if (value != null) {
			// & is replaced first so that the & in &lt; and &gt; is not escaped again; e.g. a<b&c
			// becomes a&lt;b&amp;c.
			xml.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		xml.append("</").append(tag).append('>');
	}
}
