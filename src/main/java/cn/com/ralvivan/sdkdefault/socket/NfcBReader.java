/*
 * Talks to a card over Android's NfcB technology. connect(intent) takes the Tag from an NFC
 * intent, gets its NfcB and connects to it; transceive() then sends raw commands and returns the
 * card's reply, and close() ends the link. transceive() returns null unless connect() has stored
 * an NfcB that is connected, so the order is connect, then transceive, then close. isNfcIntent()
 * tells whether an intent's action is one of the three NFC discovery actions.
 */
package cn.com.ralvivan.sdkdefault.socket;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Parcelable;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils2;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;

import java.io.IOException;

/**
 * NFC读卡器类
 */
public class NfcBReader {
    private NfcB nfcB = null;

    /**
     * Calls equals on the constants, so an intent with no action gives false rather than throwing.
     */
    public static boolean isNfcIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            return true;
        }
        return false;
    }

    /**
     * True once connect() found NfcB support on the tag, even if its connect failed or close() has
     * run since; it does not say the link is open.
     */
    public boolean hasTag() {
        boolean exist = true;

        if (nfcB == null) {
            exist = false;
        }
        return exist;
    }


    /**
     * Returns the reply, or null when no NfcB is stored, it is not connected, or transceive
     * throws, for example when the card leaves the field.
     */
    public byte[] transceive(byte[] data) {
        byte[] rsp = null;
        DeviceLog.d("SENTER.NFC_CARD_LOG", "写卡：" + ByteUtils2.toHex(data));
        if (this.nfcB != null) {
            try {
                if (this.nfcB.isConnected()) {
                    rsp = this.nfcB.transceive(data);
                    // 返回不足两个字节时重读
                    while (rsp.length < 2) {
                        DeviceLog.d("SENTER.NFC_CARD_LOG", "nfc try write");
                        DeviceLog.d("SENTER.NFC_CARD_LOG", "NFC\u5361\u8bfb\u53d6\u9519\u8bef\uff01\u91cd\u8bfb\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01" + ByteUtils2.toHex(data));
                        rsp = this.nfcB.transceive(data);
                    }
                }
            } catch (Exception e) {
                rsp = null;
                e.printStackTrace();
                DeviceLog.d("SENTER.NFC_CARD_LOG", "写卡失败" + e.getMessage());
            }
        } else {
            DeviceLog.d("SENTER.NFC_CARD_LOG", "NFCb标签为空");
        }
        DeviceLog.d("SENTER.NFC_CARD_LOG", "写卡返回:" + ByteUtils2.toHex(rsp));
        return rsp;
    }

    /**
     * The NfcB stays stored, so hasTag() stays true while transceive() returns null because
     * isConnected() is false.
     */
    public synchronized void close() {
        try {
            if (null != this.nfcB) {
                this.nfcB.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void connect(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NdefMessage[] msgs;
        // NfcB.get gives null for a tag without NfcB support; the stored NfcB is then replaced
        // with null and transceive() returns null.
        this.nfcB = NfcB.get(tag);
        if (nfcB != null) {
            // NDEF messages in the intent are only logged; without any, a message with one empty
            // record of unknown type is built locally, and neither affects the connection.
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                    DeviceLog.d("SENTER.NFC_CARD_LOG", "card msgs:" + msgs[i] + " ");
                }
            } else {
                // Unknown tag type
                byte[] empty = new byte[0];
                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
                NdefMessage msg = new NdefMessage(new NdefRecord[]{record});
                msgs = new NdefMessage[]{msg};
            }
            try {
                if (this.nfcB != null) {
                    // A failed connect is only logged; transceive() then returns null because
                    // isConnected() is false.
                    this.nfcB.connect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                DeviceLog.d("SENTER.NFC_CARD_LOG", "connect error");
            }
        }
    }
}
