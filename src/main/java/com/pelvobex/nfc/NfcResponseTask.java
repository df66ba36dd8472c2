/*
 * Acts on the frame waiting in the helper's send buffer, choosing by the command byte at index 1
 * and the subcommand at index 2. Command 1 wraps the frame with the device id and session id and
 * sends it. Command 6 handles card-search and antenna replies, and any other command reports -7.
 * Progress values 41, 61 and 82 are pushed to the helper along the way. Any exception reports -11
 * and closes the connection.
 */
package com.pelvobex.nfc;

import android.os.SystemClock;

import com.pelvobex.SYDReader.CommandBuilder;
import com.pelvobex.SYDReader.DebugLog;
import com.pelvobex.SYDReader.HexUtil;

import java.io.IOException;

final class NfcResponseTask implements Runnable {
    final SYDnfcReaderHelper helper;

    NfcResponseTask(SYDnfcReaderHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        try {
            switch (this.helper.sendBuffer[1]) {
                case 1:
                    byte[] packet = new byte[4096];
                    this.helper.sendLength = com.pelvobex.protocol.PacketCodec.encodePacket(this.helper.sendBuffer, this.helper.sendLength, SYDnfcReaderHelper.deviceId, packet, this.helper.sessionId, false);
                    DebugLog.info("nfcpro", "透传数据");
                    this.helper.connection.send(packet, 0, this.helper.sendLength);
                    // Subcommand 5 is followed by an immediate info read, which starts 20 ms after
                    // progress 82 is reported; other subcommands only report 61.
                    if (this.helper.sendBuffer[2] == 5) {
                        this.helper.handle_progress(82);
                        SystemClock.sleep(20L);
                        this.helper.Protocol_read_info_now();
                    } else {
                        this.helper.handle_progress(61);
                    }
                    break;
                case 6:
                    this.helper.handle_progress(41);
                    if (this.helper.sendBuffer[2] == 1) {
                        // Byte 5 holds the search status; only 0 counts as success, and any other
                        // value reports -4.
                        byte status = this.helper.sendBuffer[5];
                        byte[] nfcpack = new byte[2048];
                        if (status == 0) {
                            // The payload starts at index 6 and the copy drops 9 bytes overall, 6
                            // in front and 3 behind; with sendLength 20, bytes 6 to 16 (11 bytes)
                            // are copied.
                            System.arraycopy(this.helper.sendBuffer, 6, nfcpack, 0, this.helper.sendLength - 9);
                            DebugLog.debug("nfcpro", "寻卡获取到的数据为 :");
                            HexUtil.logHex(nfcpack, this.helper.sendLength - 9, "nfcpro", 'e');
                            byte[] data_to_card_bak = new byte[4096];
                            // Returns the length of the wrapped command written into
                            // data_to_card_bak, and that many bytes are sent below.
                            int cardLength = CommandBuilder.exchangeWithPayload(this.helper.sendLength - 9, nfcpack, data_to_card_bak, this.helper.sessionId);
                            if (cardLength < 8) {
                                this.helper.err_tip(-7, false);
                            }
                            this.helper.connection.send(data_to_card_bak, 0, cardLength);
                        } else {
                            this.helper.err_tip(-4, false);
                        }
                    } else if (this.helper.sendBuffer[2] == 3) {
                        DebugLog.info("nfcpro", "关闭天线" + ((int) this.helper.sendBuffer[5]));
                    }
                    break;
                default:
                    this.helper.err_tip(-7, false);
                    break;
            }
        } catch (Exception e) {
            this.helper.err_tip(-11, false);
            try {
                this.helper.connection.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
        }
    }
}
