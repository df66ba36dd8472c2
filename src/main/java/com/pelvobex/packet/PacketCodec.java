/*
 * Encodes and checks the two frame layouts of the reader link. decodePacket and encodeFrame share
 * one layout: 0x7e, flag, command, little-endian length, data, CRC low then high, 0x7f. A packet
 * in that layout is therefore its data length plus 8 bytes. encodeSyncFrame builds a longer
 * layout, with eight 0x55 bytes and a 0x04 in front and a 0x06 at the end, which UsbReadThread
 * parses.
 */
package com.pelvobex.packet;

import android.util.Log;

// 数据包编解码类
public final class PacketCodec {
    private static byte reserved = 0;

    // 数据包解码
    public static int decodePacket(byte[] packet, int pktLen, byte[] data, int[] dataLen) {
        int ret = ERR_SUCCESS;
        int dataLenTemp = 0;

        // 8 bytes is the smallest packet: header, flag, command, two length bytes, two CRC bytes
        // and end.
        if (packet == null || pktLen < 8 || pktLen > packet.length) {
            ret = ERR_LEN;
            Log.e("", "packet length illegal!");
            return ret;
        }

        // check packet header
        if (packet[0] != PKT_HDR) {
            ret = ERR_PHDR;
            Log.e("", "packet header illegal!");
            return ret;
        }

        // check packet ender
        if (packet[pktLen - 1] != PKT_END) {
            ret = ERR_PEND;
            Log.e("", "packet ender illegal!");
            return ret;
        }

        // check packet length
        byte dataLenLowByte = packet[3];
        byte dataLenHighByte = packet[4];
        dataLenTemp = ((dataLenLowByte & 0xff)) + ((dataLenHighByte & 0xff) << 8);
        // With 3 data bytes pktLen must be 11; data must also be large enough to hold the payload.
        if (pktLen != dataLenTemp + 8 || dataLenTemp > data.length) {
            ret = ERR_LEN;
            Log.e("", "packet length illegal!");
            return ret;
        }

        // check packet crc
        char crc = Crc16.crc16(packet, 1, dataLenTemp + 4);
        byte crcPhone = (byte) (crc & 0x00ff);
        byte crcHigh = (byte) ((crc >> 8) & 0x00ff);
        if ((packet[pktLen - 3] != crcPhone) || (packet[pktLen - 2] != crcHigh)) {
            ret = ERR_CRC;
            Log.e("", "packet crc illegal!");
            return ret;
        }

        System.arraycopy(packet, 5, data, 0, dataLenTemp);
        dataLen[0] = dataLenTemp;

        return ret;
    }

    // 数据帧封装编码
    public static int encodeFrame(byte flag, byte cmd, byte[] dataBuf, int dataLen, byte[] outBuf) {
        int pos = 0;

        outBuf[pos++] = SYNC_HDR;
        outBuf[pos++] = flag;
        outBuf[pos++] = cmd;
        outBuf[pos++] = (byte) (dataLen >> 0);
        outBuf[pos++] = (byte) (dataLen >> 8);

        System.arraycopy(dataBuf, 0, outBuf, pos, dataLen);
        pos += dataLen;

        // pos - 1 skips the header byte, giving the same range that decodePacket checks.
        char crc = Crc16.crc16(outBuf, 1, pos - 1);
        byte crcLow = (byte) (crc);
        byte crcHigh = (byte) (crc >> 8);

        outBuf[pos++] = crcLow;
        outBuf[pos++] = crcHigh;

        outBuf[pos++] = SYNC_END;

        return pos;
    }

    // 同步帧封装编码（带设备同步头）
    public static int encodeSyncFrame(byte flag, byte cmd, byte[] dataBuf, int dataLen, byte[] outBuf) {
        int pos = 0;

        // 8个0x55同步头
        for (int i = 0; i < 8; i++) {
            outBuf[pos++] = 0x55;
        }
        // 0x04 设备同步头
        outBuf[pos++] = 0x04;

        // The length counts everything between itself and the 0x06: the 0x0 pad, flag, command,
        // data and two CRC bytes, so 5 for empty data.
        int frameLen = dataLen + 0x05;
        outBuf[pos++] = (byte) (frameLen >> 0);
        outBuf[pos++] = (byte) (frameLen >> 8);

        outBuf[pos++] = 0x0;
        // 标志
        outBuf[pos++] = flag;
        // 命令
        outBuf[pos++] = cmd;

        if (dataLen != 0) {
            System.arraycopy(dataBuf, 0, outBuf, pos, dataLen);
            pos += dataLen;
        }

        // The CRC runs from index 9, the low length byte, through the data. With no data it covers
        // 9 to 13, the CRC goes at 14 and 15 and the 0x06 at 16, so 17 is returned; in general the
        // result is dataLen + 17.
        char crc = Crc16.crc16(outBuf, 9, pos - 9);
        byte crcLow = (byte) (crc & 0xff);
        byte crcHigh = (byte) (crc >> 8 & 0xff);

        outBuf[pos++] = crcLow;
        outBuf[pos++] = crcHigh;

        // 帧尾
        outBuf[pos++] = 0x06;

        return pos;
    }

    /**
     * encodeFrame and decodePacket share these bytes, so they must change together.
     */
    private static byte SYNC_HDR = (byte) 0x7e;
    private static byte SYNC_END = (byte) 0x7f;
    private static byte PKT_HDR = (byte) 0x7e;
    private static byte PKT_END = (byte) 0x7f;
    public static final int ERR_SUCCESS = 0;

    /**
     * Each negative code identifies which check in decodePacket failed.
     */
    static final int ERR_PHDR = -2;
    static final int ERR_PEND = -3;
    static final int ERR_LEN = -4;
    static final int ERR_CRC = -5;
}
