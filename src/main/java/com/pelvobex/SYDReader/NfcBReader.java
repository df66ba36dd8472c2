/*
 * Talks to an NfcB tag through fixed command sequences and repacks the replies into the layouts
 * its callers expect. initSession runs the opening exchange and fills the public static
 * sessionKey, which is shared by every instance. readIdentity reads four records through
 * readRecord, which issues chunked reads through transceiveLogged. endSession and the two
 * transceiveFramed methods wrap single replies. Failure is signalled by return values (-1 or 0),
 * except where an IOException propagates.
 */
package com.pelvobex.SYDReader;

import android.nfc.tech.NfcB;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class NfcBReader {
    /**
     * Static, so a later initSession call on any instance replaces the key seen by all callers.
     */
    public static String sessionKey = null;
    private String logTag = "NfcBTool";
    private NfcB nfcB;

    public NfcBReader(NfcB nfcB) {
        this.nfcB = nfcB;
    }

    /**
     * Selects recordIndex, then reads segmentCount 60-byte chunks at offsets 0, 60, 120 and so on,
     * then one chunk of lastLength bytes. For the first readIdentity call (3 segments, 34 last)
     * the reads start at 0, 60, 120 and 180. Each reply is copied into outBuffer minus its last
     * three bytes. The return value is the total copied, and 0 means the record failed or, for
     * index 33, was empty.
     */
    private int readRecord(byte[] outBuffer, byte p2Hint, byte lastLength, byte segmentCount, byte recordIndex) throws IOException {
        byte[] selectCmd = new byte[]{(byte) 0, (byte) -92, (byte) 0, (byte) 0, (byte) 2, (byte) 96, (byte) 17};
        byte[] readCmd = new byte[]{Byte.MIN_VALUE, (byte) -80, (byte) 0, (byte) 0, (byte) 60};
        byte[] respBuf = new byte[24];
        byte[] tmpBuf = new byte[1024];
        int[] segment_len = new int[1];
        boolean gotFirstSegment = false;

        // Only the last byte of the select command varies; the rest is fixed.
        selectCmd[6] = recordIndex;
        transceiveLogged(selectCmd, respBuf, segment_len);

        // Unless the first two reply bytes are -112 and 0, nothing is read and 0 is returned.
        if (respBuf[0] != -112 || respBuf[1] != 0) {
            return 0;
        }
        int destPos = 0;
        short offset = 0;

        for (byte i = 0; i < segmentCount; i = (byte) (i + 1)) {
            // The offset goes into bytes 2 and 3 of the read command, high byte first.
            readCmd[2] = (byte) ((offset >> 8) & 255);
            readCmd[3] = (byte) (offset & 255);
            transceiveLogged(readCmd, tmpBuf, segment_len);

            if (!gotFirstSegment) {
                gotFirstSegment = true;
                if (recordIndex == (byte) 33) {
                    // The count starts at 1, so 33 leading zero bytes mark an empty record
                    byte digitCount = (byte) 1;
                    int j = 0;
                    while (j < 34) {
                        if (tmpBuf[destPos + j] == (byte) 0) {
                            digitCount = (byte) (digitCount + 1);
                            if (digitCount == (byte) 34) {
                                return 0;
                            }
                            j++;
                        } else {
                            // A nonzero byte moves the scan past the response length
                            j = (byte) ((byte) segment_len[0] + 1);
                        }
                    }
                }
            }

            offset = (short) (offset + 60);
            // A reply of three bytes or fewer leaves no data and fails the whole record,
            // discarding what was already copied.
            segment_len[0] = segment_len[0] - 3;
            if (segment_len[0] <= 0) {
                return 0;
            }
            System.arraycopy(tmpBuf, 0, outBuffer, destPos, segment_len[0]);
            destPos += segment_len[0];
        }

        // The final partial read continues at the offset reached by the loop, for example 960
        // after 16 segments.
        readCmd[2] = (byte) ((offset >> 8) & 255);
        readCmd[3] = (byte) (offset & 255);
        readCmd[4] = (byte) lastLength;
        transceiveLogged(readCmd, tmpBuf, segment_len);
        segment_len[0] = segment_len[0] - 3;

        if (segment_len[0] <= 0) {
            return 0;
        }
        System.arraycopy(tmpBuf, 0, outBuffer, destPos, segment_len[0]);
        destPos += segment_len[0];

        // With p2Hint 3, one more 16-byte read at offset 0x03F0 (1008) follows. For the 16-segment
        // calls, that is exactly where the 48-byte read ending at 960+48 stops.
        if (p2Hint == (byte) 3) {
            readCmd[2] = (byte) 3;
            readCmd[3] = (byte) -16;
            readCmd[4] = (byte) 16;
            transceiveLogged(readCmd, tmpBuf, segment_len);
            segment_len[0] = segment_len[0] - 3;

            if (segment_len[0] <= 0) {
                return 0;
            }
            System.arraycopy(tmpBuf, 0, outBuffer, destPos, segment_len[0]);
            destPos += segment_len[0];
        }

        return destPos;
    }

    /**
     * Two uppercase hex digits per byte, high nibble first, so {-1, 10} gives "FF0A"; an empty
     * array gives "".
     */
    private static String toHex(byte[] buffer) {
        String[] hexTable = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        String result = "";

        for (int i = 0; i < buffer.length; i++) {
            int value = buffer[i] & 255;
            result = result + hexTable[(value >> 4) & 15];
            result = result + hexTable[value & 15];
        }

        return result;
    }

    /**
     * ByteArrayInputStream.available() on a fresh stream equals the array's length, so this
     * returns data.length.
     */
    private static int availableLength(byte[] data) {
        int available = 0;
        final InputStream stream = new ByteArrayInputStream(data);

        try {
            available = stream.available();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return available;
    }

    /**
     * Sends req, logs both directions in hex, copies the reply into rsp and writes its length to
     * rsplen[0]. rsp must be large enough for the reply. An IOException from the tag propagates,
     * and otherwise the result is always 1.
     */
    public final int transceiveLogged(byte[] req, byte[] rsp, int[] rsplen) throws IOException {
        StringBuffer logBuilder = new StringBuffer();
        byte[] tempBuffer = nfcB.transceive(req);

        logBuilder = logBuilder.append("\u53d1:" + toHex(req) + "\n").append("\u6536:" + toHex(tempBuffer) + "\n");
        byte tempBufferLen = (byte) availableLength(tempBuffer);
        System.arraycopy(tempBuffer, 0, rsp, 0, tempBufferLen);
        rsplen[0] = tempBufferLen;

        DebugLog.debug(logTag, logBuilder.toString());
        return 1;
    }

    /**
     * Runs a fixed command sequence and packs the last 32-byte read into rsp as 00, len+1, data,
     * len+1, then a 19-byte constant trailer. Returns -1 on IOException or a short reply,
     * otherwise 1.
     */
    public final int initSession(byte[] rsp, int[] rsplen) {
        int DwResult = -1;
        byte[] appListBuffer = new byte[32];
        StringBuffer logBuilder = new StringBuffer();
        byte[] tempBuffer;

        try {
            tempBuffer = new byte[]{(byte) 5, (byte) 0, (byte) 0};
            nfcB.transceive(tempBuffer);

            tempBuffer = new byte[]{(byte) 29, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 8, (byte) 1, (byte) 8};
            nfcB.transceive(tempBuffer);

            tempBuffer = new byte[]{(byte) 0, (byte) 54, (byte) 0, (byte) 0, (byte) 8};
            tempBuffer = nfcB.transceive(tempBuffer);
            // Takes the first 8 bytes of the reply as hex; a reply under 8 bytes returns -1.
            if (tempBuffer.length < 8) {
                return DwResult;
            }
            // This 16-character value is later replaced at the end of a successful run.
            sessionKey = toHex(tempBuffer).substring(0, 16);

            tempBuffer = new byte[]{(byte) 5, (byte) 0, (byte) 0};
            nfcB.transceive(tempBuffer);

            tempBuffer = new byte[]{(byte) 29, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 8, (byte) 1, (byte) 8};
            nfcB.transceive(tempBuffer);

            tempBuffer = new byte[]{(byte) 0, (byte) -92, (byte) 0, (byte) 0, (byte) 2, (byte) 96, (byte) 2};
            nfcB.transceive(tempBuffer);

            tempBuffer = new byte[]{Byte.MIN_VALUE, (byte) -80, (byte) 0, (byte) 0, (byte) 32};
            tempBuffer = nfcB.transceive(tempBuffer);
            if (tempBuffer.length < 32) {
                return DwResult;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return DwResult;
        }

        rsp[0] = (byte) 0;
        // Example with a 32-byte reply: tempBufferLen is 33, so rsp[1] = 33, the data fills
        // rsp[2..33], DwResult = 35, and rsp[34] = 33. The trailer then fills rsp[35..53], and
        // rsplen[0] is 54.
        byte tempBufferLen = (byte) (availableLength(tempBuffer) + 1);
        rsp[1] = (byte) tempBufferLen;
        System.arraycopy(tempBuffer, 0, rsp, 2, tempBufferLen - 1);
        DwResult = (2 + (tempBufferLen - 1)) + 1;
        rsp[DwResult - 1] = (byte) tempBufferLen;
        // Needs a reply of at least 32 bytes; a shorter one has already returned -1.
        System.arraycopy(tempBuffer, 0, appListBuffer, 0, 32);
        // toHex of 32 bytes gives 64 characters; keeping the first 32 keeps the first 16 bytes as
        // the final session key.
        sessionKey = toHex(appListBuffer).substring(0, 32);
        System.arraycopy(new byte[]{(byte) 14, (byte) 80, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -47, (byte) 3, (byte) -122, (byte) 5, (byte) 0, (byte) -128, (byte) -128, (byte) 66, (byte) -110, (byte) 3, (byte) 8, (byte) 48, (byte) 124}, 0, rsp, DwResult, 19);
        rsplen[0] = DwResult + 19;

        DebugLog.debug(logTag, logBuilder.toString());
        return 1;
    }

    /**
     * Lays the reply out as 0, length+1, data. A 10-byte reply gives rsp[1] = 11 and rsplen[0] =
     * 12. IOException propagates from transceiveLogged.
     */
    public final int transceiveFramed(byte[] req, byte[] rsp, int[] rsplen) throws IOException {
        byte[] tempBuffer = new byte[1024];
        int[] tempRsplen = new int[1];
        transceiveLogged(req, tempBuffer, tempRsplen);
        rsp[0] = (byte) 0;
        rsp[1] = (byte) (tempRsplen[0] + 1);
        System.arraycopy(tempBuffer, 0, rsp, 2, tempRsplen[0]);
        rsplen[0] = tempRsplen[0] + 2;
        return 1;
    }

    /**
     * Copies the reply without its last byte, then writes the value 26 twice. A 10-byte reply
     * fills rsp[0..8], sets rsp[9] and rsp[10] to 26, and sets rsplen[0] to 11. An empty reply
     * makes arraycopy throw, and nothing here catches it.
     */
    public final int endSession(byte[] rsp, int[] rsplen) {
        int DwResult = -1;
        StringBuffer logBuilder = new StringBuffer();
        byte[] tempBuffer;

        try {
            tempBuffer = new byte[]{(byte) 0, (byte) -124, (byte) 0, (byte) 0, (byte) 8};
            tempBuffer = nfcB.transceive(tempBuffer);
        } catch (IOException e) {
            e.printStackTrace();
            return DwResult;
        }

        System.arraycopy(tempBuffer, 0, rsp, 0, tempBuffer.length - 1);
        int DwParaIn = (0 + (tempBuffer.length - 1)) + 1;
        rsp[DwParaIn - 1] = (byte) 26;
        DwResult = DwParaIn + 1;
        rsp[DwParaIn] = (byte) 26;
        rsplen[0] = DwResult;
        return 1;
    }

    /**
     * Same layout as transceiveFramed: 0, length+1, then the reply, with rsplen[0] set to
     * length+2.
     */
    public final int transceiveFramedExt(byte[] req, byte[] rsp, int[] rsplen) throws IOException {
        byte[] tempBuffer = new byte[1024];
        int[] tempRsplen = new int[1];

        transceiveLogged(req, tempBuffer, tempRsplen);
        rsp[0] = (byte) 0;
        rsp[1] = (byte) (tempRsplen[0] + 1);
        System.arraycopy(tempBuffer, 0, rsp, 2, tempRsplen[0]);
        rsplen[0] = tempRsplen[0] + 2;
        return 1;
    }

    /**
     * Packs the records for indices 17, 18 and 19, each as a two-byte little-endian length
     * followed by its data, then appends record 33 raw with no length prefix. If any of the first
     * three fails, it returns 0 without setting rsplen. A failed or empty record 33 still returns
     * the first three. tempBuffer is reused for every read.
     */
    public final int readIdentity(byte[] rsp, int[] rsplen) throws IOException {
        byte[] tempBuffer = new byte[2048];
        int recordLength = 0;
        int DwResult = 0;

        if ((recordLength = readRecord(tempBuffer, (byte) 1, (byte) 34, (byte) 3, (byte) 17)) == 0) {
            return 0;
        }
        rsp[0] = (byte) (recordLength & 255);
        rsp[1] = (byte) ((recordLength >> 8) & 255);
        System.arraycopy(tempBuffer, 0, rsp, 2, recordLength);
        // DwResult is advanced two bytes beyond the data, so the next record's length goes at
        // DwResult-2 and DwResult-1. For L1 = 200, the data occupies rsp[2..201] and the next
        // length goes at rsp[202..203].
        DwResult = 0 + (recordLength + 2);
        DwResult += 2;
        if ((recordLength = readRecord(tempBuffer, (byte) 2, (byte) 16, (byte) 4, (byte) 18)) == 0) {
            return 0;
        }
        rsp[DwResult - 2] = (byte) (recordLength & 255);
        rsp[DwResult - 1] = (byte) ((recordLength >> 8) & 255);
        System.arraycopy(tempBuffer, 0, rsp, DwResult, recordLength);
        DwResult += recordLength;
        DwResult += 2;
        if ((recordLength = readRecord(tempBuffer, (byte) 3, (byte) 48, (byte) 16, (byte) 19)) == 0) {
            return 0;
        }
        rsp[DwResult - 2] = (byte) (recordLength & 255);
        rsp[DwResult - 1] = (byte) ((recordLength >> 8) & 255);
        System.arraycopy(tempBuffer, 0, rsp, DwResult, recordLength);
        DwResult += recordLength;
        // Record 33 is optional, so a zero here ends the response early instead of failing it.
        if ((recordLength = readRecord(tempBuffer, (byte) 3, (byte) 48, (byte) 16, (byte) 33)) == 0) {
            rsplen[0] = DwResult;
            return DwResult;
        }
        System.arraycopy(tempBuffer, 0, rsp, DwResult, recordLength);
        DwResult += recordLength;
        rsplen[0] = DwResult;
        return DwResult;
    }
}
