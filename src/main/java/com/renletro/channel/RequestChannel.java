/*
 * Wraps a server connection's streams: send writes a serialized CommandFrame and flushes, and
 * receive blocks for the next one through CommandFrame.read.
 */
package com.renletro.channel;

import com.renletro.frame.CommandFrame;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 与服务器之间收发帧的通道；登录后服务器给出的字段（如 ACCESS_ID）记在通道上。
 */
public class RequestChannel {
	private final DataInputStream in;
	private final OutputStream out;
	private final Map<String, Object> fields = new HashMap<String, Object>();

	public RequestChannel(InputStream in, OutputStream out) {
		this.in = new DataInputStream(in);
		this.out = out;
	}

	public void send(CommandFrame frame) throws IOException {
		out.write(frame.toBytes());
		out.flush();
	}

	public CommandFrame receive() throws IOException {
		return CommandFrame.read(in);
	}

	public void putField(String key, Object value) {
		// A repeated key replaces the earlier value.
		fields.put(key, value);
	}
}
