/*
 * Builds outgoing frames. Each method fills a Packet with the start and end markers, a type, a
 * command and a length, and stores the Packet's own CRC as its sequence. It then passes the Packet
 * and the key to PacketBuilder.buildFrame with a 4000-byte scratch buffer and copies the frame
 * into the caller's buffer. exchangeWithPayload sends type 3, command 2 with the caller's data,
 * and exchange sends type 5, command 3 with no payload.
 */
package com.pelvobex.SYDReader;

public final class CommandBuilder {
    public static int exchangeWithPayload(int dataLen, byte[] dataBuffer, byte[] outBuffer, String key) {
        new PacketBuilder();

        // Build packet
        Packet packet = new Packet();
        packet.setStartByte();
        packet.setType((byte) 3);
        packet.setCommand((byte) 2);
        packet.setLength(dataLen);
        packet.setPayload(dataBuffer, dataLen);
        // serialize checksums type, command, length and payload, so it must run after those
        // setters; called earlier, it would checksum stale fields.
        packet.setSequence(packet.serialize());
        packet.setEndByte();

        // Build frame
        byte[] frameBuffer = new byte[4000];
        int frameLen = PacketBuilder.buildFrame(packet, frameBuffer, 0, key);
        // The caller's buffer must hold frameLen bytes, or arraycopy throws; the returned length
        // is the only way to know how much of it is valid.
        System.arraycopy(frameBuffer, 0, outBuffer, 0, frameLen);
        return frameLen;
    }

    public static int exchange(byte[] inBuffer, String key) {
        new PacketBuilder();

        // Build packet
        Packet packet = new Packet();
        packet.setStartByte();
        packet.setType((byte) 5);
        packet.setCommand((byte) 3);
        packet.setLength(0);
        packet.setSequence(packet.serialize());
        packet.setEndByte();

        // Build frame
        byte[] frameBuffer = new byte[4000];
        int frameLen = PacketBuilder.buildFrame(packet, frameBuffer, 1, key);
        System.arraycopy(frameBuffer, 0, inBuffer, 0, frameLen);

        return frameLen;
    }
}
