package com.ai.ipu.basic.net.http;

/**
 * HTTP请求接口
 *
 */
public interface IHttpConnection {

	/**
	 * 请求方法
	 *
	 * @return 返回请求结果
	 * @throws Exception
	 */
	public String request() throws Exception;
}
