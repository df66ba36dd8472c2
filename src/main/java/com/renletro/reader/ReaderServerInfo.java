/*
 * Server address plus a mutable priority. Equality and hashing use only host and port.
 */
package com.renletro.reader;

import java.io.Serializable;

/**
 * 安全模块服务器地址；priority 越小越优先，Integer.MAX_VALUE 表示已出错不再选用。
 */
public class ReaderServerInfo implements Serializable {
	private final String host;
	private final int port;
	/**
	 * Defaults to 0, the most preferred value.
	 */
	private int priority;

	public ReaderServerInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String host() {
		return host;
	}

	public int port() {
		return port;
	}

	public int priority() {
		return priority;
	}

	public ReaderServerInfo priority(int priority) {
		this.priority = priority;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		// Priority is excluded, so a server marked failed still equals a new entry for the same
		// address.
		return o instanceof ReaderServerInfo && ((ReaderServerInfo) o).port == port
				&& String.valueOf(host).equals(String.valueOf(((ReaderServerInfo) o).host));
	}

	@Override
	public int hashCode() {
		// String.valueOf makes a null host compare and hash as "null".
		return String.valueOf(host).hashCode() * 31 + port;
	}

	@Override
	public String toString() {
		return "[" + host + ":" + port;
	}
}
