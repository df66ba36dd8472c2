/*
 * Reads an NFC identity card on a background HandlerThread. readCard connects the card session and
 * a native network channel, then blocks the calling thread in awaitResult while this thread's
 * handler reacts to numbered messages. Connection failures and card errors arrive as 90000001 or
 * 10002 and go back through connectServer while the static retryCount stays non-negative;
 * otherwise stateCode is set so awaitResult returns early. parseCardData decodes the server frame
 * into an IdentityCard, may ask a socket service on serverPort + 2 for the photo, and posts
 * 30000003, whose handling fills cardInfo and formats its dates. A photo message, 40000004, then
 * sets readDone, and awaitResult serializes cardInfo to JSON; stateCode, readDone and cardInfo are
 * shared between the caller's thread and the handler thread.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils2;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocol;
import cn.com.ralvivan.sdkdefault.listener.FrameListener;
import cn.com.ralvivan.sdkdefault.socket.SocketConnection;
import cn.com.shptbm.idcr.DecodeWlt;

import com.ralvivan.ndk.nfcnetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FrameListener so replies from the photo socket reach onReceive. readCard also hands
 * the instance to nfcnetcomm, together with the card session and the shared handler.
 */
public class NfcCardReaderThread extends HandlerThread implements FrameListener {
    private Intent intent;
    private int pendingFlag = 0;
    /**
     * Receives the forwarded codes 10000001, 90000001, 30000003 and 90000009. Every send to it is
     * null-checked, so a null callback only drops notifications.
     */
    private Handler callbackHandler;
    private Context context;
    /**
     * Static, so every instance shares whichever handler onLooperPrepared created most recently.
     * All internal messages in this class go through it.
     */
    private static Handler handler;
    private String iccid = "";
    private String meid = "";
    private String samId = "";
    private String serverHost;
    private int serverPort;
    /**
     * Static and only ever decremented here, on each 10002 or 90000001. A retry happens only while
     * the result stays >= 0. Starting from 0, the first failure brings it to -1 and takes the
     * give-up branch.
     */
    private static int retryCount = 0;
    /**
     * While true, a successful reconnect does not post 10000001 again, so the callback and
     * READ_START are signalled once per read.
     */
    private boolean reconnecting = false;
    /**
     * Written on the handler thread and read in awaitResult's loop on the caller's thread. It is
     * cleared by readCard and by both give-up branches.
     */
    private boolean readDone = false;
    /**
     * Volatile because the handler thread writes it while awaitResult polls it. -2 means a read is
     * in progress, 0 success, 2 card-error give-up, -1 server give-up, and 5 photo failure.
     */
    private volatile int stateCode = 0;
    private CardMediator cardSession;
    /**
     * One object is reused for every read. Each 30000003 and 40000004 overwrites its fields, so
     * awaitResult must read it before the next readCard.
     */
    private IdentityCardZ cardInfo = new IdentityCardZ();
    private String jsonResult = "";
    private NFCardReader.READER_STATUS readerStatus;
    private String keyName = "";

    /**
     * Created lazily in readCard. parseCardData and the give-up branches close it and set it to
     * null, so the next readCard builds a new channel.
     */
    private nfcnetcomm netComm = null;
    /**
     * Opened by parseCardData only when the photo service is used. closeSamSession closes it and
     * sets it to null after each reply.
     */
    private SocketConnection samSession = null;

    public int getServerPort() {
        return serverPort;
    }

    public String getServerHost() {
        return serverHost;
    }

    /**
     * The photo socket in parseCardData connects to this port plus 2, so the value set here also
     * fixes that port.
     */
    public void setPort(int port) {
        serverPort = port;
    }

    public void setServerHost(String host) {
        serverHost = host;
    }

    public NfcCardReaderThread(Handler handler, Context context) {
        super("NFCDevice Handler", Process.THREAD_PRIORITY_BACKGROUND);
        callbackHandler = handler;
        this.context = context;
        // The looper starts here, and handler is assigned when the new thread runs
        // onLooperPrepared. A message posted to the looper runs only after that, so waiting for it
        // means handler is this instance's once the constructor returns.
        start();
        CountDownLatch prepared = new CountDownLatch(1);
        new Handler(getLooper()).post(prepared::countDown);
        try {
            prepared.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        cardSession = new CardMediator();
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Runs on this thread's looper, so the cases execute one at a time. The 100 ms and 1 s
        // sleeps inside them delay every message queued behind them.
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Posted by onCardError for any error code and by awaitResult on timeout or on
                    // a nonzero final state.
                    case 10002: {
                        Logger.d("SENTER.STAGE_LOG", "CARD_ERROR读卡出现错误重试！");
                        // With retryCount at 1 this retries once, reaching 0. From 0 it reaches -1
                        // and gives up.
                        retryCount--;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (retryCount >= 0) {
                            reconnecting = true;
                            connectServer();
                        } else {
                            // Gives up by closing both channels. stateCode 2 makes awaitResult
                            // return "2" on its next poll.
                            cardSession.close();
                            if (null != netComm) {
                                netComm.Close();
                                netComm = null;
                            }
                            reconnecting = false;
                            readDone = false;
                            stateCode = 2;
                        }
                    }
                    break;
                    // Posted by connectTcp on a failed or throwing connect, and by parseCardData
                    // when a length field runs past the buffer.
                    case 90000001: {
                        retryCount--;
                        Logger.d("SENTER.STAGE_LOG", "SERVER_CANNOT_CONNECT读卡出现错误重试！");
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (retryCount >= 0) {
                            reconnecting = true;
                            connectServer();
                        } else {
                            // Forwards the failure only on give-up; retries stay invisible to the
                            // callback.
                            try {
                                if (callbackHandler != null)
                                    callbackHandler
                                            .sendEmptyMessage(90000001);
                            } catch (Exception e) {

                            }
                            cardSession.close();
                            if (null != netComm) {
                                netComm.Close();
                                netComm = null;
                            }
                            reconnecting = false;
                            readDone = false;
                            // awaitResult returns early on -1, as it does on 2 or 5.
                            stateCode = -1;
                        }
                    }
                    break;
                    // Posted by connectTcp after a first successful connect, not after a
                    // reconnect.
                    case 10000001: {
                        try {
                            if (callbackHandler != null)
                                callbackHandler.sendEmptyMessage(10000001);
                        } catch (Exception e) {

                        }
                        setReaderStatus(NFCardReader.READER_STATUS.READ_START);
                    }
                    break;
                    // msg.obj is the IdentityCard that parseCardData posted. Copying its fields
                    // into cardInfo is what awaitResult later serializes.
                    case 30000003: {
                        Logger.d("test", "READ_CARD_SUCCESS");
                        IdentityCard identityCard = new IdentityCard();
                        identityCard = (IdentityCard) msg.obj;
                        cardInfo.cardNo = identityCard.number;
                        cardInfo.name = identityCard.name;
                        cardInfo.sex = identityCard.sex;
                        cardInfo.ethnicity = identityCard.ehtnic;
                        cardInfo.address = identityCard.address;
                        cardInfo.authority = identityCard.signedBy;
                        cardInfo.originalBytes = identityCard.originalBytes;
                        cardInfo.originalString = identityCard.originalString;
                        cardInfo.checkcode = identityCard.checkcode;
                        cardInfo.picwlt = identityCard.picwlt;
                        cardInfo.Uuid = identityCard.Uuid;
                        cardInfo.TimeTag = identityCard.TimeTag;
                        cardInfo.SignStr = identityCard.SignStr;
                        cardInfo.enname = identityCard.enname;
                        cardInfo.version = identityCard.version;
                        cardInfo.type = identityCard.type;
                        String startDate = identityCard.startDate;
                        String endDate = identityCard.endDate;
                        // formatert reads the card's compact dates, formaterp writes the validity
                        // period, and formateru writes the birth date.
                        SimpleDateFormat formaterp = new SimpleDateFormat("yyyy.MM.dd",
                                Locale.getDefault());
                        SimpleDateFormat formatert = new SimpleDateFormat("yyyyMMdd",
                                Locale.getDefault());
                        SimpleDateFormat formateru = new SimpleDateFormat("yyyy 年 MM 月 dd 日",
                                Locale.CHINESE);
                        String birth = "";
                        // For example, "19900102" becomes "1990 年 01 月 02 日". If parsing fails,
                        // birth stays "".
                        try {
                            Date birthdate = formatert.parse(identityCard.birthday);
                            birth = formateru.format(birthdate);
                        } catch (ParseException e2) {
                            e2.printStackTrace();
                        }
                        cardInfo.birth = birth;

                        // enableNfcDispatch sets readMode to 1. At 0 the photo is decoded locally
                        // from picwlt. Because convertWltImage runs here on the handler thread,
                        // any photo message it posts is handled only after this case finishes.
                        if (DeviceProtocol.readMode == 0) {
                            Logger.d("test", "getImageInfo");
                            convertWltImage(identityCard.picwlt);
                        }
                        try {
                            // For example, "20200101" becomes "2020.01.01". If the end date
                            // contains the marker text it is kept verbatim. Any exception leaves
                            // the raw value in place, so a failed start date also leaves the end
                            // date raw.
                            startDate = formaterp.format(formatert.parse(identityCard.startDate));
                            if (identityCard.endDate.contains("长期")) {
                                endDate = identityCard.endDate;
                            } else {
                                endDate = formaterp
                                        .format(formatert.parse(identityCard.endDate));
                            }
                        } catch (Exception e2) {
                            Logger.d("test", e2.toString());
                        }
                        // For example, "2020.01.01-2030.01.01".
                        cardInfo.period = startDate + "-" + endDate;

                        cardInfo.dn = identityCard.DN;
                        cardInfo.SAMID = identityCard.SAMID;
                        // A new Message carries the same code and card object. msg is still being
                        // dispatched and cannot be sent again.
                        Message sucessMsg = new Message();
                        sucessMsg.what = msg.what;
                        sucessMsg.obj = msg.obj;
                        try {
                            if (callbackHandler != null)
                                callbackHandler.sendMessage(sucessMsg);
                        } catch (Exception e) {

                        }
                        reconnecting = false;
                        System.gc();
                    }
                    break;
                    case 20000002: {
                        Message readstart = new Message();
                        readstart.what = msg.what;
                        readstart.obj = (Integer) msg.obj;
                    }
                    break;
                    case 40000004: {
                        Logger.d("test", "READ_PHOTO_SUCESS");
                        byte[] wlt = (byte[]) msg.obj;
                        cardInfo.avatar = wlt;
                        // Base64.DEFAULT inserts line breaks. originalString in parseCardData uses
                        // NO_WRAP and has none.
                        cardInfo.pictureBase64 = Base64.encodeToString(wlt, Base64.DEFAULT);
                        // Only this message sets readDone, so awaitResult finishes normally only
                        // after a photo message arrives. That includes the 1024-byte zero
                        // placeholder, which keeps the stateCode 5 set before it was sent.
                        readDone = true;
                        if (stateCode != 5) {
                            stateCode = 0;
                        }

                        Message photosucessMsg = new Message();
                        photosucessMsg.what = msg.what;
                        photosucessMsg.obj = (byte[]) msg.obj;
                    }
                    break;
                }
            }
        };
    }

    /* 使用Intent参数读卡 */
    public String readCard(Intent intent) {
        // -2 is not one of awaitResult's early-exit values, so polling continues until a handler
        // case changes it or the photo arrives.
        readDone = false;
        stateCode = -2;
        Logger.d("SENTER.STAGE_LOG", "readCardWithIntent");
        reconnecting = false;
        this.intent = intent;
        // Closing first discards any session left from an earlier read before binding to the new
        // tag intent.
        cardSession.close();
        cardSession.connect(this.intent);
        // The SIM serial may be null or empty, and then a fixed string is used instead.
        iccid = ((TelephonyManager) this.context.getSystemService(this.context.TELEPHONY_SERVICE))
                .getSimSerialNumber();
        if (null == iccid || iccid.length() <= 0) {
            iccid = "8986009615159A606708";
        }
        // getDeviceId may return null; connectTcp substitutes a fixed value in that case.
        meid = ((TelephonyManager) this.context.getSystemService(this.context.TELEPHONY_SERVICE))
                .getDeviceId();

        // Reused across reads until a close sets it to null. It receives the shared static
        // handler.
        if (null == netComm) {
            netComm = new nfcnetcomm(cardSession, this, handler);
            netComm.setJNIEnv();
        }
        // Runs on the caller's thread. Its outcome arrives only as a handler message, not as a
        // return value.
        connectTcp();
        Message msg = new Message();
        msg.what = 20000002;
        msg.obj = 0;
        handler.sendMessage(msg);
        // Blocks until a result. readDone is set only on the handler thread, so calling readCard
        // from that thread would stall message handling until the timeout.
        return awaitResult();
    }

    /**
     * Always returns true; success or failure is reported through the messages connectTcp posts.
     */
    private synchronized boolean connectServer() {
        connectTcp();
        return true;
    }

    /**
     * Synchronized on the same monitor as connectServer, so a first attempt from readCard's thread
     * and a retry from the handler thread cannot overlap. Any exception is turned into 90000001.
     */
    private synchronized void connectTcp() {
        try {
            // 连接服务器
            Logger.d("SENTER.DEVICE_LOG", "MEID: " + meid);
            Logger.d("SENTER.DEVICE_LOG", "ICCID: " + iccid);
            Logger.d("SENTER.DEVICE_LOG", "strKeyNM: " + keyName);

            if (meid == null)
                meid = "123456789";

            // A null netComm counts as a failed connect and enters the same retry path.
            if (null == netComm || !netComm.Connect(serverHost, serverPort, meid, iccid, keyName)) {
                Logger.d("SENTER.STAGE_LOG", "connectTcpDevice SERVER_CANNOT_CONNECT！");
                handler.sendEmptyMessage(90000001);
            } else {
                Logger.d("SENTER.STAGE_LOG", "服务器连接成功！");
                if (!reconnecting) {
                    handler.sendEmptyMessage(10000001);
                }
            }
        } catch (Exception e) {
            Logger.d("SENTER.DEVICE_LOG", "服务器连接失败: " + serverHost + ":" + serverPort);
            handler.sendEmptyMessage(90000001);
        }
    }

    public void setReaderStatus(NFCardReader.READER_STATUS readerStatus) {
        this.readerStatus = readerStatus;
    }

    /**
     * Decodes the server's reply into an IdentityCard and starts photo retrieval. The buffer holds
     * a 14-byte header with the text length at bytes 10–11 and the photo length at 12–13, both
     * big-endian. After that come the text, the photo and an optional trailer. Every
     * variable-length read is checked with isInBounds, and any failure posts 90000001.
     */
    public void parseCardData(byte[] bEncodeAuthResultData, int uidLength, byte[] snAdr) {
        // Both channels close before decoding, so later failures cannot reuse them; readCard
        // reopens them.
        cardSession.close();
        if (null != netComm) {
            netComm.Close();
            netComm = null;
        }

        byte[] payload = DeviceProtocol.extractPayload(bEncodeAuthResultData);
        byte[] all = DeviceProtocol.unpackFrames(payload);
        Logger.d("SENTER.DEVICE_LOG", "all:" + ByteUtils2.toHex(all));
        // A null result or one shorter than 19 bytes is rejected before any header byte is read.
        if (all == null || all.length < 19) {
            handler.sendEmptyMessage(90000001);
            return;
        }
        int txtLen = 0;
        // For example, bytes 0x01 0x00 give 256.
        txtLen = ((all[10] & 0xFF) << 8) | (all[11] & 0xFF);
        if (!isInBounds(all, 14, txtLen)) {
            handler.sendEmptyMessage(90000001);
            return;
        }
        byte[] tmpData = new byte[txtLen];
        System.arraycopy(all, 14, tmpData, 0, tmpData.length);

        IdentityCard rFmTxtRecord = DeviceProtocol.parseIdentityCard(all);
        rFmTxtRecord.DN = ByteUtils2.toHexWithSpaces(snAdr);
        rFmTxtRecord.SAMID = samId;
        rFmTxtRecord.originalBytes = tmpData;
        // NO_WRAP keeps the Base64 on one line, unlike pictureBase64.
        rFmTxtRecord.originalString = Base64.encodeToString(tmpData, Base64.NO_WRAP);

        // set photo
        int picLen = ((all[12] & 0xFF) << 8) | (all[13] & 0xFF);
        if (!isInBounds(all, 14 + txtLen, picLen)) {
            handler.sendEmptyMessage(90000001);
            return;
        }
        byte[] pho = new byte[picLen];
        System.arraycopy(all, 14 + txtLen, pho, 0, pho.length);
        // The request for the SAM service is this 4-byte header, then the 4-byte photo length,
        // then the raw photo bytes.
        byte[] baud = new byte[]{0x02, 0x00, 0x00, (byte) 0x90};
        byte[] picLenb = ByteUtils2.intToBytes(picLen);
        byte[] baud_picLenb = ByteUtils2.concat(baud, picLenb);
        byte[] msgPic = ByteUtils2.concat(baud_picLenb, pho);
        // This is the offset just past the photo. With txtLen 256 and picLen 1024, the text is at
        // 14–269, the photo at 270–1293, and remain_all is 1294.
        int remain_all = 14 + txtLen + picLen;

        // set others
        Logger.d("SENTER.DEVICE_LOG", "all:" + ByteUtils2.toHex(all));
        // The trailer starts one byte past the photo, at remain_all + 1. If the buffer ends before
        // that, the four fields are set to "". If it is longer but has no known marker, they keep
        // whatever parseIdentityCard set.
        if (all.length > remain_all + 1) {
            // Five 0xAA bytes are followed by a 32-byte check code. In the example above the
            // marker is at 1295–1299 and the code at 1300–1331.
            if (all.length > remain_all + 5 && all[remain_all + 1] == (byte) 0xAA
                    && all[(remain_all + 2)] == (byte) 0xAA && all[remain_all + 3] == (byte) 0xAA
                    && all[remain_all + 4] == (byte) 0xAA && all[remain_all + 5] == (byte) 0xAA) {
                if (!isInBounds(all, remain_all + 6, 32)) {
                    handler.sendEmptyMessage(90000001);
                    return;
                }
                byte[] tmpsecurity;
                tmpsecurity = new byte[32];
                System.arraycopy(all, remain_all + 6, tmpsecurity, 0, tmpsecurity.length);
                Logger.d("SENTER.DEVICE_LOG", "checksum:" + ByteUtils2.toHex(tmpsecurity));
                // Decoded with the platform default charset, as are the other trailer strings
                // below.
                rFmTxtRecord.checkcode = new String(tmpsecurity);
                Logger.d("SENTER.DEVICE_LOG", new String(tmpsecurity));
            } else if (all.length > remain_all + 5 && all[remain_all + 1] == (byte) 0xBB
                    && all[remain_all + 2] == (byte) 0xBB
                    && all[remain_all + 3] == (byte) 0xBB
                    && all[remain_all + 4] == (byte) 0xBB
                    && all[remain_all + 5] == (byte) 0xBB) {
                byte[] buuidLength;
                // After five 0xBB bytes come three fields in order, Uuid, TimeTag and SignStr.
                // Each has a 2-byte length and its bytes, and remain_all advances past each one.
                remain_all += 6;

                if (!isInBounds(all, remain_all, 2)) {
                    handler.sendEmptyMessage(90000001);
                    return;
                }
                buuidLength = new byte[2];
                buuidLength[0] = all[remain_all];
                buuidLength[1] = all[remain_all + 1];
                int buuidLengthShort = ByteUtils2.bytesToShort(buuidLength);
                // A negative length is rejected here before the array is allocated.
                if (!isInBounds(all, remain_all + 2, buuidLengthShort)) {
                    handler.sendEmptyMessage(90000001);
                    return;
                }

                byte[] buuid;
                buuid = new byte[buuidLengthShort];
                System.arraycopy(all, remain_all + 2, buuid, 0, buuid.length);
                Logger.d("SENTER.DEVICE_LOG", "buuid:" + ByteUtils2.toHex(buuid));
                Logger.d("SENTER.DEVICE_LOG", new String(buuid));
                rFmTxtRecord.Uuid = new String(buuid);

                remain_all += 2 + buuid.length;

                byte[] btimetagLength;
                if (!isInBounds(all, remain_all, 2)) {
                    handler.sendEmptyMessage(90000001);
                    return;
                }
                btimetagLength = new byte[2];
                btimetagLength[0] = all[remain_all];
                btimetagLength[1] = all[remain_all + 1];
                int btimetagLengthShort = ByteUtils2.bytesToShort(btimetagLength);
                if (!isInBounds(all, remain_all + 2, btimetagLengthShort)) {
                    handler.sendEmptyMessage(90000001);
                    return;
                }

                byte[] btimetag;
                btimetag = new byte[btimetagLengthShort];
                System.arraycopy(all, remain_all + 2, btimetag, 0, btimetag.length);
                Logger.d("SENTER.DEVICE_LOG", "btimetag:" + ByteUtils2.toHex(btimetag));
                Logger.d("SENTER.DEVICE_LOG", new String(btimetag));
                rFmTxtRecord.TimeTag = new String(btimetag);

                remain_all += 2 + btimetag.length;

                byte[] bsignstrLength;
                if (!isInBounds(all, remain_all, 2)) {
                    handler.sendEmptyMessage(90000001);
                    return;
                }
                bsignstrLength = new byte[2];
                bsignstrLength[0] = all[remain_all];
                bsignstrLength[1] = all[remain_all + 1];
                int bsignstrLengthShort = ByteUtils2.bytesToShort(bsignstrLength);
                if (!isInBounds(all, remain_all + 2, bsignstrLengthShort)) {
                    handler.sendEmptyMessage(90000001);
                    return;
                }

                byte[] bsignstr;
                bsignstr = new byte[bsignstrLengthShort];
                System.arraycopy(all, remain_all + 2, bsignstr, 0, bsignstr.length);
                Logger.d("SENTER.DEVICE_LOG", "bsignstr:" + ByteUtils2.toHex(bsignstr));
                Logger.d("SENTER.DEVICE_LOG", new String(bsignstr));
                rFmTxtRecord.SignStr = new String(bsignstr);
            }
        } else {
            rFmTxtRecord.checkcode = "";
            rFmTxtRecord.Uuid = "";
            rFmTxtRecord.TimeTag = "";
            rFmTxtRecord.SignStr = "";
        }

        rFmTxtRecord.picwlt = pho;

        // Only in this mode is the photo fetched from a separate socket service. The request is
        // built from the photo bytes above.
        if (DeviceProtocol.enabled && DeviceProtocol.readMode != 0) {
            samSession = new SocketConnection();
            boolean isConnected = false;
            try {
                isConnected = samSession.connect(this.serverHost, this.serverPort + 2);
            } catch (Exception e) {
                e.printStackTrace();
                isConnected = false;
            }
            // When the service is unreachable, the text record is posted with stateCode 5 and no
            // photo request is made. awaitResult returns "5" on its next poll.
            if (!isConnected) {
                stateCode = 5;
                Message photoMsg = new Message();
                photoMsg.what = 30000003;
                photoMsg.obj = rFmTxtRecord;
                handler.sendMessage(photoMsg);
                return;
            }
            // The listener is set before sending, so the reply reaches onReceive.
            samSession.setListener(this);
            samSession.send(msgPic);
        }

        // The text record is posted even while the photo request is outstanding; the photo follows
        // as 40000004 from onReceive.
        Message msgRFTxt = new Message();
        msgRFTxt.what = 30000003;
        msgRFTxt.obj = rFmTxtRecord;
        handler.sendMessage(msgRFTxt);

        // When the protocol is disabled, a zero-filled photo is queued after the record, so the
        // record is handled first. In readMode 0, convertWltImage queues a second zero-filled
        // photo as well.
        if (!DeviceProtocol.enabled) {
            byte[] pic = new byte[1024];
            Arrays.fill(pic, (byte) 0);
            Message photoMsg = new Message();
            photoMsg.what = 40000004;
            photoMsg.obj = pic;
            if (handler != null)
                handler.sendMessage(photoMsg);
        }
    }

    /**
     * Comparing offset with data.length - length avoids overflow in offset + length. For example,
     * with length 100 and offset 14, a length of 86 passes and 87 fails.
     */
    private static boolean isInBounds(byte[] data, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= data.length - length;
    }

    private void closeSamSession() {
        try {
            samSession.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        samSession = null;
    }

    /**
     * Handles the photo service's reply. A status that isOkStatus rejects gives stateCode 5 and a
     * zero-filled photo, so awaitResult returns "5".
     */
    @Override
    public void onReceive(byte[] data) {
        Logger.d("SENTER.DEVICE_LOG", "onResult:" + ByteUtils2.toHex(data));
        if (!DeviceProtocol.isOkStatus(data)) {
            stateCode = 5;
            byte[] pic = new byte[1024];
            Arrays.fill(pic, (byte) 0);
            Message photoMsg = new Message();
            photoMsg.what = 40000004;
            photoMsg.obj = pic;

            if (handler != null)
                handler.sendMessage(photoMsg);
            closeSamSession();
            return;
        }
        byte[] pic = null;
        // Two reply layouts are accepted. With 0x01 0x90 at bytes 2–3 the photo starts at offset
        // 8; at bytes 0–1 it starts at offset 6.
        if (data[2] == (byte) 0x01 && data[3] == (byte) 0x90) {
            pic = Arrays.copyOfRange(data, 8, data.length);
        } else if (data[0] == (byte) 0x01 && data[1] == (byte) 0x90) {
            pic = Arrays.copyOfRange(data, 6, data.length);
        }

        Logger.d("SENTER.DEVICE_LOG", "照片数据:" + ByteUtils2.toHex(pic));

        Message photoMsg = new Message();
        photoMsg.what = 40000004;
        photoMsg.obj = pic;
        handler.sendMessage(photoMsg);

        // The session is closed after each reply; the next parseCardData opens a new one.
        closeSamSession();
    }

    /**
     * Turns the card's raw photo bytes into JPEG bytes through files in the app's private storage,
     * then posts them as 40000004. It runs on the handler thread from case 30000003.
     */
    private void convertWltImage(byte[] wlt) {
        Logger.d("Wlt2Bmp", "getImageInfo into");

        if (!DeviceProtocol.enabled) {
            byte[] pic = new byte[1024];
            Arrays.fill(pic, (byte) 0);
            Message photoMsg = new Message();
            photoMsg.what = 40000004;
            photoMsg.obj = pic;
            if (handler != null)
                handler.sendMessage(photoMsg);
            return;
        }
        // Returns without posting a photo. readDone then stays false, and awaitResult waits for
        // its timeout unless stateCode changes.
        if (null == wlt || wlt.length < 1024) {
            return;
        }
        // Fixed file names are used, so each call overwrites the previous files; both are deleted
        // afterwards.
        File filePath_wlt = context.getFileStreamPath("image.wlt");
        File filePath_bmp = context.getFileStreamPath("image.bmp");
        String consoleWltpath = filePath_wlt.getAbsolutePath();
        String consolebmppath = filePath_bmp.getAbsolutePath();
        Logger.d("Wlt2Bmp", "create bmp ok");
        FileOutputStream fos2wlt = null;

        DecodeWlt m_decWlt = new DecodeWlt();
        try {
            Logger.d("Wlt2Bmp", "create wlt");
            fos2wlt = new FileOutputStream(consoleWltpath);
            fos2wlt.write(wlt);
            fos2wlt.close();

            Logger.d("Wlt2Bmp", "Wlt2Bmp");
            // A positive result means the bitmap file was written. Otherwise no photo message is
            // posted, with the same effect as the early return above.
            int rel = m_decWlt.Wlt2Bmp(consoleWltpath, consolebmppath);
            Logger.d("result", rel + "");

            // This sleep blocks the handler thread for one second before the bitmap is read.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Bitmap bmp = null;
            if (rel > 0) {
                bmp = BitmapFactory.decodeFile(consolebmppath);
                Message photoMsg = new Message();
                photoMsg.what = 40000004;
                photoMsg.obj = DeviceProtocol.bitmapToJpegBytes(bmp);
                handler.sendMessage(photoMsg);
            }

            File dfWlt = new File(consoleWltpath);
            if (dfWlt.isFile() && dfWlt.exists()) {
                if (dfWlt.delete()) {
                    Logger.d("SENTER.DEVICE_LOG", "删除成功");
                } else {
                    Logger.d("SENTER.DEVICE_LOG", "删除失败");
                }
            }
            File dfBmp = new File(consolebmppath);
            if (dfBmp.isFile() && dfBmp.exists()) {
                if (dfBmp.delete()) {
                    Logger.d("SENTER.DEVICE_LOG", "删除成功photo");
                } else {
                    Logger.d("SENTER.DEVICE_LOG", "删除失败");
                }
            }

        } catch (Exception ex) {
            // Any failure in writing, decoding or converting sets stateCode 5 and posts a
            // zero-filled photo, so awaitResult returns "5".
            stateCode = 5;
            byte[] pic = new byte[1024];
            Arrays.fill(pic, (byte) 0);
            Message photoMsg = new Message();
            photoMsg.what = 40000004;
            photoMsg.obj = pic;

            if (handler != null)
                handler.sendMessage(photoMsg);
        } finally {
            // Covers a write that throws before the earlier close.
            if (null != fos2wlt)
                try {
                    fos2wlt.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * Routes NFC intents to the current activity while it is in the foreground. readMode is set to
     * 1 even when NFC is missing or off, which switches later reads to the socket photo path.
     */
    public boolean enableNfcDispatch() {

        boolean isSuccess = false;
        int version = Build.VERSION.SDK_INT;
        DeviceProtocol.readMode = 1;
        if (this.context.getSystemService(context.NFC_SERVICE) == null) {
            Toast.makeText(this.context, "手机不支持NFC!", Toast.LENGTH_LONG).show();
        } else {

            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
            if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
                Toast.makeText(this.context, "请打开NFC!", Toast.LENGTH_LONG).show();
            } else {
                // The PendingIntent reopens the context's own class with FLAG_ACTIVITY_SINGLE_TOP.
                // A running activity therefore receives the tag through onNewIntent instead of a
                // new instance being created.
                PendingIntent pi = PendingIntent.getActivity(this.context, 0, new Intent(
                                this.context, this.context.getClass())
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                IntentFilter[] intentFilters = new IntentFilter[0];
                if (nfcAdapter != null) {
                    // The context must be an Activity; any other context throws ClassCastException
                    // here.
                    nfcAdapter.enableForegroundDispatch((Activity) this.context, pi,
                            intentFilters, null);
                    isSuccess = true;
                }
            }
        }
        return isSuccess;
    }

    public void disableNfcDispatch() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            // Skipped when the adapter is missing or disabled, so it can be called even if
            // enableNfcDispatch failed.
            nfcAdapter.disableForegroundDispatch((Activity) context);
        }
    }

    public void onCardError(int error) {
        // The error code is ignored; every card error enters the same retry-or-give-up path.
        handler.sendEmptyMessage(10002);
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public boolean checkIntent(Intent data) {
        // Delegates to CardMediator, so readCard can be limited to intents it accepts.
        return CardMediator.isNfcIntent(data);

    }

    public String getFilesDirPath() {
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Polls every 250 ms for up to 250 rounds, about 62.5 seconds plus the time spent in the loop
     * body. It returns "2", "-1" or "5" early, "3" on timeout, a nonzero stateCode after the photo
     * arrives, the JSON on success, and "4" when the JSON cannot be built.
     */
    public String awaitResult() {
        int maxWaitCounter = 0;

        while (!readDone) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.d("SENTER.STAGE_LOG", " iStateRet: " + stateCode);
            // Early exits are checked before the counter, so a give-up state is returned even on
            // the last round.
            if (stateCode == 2 || stateCode == -1
                    || stateCode == 5) {
                Logger.d("SENTER.DEVICE_LOG", String.format("iStateRet = %d", (stateCode)));
                return String.format("%d", stateCode);
            }
            maxWaitCounter++;
            // The check fires when the counter reaches 251, which means 251 sleeps, about 62.75
            // seconds.
            if (maxWaitCounter > 250) {
                Logger.d("SENTER.DEVICE_LOG", String.format("网络超时 > 200"));
                // The caller has already got "3" by the time this 10002 is handled, so any
                // reconnect it starts is not awaited.
                handler.sendEmptyMessage(10002);
                return String.format("%d", 3);
            }
        }

        Logger.d("SENTER.STAGE_LOG", " iStateRet: " + stateCode);
        // Reached once the photo arrives. A remaining 5 from a photo failure is returned, and
        // 10002 runs the retry-or-give-up path.
        if (stateCode != 0) {
            Logger.d("SENTER.DEVICE_LOG", String.format("iStateRet!=0 = %d", (stateCode)));
            handler.sendEmptyMessage(10002);
            return String.format("%d", stateCode);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("address", cardInfo.address);
            JSONArray images = new JSONArray();


            // Each byte is widened to int, so the array holds signed values from -128 to 127.
            if (null != cardInfo.avatar) {
                for (int i = 0, j = cardInfo.avatar.length; i < j; i++) {
                    images.put(cardInfo.avatar[i]);
                }
            }
            json.put("avatar", images);
            // These fields must be non-null. A null throws NullPointerException, which the
            // JSONException handler does not catch.
            json.put("birth", cardInfo.birth.trim());
            json.put("cardNo", cardInfo.cardNo.trim());
            json.put("dn", cardInfo.dn.trim());
            json.put("ethnicity", cardInfo.ethnicity.trim());
            json.put("name", cardInfo.name.trim());
            json.put("period", cardInfo.period.trim());
            json.put("SAMID", cardInfo.SAMID);
            json.put("sex", cardInfo.sex.trim());
            json.put("authority", cardInfo.authority.trim());
            json.put("pictureBase64", cardInfo.pictureBase64);

            // A non-null enname means version and type are trimmed too, so they must also be
            // non-null.
            if (null != cardInfo.enname) {
                json.put("enname", cardInfo.enname.trim());
                json.put("version", cardInfo.version.trim());
                json.put("type", cardInfo.type.trim());
            } else {
                // put with a null value leaves the key out. A null enname is therefore absent from
                // the JSON, and so are version and type when they are null.
                json.put("enname", cardInfo.enname);
                json.put("version", cardInfo.version);
                json.put("type", cardInfo.type);
            }

            JSONArray originalBytes = new JSONArray();
            if (null != cardInfo.originalBytes) {
                for (int i = 0, j = cardInfo.originalBytes.length; i < j; i++) {
                    originalBytes.put(cardInfo.originalBytes[i]);
                }
            }
            json.put("originalBytes", originalBytes);
            json.put("originalString", cardInfo.originalString);
            json.put("checkcode", cardInfo.checkcode);
            json.put("Uuid", cardInfo.Uuid);
            json.put("TimeTag", cardInfo.TimeTag);
            json.put("SignStr", cardInfo.SignStr);

            JSONArray wltbytes = new JSONArray();
            if (null != cardInfo.picwlt) {
                for (int i = 0, j = cardInfo.picwlt.length; i < j; i++) {
                    wltbytes.put(cardInfo.picwlt[i]);
                }
            }
            json.put("picwlt", wltbytes);

            jsonResult = json.toString();
            // A result shorter than 2 characters sends 90000009 and falls through to return "4".
            if (jsonResult == null || jsonResult.length() < 2) {
                if (callbackHandler != null)
                    callbackHandler.sendEmptyMessage(90000009);
            } else {
                if (callbackHandler != null)
                    callbackHandler.sendEmptyMessage(30000003);
                return jsonResult;
            }
        } catch (JSONException e) {
            Logger.d("senter", e.toString());
            Logger.d("senter", "JSONException");
        }

        Logger.d("SENTER.STAGE_LOG", jsonResult);
        return "4";
    }

    public void releaseJniEnv() {
        // Releases the native environment only when a channel exists. readCard calls setJNIEnv
        // only when it creates a new one.
        if (null != netComm)
            netComm.ReleaseJNIEnv();
    }
}
