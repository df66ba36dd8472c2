/*
 * Serializes a Packet into a raw frame, then passes it to one of two encoders, picked by format,
 * that write the final bytes into output.
 */
package com.pelvobex.SYDReader;

public final class PacketBuilder {
	PacketCodec transceiver = null;
	public PacketBuilder() {
		transceiver = new PacketCodec();
	}

	public static int buildFrame(Packet packet, byte[] output, int format, String key) {
		int length = 0;
		// Eight fixed bytes wrap the payload: start, type, command, length and sequence (each low
		// byte first), and end. A 3-byte payload therefore makes an 11-byte frame.
		byte[] frameBuffer = new byte[packet.getLength() + 8];
		frameBuffer[length++] = packet.getStartByte();
		frameBuffer[length++] = packet.getType();
		frameBuffer[length++] = packet.getCommand();
		frameBuffer[length++] = (byte) (packet.getLength() & 0xFF);
		frameBuffer[length++] = (byte) (packet.getLength() >> 8);

		if (0 < packet.getLength()) {
			System.arraycopy(packet.getPayload(), 0, frameBuffer, length, packet.getLength());
			length += packet.getLength();
		}

		frameBuffer[length++] = (byte) (packet.getSequence() & 0xFF);
		frameBuffer[length++] = (byte) (packet.getSequence() >> 8);
		frameBuffer[length++] = packet.getEndByte();
		// Format 0 uses the protocol encoder with the device id and key. Any format other than 0
		// or 1 returns 0 and leaves output untouched.
		if (1 == format){
			return PacketCodec.buildFrame(frameBuffer, length, output);
		} else if ( 0 == format)  {
			return com.pelvobex.protocol.PacketCodec.encodePacket(frameBuffer, length, SYDReaderHelper.getstaticDeviceId(), output, key, false);
		} else {
			return 0;
		}
	}
}
