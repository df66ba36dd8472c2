/*
 * Reply message whose constructor sets only the type. handleKey stays null and serializes as an
 * empty element, and the body appends account, code, content and format.
 */
package com.ai.mobile.im.msg;

import com.ai.mobile.im.util.PushConstant;

/**
 * 响应(回复)消息
 */
public class ReplyMessage extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	private String account;
	private String code;
	private String content;
	private String format;

	public ReplyMessage() {
		setType(PushConstant.TYPE_REPLY);
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	protected void appendBody(StringBuilder xml) {
		append(xml, "account", account);
		append(xml, "code", code);
		// content is escaped by append like every other value, so it may contain markup
		// characters.
		append(xml, "content", content);
		append(xml, "format", format);
	}
}
