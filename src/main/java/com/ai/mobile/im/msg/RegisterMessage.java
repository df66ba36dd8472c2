/*
 * Register message whose constructor sets type to PushConstant.TYPE_REGISTER and handleKey to
 * CLIENT_REGISTER. Its body adds key, account, device id, device type and device model, in that
 * order, after the common header fields.
 */
package com.ai.mobile.im.msg;

import com.ai.mobile.im.util.PushConstant;

/**
 * 注册(注销)消息, handleKey 默认为 client_register
 */
public class RegisterMessage extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	private String key;
	private String account;
	private String deviceId;
	private String deviceType;
	private String deviceModel;

	/**
	 * Both values can still be replaced later through the inherited setters.
	 */
	public RegisterMessage() {
		setType(PushConstant.TYPE_REGISTER);
		setHandleKey(PushConstant.CLIENT_REGISTER);
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	@Override
	protected void appendBody(StringBuilder xml) {
		// Unset fields still produce empty elements, so the element list always has the same
		// shape.
		append(xml, "key", key);
		append(xml, "account", account);
		append(xml, "deviceId", deviceId);
		append(xml, "deviceType", deviceType);
		append(xml, "deviceModel", deviceModel);
	}
}
