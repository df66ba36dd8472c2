/*
 * Wraps an IConnectProcesser in a JDK dynamic proxy that forwards every interface call to the
 * wrapped instance unchanged.
 */
package com.ai.mobile.im.connect.proxy;

import com.ai.mobile.im.connect.IConnectProcesser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 代理连接器的处理器,将调用转发给连接处理器
 */
public class ConnectProxyHandler implements InvocationHandler {
	
	private IConnectProcesser connectProcesser;

	/**
	 * 构造函数 传入连接处理器作为构造参数
	 * @param connectProcesser	连接处理器
	 */
	public ConnectProxyHandler(IConnectProcesser connectProcesser){
		this.connectProcesser = connectProcesser;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {		
		// 通过AOP正常调用方法
		try {
			Object obj = method.invoke( connectProcesser, args );
			return obj;
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so that callers of the proxy see the exception the
			// target actually threw.
			throw e.getCause();
		}
	}

	/**
	 * 返回代理连接处理器
	 * @return 代理的连接处理器
	 */
	public IConnectProcesser getProxy(){
		// The proxy implements only the interfaces that the target's own class declares. For
		// ConnectProcesser that includes IConnectProcesser, so the cast holds.
		return (IConnectProcesser) Proxy.newProxyInstance( connectProcesser.getClass().getClassLoader(),
				                                           connectProcesser.getClass().getInterfaces(), 
				                                           this);
	}
	
}
