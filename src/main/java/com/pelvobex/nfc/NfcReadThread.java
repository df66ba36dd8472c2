/*
 * Reads an identity record through the helper's protocol on its own thread. The helper packs the
 * record, it is framed with codes 1 and 7 into the helper's send buffer, and the send is started.
 * A read count of zero or less, or an IOException, sets helper state 5 and reports error -7.
 */
package com.pelvobex.nfc;

import com.pelvobex.packet.PacketCodec;

import java.io.IOException;

final class NfcReadThread extends Thread {
    final SYDnfcReaderHelper helper;
    byte[] buffer = new byte[4096];
    /**
     * One-element out-parameter: readIdentity stores the byte count in element 0.
     */
    int[] length = new int[1];

    NfcReadThread(SYDnfcReaderHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        try {
            if (this.helper.protocol.readIdentity(this.buffer, this.length) > 0) {
                this.helper.packmsg(this.buffer, this.length[0]);
                this.helper.sendLength = PacketCodec.encodeFrame((byte) 1, (byte) 7, this.buffer, this.length[0], this.helper.sendBuffer);
                this.helper.deal_nfc_out();
            } else {
                this.helper.state = 5;
                this.helper.err_tip(-7, true);
            }
        } catch (IOException e) {
            this.helper.state = 5;
            this.helper.err_tip(-7, true);
            e.printStackTrace();
        }
    }
}
