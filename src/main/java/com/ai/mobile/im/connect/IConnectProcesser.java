/*
 * Transport operations that ConnectorManager delegates to. connect and reconnect return the
 * session that ConnectorManager stores. Failures come back through connectException and
 * sendException, and destroy receives both the connector and the session.
 */
package com.ai.mobile.im.connect;

import com.ai.mobile.im.msg.AbstractMessage;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public interface IConnectProcesser {
	
	IoSession connect(NioSocketConnector connector, String address, int port);
	
	IoSession reconnect(NioSocketConnector connector, String address, int port);
	
	void disconnect(IoSession session);
	
	void send(IoSession session ,AbstractMessage message);
	
	void sendException(Exception ex , AbstractMessage message);
	
	void destroy(NioSocketConnector connector, IoSession session);
	
	void connectException(Exception ex);
	
	boolean isConnected(NioSocketConnector connector, IoSession session);
}
