package com.ai.mobile.im.server;

import com.ai.mobile.im.codec.MessageParse;
import com.ai.mobile.im.msg.RegisterMessage;
import com.ai.mobile.im.msg.ReplyMessage;
import com.ai.mobile.im.msg.TextMessage;
import com.ai.mobile.im.util.PushConstant;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Stand-in for the outside push server that com.ai.mobile.im and TestClient talk to (not part of the
 * project). Frames are UTF-8 text ended by byte 0x08, parsed with the project's MessageParse.
 * register/unregister keep/drop account -> session; a text goes on to its receiver's session and the
 * sender gets a reply; anything else (also frames that are no message) gets a reply carrying it.
 * Run: java com.ai.mobile.im.server.PushServer PORT (binds 127.0.0.1).
 */
public class PushServer extends IoHandlerAdapter {

	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
	private final Map<String, IoSession> accounts = new ConcurrentHashMap<>();

	public PushServer(int port) throws IOException {
		String separator = String.valueOf((char) PushConstant.MESSAGE_SEPARATE);
		TextLineCodecFactory codec = new TextLineCodecFactory(StandardCharsets.UTF_8,
				new LineDelimiter(separator), new LineDelimiter(separator));
		codec.setDecoderMaxLineLength(Integer.MAX_VALUE);
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		acceptor.setHandler(this);
		acceptor.setReuseAddress(true);
		acceptor.bind(new InetSocketAddress("127.0.0.1", port));
	}

	public int getPort() {
		return acceptor.getLocalAddress().getPort();
	}

	/** The session registered under the account, or null. */
	public IoSession session(String account) {
		return accounts.get(account);
	}

	/** Pushes a text to the account's session; false when the account is not registered. */
	public boolean push(String account, String sender, String content) {
		IoSession session = accounts.get(account);
		if (session == null) {
			return false;
		}
		TextMessage text = new TextMessage();
		text.setReceiver(account);
		text.setSender(sender);
		text.setContent(content);
		session.write(text);
		return true;
	}

	/** Drops the account's link, as a network failure would. */
	public void drop(String account) {
		IoSession session = accounts.remove(account);
		if (session != null) {
			session.closeNow();
		}
	}

	public void close() {
		acceptor.dispose(true);
	}

	@Override
	public void messageReceived(IoSession session, Object frame) {
		Object message;
		try {
			message = MessageParse.parseBody((String) frame);
		} catch (Exception e) {
			message = frame;
		}
		if (message instanceof RegisterMessage) {
			RegisterMessage register = (RegisterMessage) message;
			if (PushConstant.CLIENT_UNREGISTER.equals(register.getHandleKey())) {
				accounts.remove(register.getAccount(), session);
			} else {
				accounts.put(register.getAccount(), session);
			}
			session.write(reply(register.getAccount(), "200", register.getHandleKey()));
		} else if (message instanceof TextMessage) {
			TextMessage text = (TextMessage) message;
			IoSession to = accounts.get(text.getReceiver());
			if (to != null) {
				to.write(text);
			}
			session.write(reply(text.getSender(), to != null ? "200" : "404", text.getContent()));
		} else {
			session.write(reply(null, "200", message.toString()));
		}
	}

	private static ReplyMessage reply(String account, String code, String content) {
		ReplyMessage reply = new ReplyMessage();
		reply.setAccount(account);
		reply.setCode(code);
		reply.setContent(content);
		return reply;
	}

	public static void main(String[] args) throws IOException {
		PushServer server = new PushServer(Integer.parseInt(args[0]));
		System.out.println("push server on 127.0.0.1:" + server.getPort());
	}
}
