/*
 * Text message preset with type TYPE_TEXT and handleKey CLIENT_SEND_TEXT; its body appends
 * content, receiver, sender, title and format after the header fields.
 */
package com.ai.mobile.im.msg;

import com.ai.mobile.im.util.PushConstant;

/**
 * 文本消息
 */
public class TextMessage extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	/**
	 * title and format have setters but no getters; their values come out only through appendBody.
	 */
	private String content;
	private String receiver;
	private String sender;
	private String title;
	private String format;

	public TextMessage() {
		setType(PushConstant.TYPE_TEXT);
		setHandleKey(PushConstant.CLIENT_SEND_TEXT);
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	protected void appendBody(StringBuilder xml) {
		// Null fields become empty elements, e.g. no title gives <title></title>.
		append(xml, "content", content);
		append(xml, "receiver", receiver);
		append(xml, "sender", sender);
		append(xml, "title", title);
		append(xml, "format", format);
	}
}
