/*
 * Holds the fields of one outgoing packet. setStartByte and setEndByte fix the markers at 126 and
 * 127, and the other setters store the caller's values. serialize computes a CRC over the type,
 * the command, a little-endian length and the payload; CommandBuilder stores that result back as
 * the sequence.
 */
package com.pelvobex.SYDReader;

public final class Packet {
    private byte command;
    private byte endByte;
    private byte[] payload;
    private int sequence;
    private byte startByte;
    private byte type;
    private int length;

    /**
     * Lays out type, command, length low byte, length high byte and payload in a buffer of
     * length+4 bytes, then returns Crc16.calcCrc over all of it. With length 0 the buffer is type,
     * command, 0, 0. With length 300 the length bytes are 0x2C and 0x01. A positive length needs
     * setPayload to have been called with at least that many bytes.
     */
    public final int serialize() {
        int serialized;
        byte[] tempBuffer = new byte[(this.length + 4)];
        tempBuffer[0] = this.type;
        tempBuffer[1] = this.command;
        if (this.length > 0) {
            tempBuffer[2] = (byte) (this.length & 255);
            tempBuffer[3] = (byte) (this.length >> 8);
            System.arraycopy(this.payload, 0, tempBuffer, 4, this.length);
        } else {
            tempBuffer[2] = (byte) 0;
            tempBuffer[3] = (byte) 0;
        }
        serialized = Crc16.calcCrc(tempBuffer, this.length + 4);
        return serialized;
    }

    public final void setType(byte type) {
        this.type = type;
    }

    public final void setLength(int length) {
        this.length = length;
    }

    public final void setPayload(byte[] data, int length) {
        // Copies only the first length bytes, so the Packet does not share the caller's array.
        this.payload = new byte[length];
        System.arraycopy(data, 0, this.payload, 0, length);
    }

    public final byte getStartByte() {
        return this.startByte;
    }

    public final void setCommand(byte command) {
        this.command = command;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public final void setStartByte() {
        this.startByte = (byte) 126;
    }

    public final byte getType() {
        return this.type;
    }

    public final byte getCommand() {
        return this.command;
    }

    public final int getLength() {
        return this.length;
    }

    public final byte[] getPayload() {
        return this.payload;
    }

    public final int getSequence() {
        return this.sequence;
    }

    public final byte getEndByte() {
        return this.endByte;
    }

    public final void setEndByte() {
        this.endByte = (byte) 127;
    }
}
