/*
 * Supplies one shared MINA encoder and decoder for every session. Outgoing messages are serialized
 * with toString, encoded in PushConstant.ENCODE and terminated by the separator. Incoming bytes
 * accumulate until a separator appears, and each delimited body is handed to
 * MessageParse.parseBody.
 */
package com.ai.mobile.im.codec;

import com.ai.mobile.im.util.PushConstant;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 客户端编解码: 每条消息为 UTF-8 的 XML 加分隔符 PushConstant.MESSAGE_SEPARATE
 */
public class ClientCodecFactory implements ProtocolCodecFactory {

	private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
			byte[] body = message.toString().getBytes(PushConstant.ENCODE);
			// Capacity is the body length plus one for the separator; flip then readies the buffer
			// to be written out.
			IoBuffer buffer = IoBuffer.allocate(body.length + 1);
			buffer.put(body).put(PushConstant.MESSAGE_SEPARATE).flip();
			out.write(buffer);
		}
	};

	private final ProtocolDecoder decoder = new CumulativeProtocolDecoder() {
		// 消息可能分多次到达, 数据累积到出现分隔符才解析一条
		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
			// indexOf searches from the current position, so the body runs from the position up to
			// the separator.
			int end = in.indexOf(PushConstant.MESSAGE_SEPARATE);
			if (end < 0) {
				// Returning false tells CumulativeProtocolDecoder to keep the bytes and wait for
				// more data.
				return false;
			}
			byte[] body = new byte[end - in.position()];
			in.get(body);
			// Consumes the separator so that the next call starts at the following message.
			in.get();
			out.write(MessageParse.parseBody(new String(body, PushConstant.ENCODE)));
			// Returning true makes the base class call doDecode again for any further complete
			// messages still in the buffer.
			return true;
		}
	};

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}
}
