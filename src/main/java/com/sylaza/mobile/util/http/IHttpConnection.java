/*
 * Declares one operation: run a request and return a String result.
 */
package com.sylaza.mobile.util.http;

/**
 * @Description  Http请求处理接口
 */
public interface IHttpConnection {

	public abstract String request() throws Exception;
	
}
