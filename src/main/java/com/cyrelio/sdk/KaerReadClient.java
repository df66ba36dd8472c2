/*
 * Drives an identity-card reader through a remote secure module. init logs in over a WebSocket and
 * blocks on a latch until the login reply arrives. A read first asks the server to assign and bind
 * a module. Frames then move both ways: handleDataWithCB forwards each reader reply to the server
 * through sendMsg, and handleServerMessage/handleResponseFrame pass server frames to the reader
 * through doInBackground. This continues until an A-headed result or a parsed message reaches
 * returnData. Alongside, blocking device commands build A frames, send them, wait in launchLatch
 * and read the fields that handleDataWithCA fills; all paths share one latch, the readFlag busy
 * marker and commandFlag, so overlapping blocking calls replace each other's latch.
 */
package com.cyrelio.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cyrelio.sdk.nfc.NfcReadClient;
import com.cyrelio.sdk.otg.OtgReadClient;
import com.cyrelio.sdk.serial.SerialReadClient;
import com.cyrelio.sdk.union.BtReadClient;
import com.cyrelio.sdk.utils.AESSecurity;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CommonUtil;
import com.cyrelio.sdk.utils.IDCardUtils;
import com.cyrelio.sdk.utils.ImageBase64;
import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.websockets.WebSocketClient;
import net.iharder.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KaerReadClient {

    /**
     * Holds the verifier object that was the HttpsURLConnection default when the class loaded;
     * later changes to that default do not reach this field.
     */
    static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    protected WebSocketClient androidClient;
    protected Context context = null;
    protected JSONObject cacheData;
    protected JSONObject currentCacheData;
    protected String account;
    protected String password;
    /**
     * Connection state compared against the three constants below; notifyResult and
     * checkReadClientStatus only proceed when it equals Connected (2), and nothing in this class
     * assigns it.
     */
    protected int STATE;
    public final int Disconnect = 0x0;
    public final int Connecting = 0x01;
    public final int Connected = 0x02;
    public OnClientCallback clientCallback;
    /**
     * Written by returnData and by handleDataWithCA; a retCode of 1 marks a successful read and is
     * reported to the server as 144.
     */
    public IDCardItem retIDCard = null;//身份证数据保存到此
    protected IDCardItem lastIDCard = null;
    protected DeviceInfo mDeviceInfo;
    /**
     * Seeded to a random 0..22 when the server confirms a binding and post-incremented by each
     * getCommandA5A5 frame, where only its low 8 bits are written, so it wraps after 255.
     */
    protected int number;  //序号
    /**
     * 选卡超时任务
     */
    Runnable searchTask;
    /**
     * Posted 2 seconds after a device token arrives; removed when the BINDSAMV reply comes back or
     * when returnData runs.
     */
    private Runnable bindTask = new BindTimeoutTask(this);
    /**
     * Only cancelled in returnData here, together with the other two timers.
     */
    private Runnable delayedTask = new DelayedTask(this);
    /**
     * Busy marker: set for the whole read flow and during device commands; most public commands
     * return 208 while it is true, and notifyResult clears it.
     */
    public boolean readFlag;
    /**
     * Received in RESP_LOGIN and sent as the "from" field of every relayed message built by
     * newMessageJson.
     */
    protected String sessionToken;//服务器sessionToken
    /**
     * Module binding id from the BINDSAMV reply; zero means unbound. notifyResult zeroes it before
     * sending the unbind so that a repeated call does not unbind twice.
     */
    protected long samvID;
    /**
     * Key given to AESSecurity.encrypt for every outgoing text when the server port is 6891.
     */
    String aesKey = "YOUR_AES_KEY_16B";
    protected int seed;
    /**
     * Set when a retry is due while a relayed command is still in flight; handleDataWithCB and the
     * PREREAD handler restart the read once flag is false.
     */
    protected boolean retError;
    /**
     * True while a server frame forwarded by handleResponseFrame awaits its reader reply;
     * handleResponseFrame forwards nothing further until handleDataWithCB or startReadCard clears
     * it.
     */
    protected boolean flag;
    /**
     * When false, NFC readers substitute or patch replies at indices 11, 31 and 32 of the relay
     * sequence.
     */
    protected boolean needFingerPrint = true;
    /**
     * Port from the server URI, or -1 when the URI has none; 6891 switches on AES encryption in
     * sendText.
     */
    int serverPort;
    /**
     * Preset to 7 before init waits, so 7 is returned when no login reply arrives within 10
     * seconds; RESP_LOGIN overwrites it, defaulting to 178.
     */
    int loginResultCode;
    HandlerThread handlerThread;
    protected int type;
    protected int value;
    /**
     * The concrete subclass instance; instanceof checks on it choose framing, timeouts, retry
     * limits and progress behaviour per transport.
     */
    private KaerReadClient readerClient;
    /**
     * Built once from the platform default trust store and handed to each new WebSocketClient
     * before it connects.
     */
    private TrustManager[] trustManagers = defaultTrustManagers();
    /**
     * Replaced by every launchLatch call; cancelLatch counts down whichever latch is current,
     * which is what wakes the blocked caller.
     */
    private CountDownLatch latch;
    private Handler handler;
    /**
     * Addressee of relayed messages, received in RESP_GETSAMVSERVER and cleared when
     * RESP_READRESULT arrives.
     */
    private String deviceToken;
    private String deviceMac;
    /**
     * Hex string of the first 16 bytes of the index-4 reader reply; identifies the card in
     * cacheData and is echoed to the server with successful results.
     */
    private String cacheKey;
    /**
     * True makes the first attempt of a read start with a search command before select; false
     * starts at select and arms the select timeout.
     */
    private boolean readTypeFlag;
    /**
     * Failed attempts of the current read; reset by resetReadState and compared against the
     * per-transport limit in readResult.
     */
    private int retryCount;
    private String serverHost;

    /**
     * Only its length (37) is used here, so nCmdArr.length + 7 (44) acts both as the last
     * group-flush index and as the end marker of the relay sequence.
     */
    public String[] nCmdArr = new String[]{"", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""};

    protected final byte[] cmd_correct = new byte[]{};
    public final byte[] A = new byte[]{};
    public final byte[] B = new byte[]{};
    public final byte[] C = new byte[]{};
    public final byte[] D = new byte[]{};
    protected final byte[] DM = new byte[]{};
    public final byte[] head_unicom = new byte[]{0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55};
    public final byte[] A_pre = new byte[]{};
    protected final byte[] cmd_i2c_writecrypt = new byte[]{0x11, 0x00};
    protected final byte[] cmd_i2c_readcrypt = new byte[]{0x12, 0x00};
    private byte[] pendingData = new byte[]{};
    private byte[] findCardCommand = new byte[]{};
    private byte[] selectCardCommand = new byte[]{};
    protected byte[] cmd_open = new byte[]{};
    /**
     * handleResponseFrame forwards a server B frame only when the second byte of its body equals
     * respByteG or respByteI.
     */
    private byte respByteG = -120;
    private byte respByteH = -124;
    private byte respByteI = -126;
    protected final byte[] cmd_wakeup = new byte[]{};
    protected final int wakeup_time = 1000;
    /**
     * Two-byte command codes; handleDataWithCA compares the first two bytes of each A-frame reply
     * with them in a fixed order, so when two entries share a code the earlier branch wins.
     */
    protected byte[] cmd_read_iccid = new byte[]{8, 1};
    protected byte[] cmd_read_health_no = new byte[]{8, 32};
    protected byte[] cmd_read_imsi = new byte[]{8, 97};
    protected byte[] cmd_write_imsi = new byte[]{8, 98};
    protected byte[] cmd_write_smsc = new byte[]{8, 99};
    protected byte[] cmd_read_smsc = new byte[]{8, 100};
    protected byte[] cmd_read_dinfo = new byte[]{9, 1};
    protected byte[] cmd_read_sn = new byte[]{9, 2};
    protected byte[] cmd_close_ble = new byte[]{9, 5};
    protected byte[] cmd_change_pin = new byte[]{9, 6};
    protected byte[] cmd_device_sleep = new byte[]{9, 7};
    protected byte[] cmd_update = new byte[]{5, 1};
    protected byte[] cmd_read_samno = new byte[]{18, -1};
    protected byte[] cmd_read_chipnumber = new byte[]{7, 6};
    protected byte[] cmd_read_s1 = new byte[]{7, 16};
    protected byte[] cmd_read_h1 = new byte[]{7, 17};
    protected byte[] cmd_read_c1 = new byte[]{7, 34};
    protected byte[] cmd_read_with_fp = new byte[]{48, 16};
    protected byte[] cmd_read_with_fp_test = new byte[]{48, 51};
    protected byte[] cmd_apdu = new byte[]{8, 16};
    protected byte[] cmd_power_on = new byte[]{8, 2};
    protected byte[] cmd_power_off = new byte[]{8, 4};
    protected byte[] cmd_fp_power = new byte[]{9, 10};
    protected byte[] cmd_lost_pack = new byte[]{9, 18};
    protected byte[] cmd_read_dn_8002 = new byte[]{6, 5};
    protected byte[] cmd_read_dn = new byte[]{6, 1};
    protected byte[] cmd_read_m1 = new byte[]{6, 16};
    protected byte[] cmd_write_m1 = new byte[]{6, 17};
    protected byte[] cmd_read_serial = new byte[]{9, 12};
    protected byte[] cmd_tick = new byte[]{9, 14};
    protected byte[] cmd_get_authority = new byte[]{9, 15};
    protected byte[] cmd_read_sm4data = new byte[]{10, 16};
    protected byte[] cmd_sm4_update = new byte[]{10, 5};
    /**
     * These three SAM codes have no branch of their own in handleDataWithCA; their replies reach
     * the commandFlag 4, 5 and 6 branches, which is why the SAM methods set commandFlag before
     * sending.
     */
    protected byte[] cmd_reset_sam = new byte[]{16, -1};
    protected byte[] cmd_get_sam_status = new byte[]{17, -1};
    protected byte[] cmd_get_sam_id = new byte[]{18, -1};
    /**
     * Used only by the offline search and select calls, whose replies are routed by commandFlag 1
     * and 2.
     */
    private final byte[] searchCommand = new byte[]{32, 1};
    private final byte[] selectCommand = new byte[]{32, 2};

    private static final String VERSION = "5.8.6";
    private static final int VERSION_CODE = 53;

    SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.CHINA);
    /**
     * Last percentage reported to clientCallback, in 0..100; updateProgress never moves it
     * backwards.
     */
    private int progress;
    /**
     * Bytes counted toward progress; startReadCard resets it, and both addProgressBytes and
     * handleDataWithCB add to it.
     */
    private int receivedLength;
    /**
     * Body of the last server frame handled, so that an identical repeated frame is ignored.
     */
    private byte[] lastFrame;
    private long lastActionTime;

    /**
     * Each write command sets its result to 2 before sending, so 2 after the wait means no reply;
     * the 65535 start value is only seen before the first call.
     */
    private int writeSmscResult = 65535;
    private int writeImsiResult = 65535;
    private String iccidValue = null;
    private int imsiResult = 65535;
    private byte[] imsiData = null;
    private byte[] smscResponse;
    protected byte[] deviceInfoData = null;
    private String snValue = null;
    private int updateSecretResult;
    private byte[] encryptCardInfoResponse;
    private int authorityResult;
    private int m1WriteResult;
    private byte[] m1ReadResponse;
    private int tickResult;
    private byte[] mcuSerialResponse;
    /**
     * Set when the server returns a parsed card; notifyResult then skips sending its own read
     * result.
     */
    private boolean cardParsed;
    private int readPhase;//1=searchcard, 2=selectcard, 3=readcard
    /**
     * Routes replies whose command code matches no explicit branch in handleDataWithCA: 1 search,
     * 2 select, 3 offline read, 4 reset SAM, 5 SAM status, 6 SAM id; callers reset it to 0.
     */
    private int commandFlag;

    /**
     * Position in the relay sequence: 1 search, 2 select, 3 open, then one step per reader reply
     * up to the end marker 44.
     */
    private int cmdIndex;
    private int resetSamResult;
    private int samStatusResult;
    private byte[] samIdResponse;
    /**
     * Set once index 30 is reached or cached groups are replayed, so the cache is not replayed
     * twice in one read.
     */
    private boolean cacheHit;
    private int powerOffResult;
    private int powerOnResult;
    /**
     * Collects Base64 reader replies keyed by cmdIndex until the next flush index sends them as a
     * PREREAD message.
     */
    private JSONObject currentGroup;
    /**
     * Group flushed at index 4, kept so a retry can replay it and resume at index 5 instead of
     * reopening the card.
     */
    private JSONObject savedGroup;
    private byte[] apduResponse;
    private byte[] dnResponse;
    private byte[] searchResponse;
    private byte[] selectResponse;


    /**
     * A null KeyStore makes TrustManagerFactory load the platform default trust store; failure is
     * rethrown unchecked, so constructing any instance fails with it.
     */
    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void parseServerUri(String serverUri){
        try{
            // URI.create throws IllegalArgumentException on bad syntax; the catch below then
            // leaves serverHost and serverPort at their previous values.
            URI uri = URI.create(serverUri);
            serverHost = uri.getHost();
            serverPort = uri.getPort();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns 8 at once on a missing argument; otherwise blocks the caller for up to 10 seconds
     * and returns the login result, or 7 on timeout.
     */
    protected int init(KaerReadClient reader, Context context, String serverUri, String account, String password) {
        if (TextUtils.isEmpty(serverUri) || TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            return 8;
        }
        // The handler thread created here runs the timers posted later (bind and select timeouts),
        // so it must exist before any read starts.
        handlerThread = new HandlerThread("read_card");
        handlerThread.start();
        handler = new SocketMessageHandler(this, handlerThread.getLooper());
        readerClient = reader;
        this.context = context;
        this.account = account;
        this.password = password;
        parseServerUri(serverUri);
        // Connection runs on its own thread while this thread waits below; RESP_LOGIN in
        // handleServerMessage stores the code and calls cancelLatch to end the wait.
        new Thread(new ClientCallRunnable(this, serverUri)).start();
        loginResultCode = 7;
        launchLatch(10);
        LogUtils.i("" + loginResultCode);
        return loginResultCode;
    }

    /**
     * Every command in this class leaves through here; replies come back through handleData,
     * handleDataWithCA and onPostExecute, none of which this class calls itself.
     */
    protected abstract void doInBackground(byte[] command);

    protected abstract String getReaderMac();

    protected abstract String getReaderName();

    protected abstract int getReaderType();

    protected abstract String getReaderVersion();

    protected abstract String getSoftVersion();

    /**
     * Needs mDeviceInfo already created, as getDeviceInfo does; any exception is swallowed,
     * leaving whatever fields were set before it.
     */
    protected void parseDeviceInfo(byte[] deviceInfo) {
        try {
            if (deviceInfo != null) {
                LogUtils.i("" + new String(deviceInfo));
                // Decoded with the platform default charset; underscore-separated parts give type
                // and hardware version (both the first part) and the soft version (second part).
                String deviceInfoStr =  new String(deviceInfo);
                mDeviceInfo.data =deviceInfoStr;
                String[] deviceInfoArray = deviceInfoStr.split("_");
                mDeviceInfo.deviceType = deviceInfoArray[0];
                mDeviceInfo.hardwareVersion = deviceInfoArray[0];
                if (deviceInfoArray.length > 1) {
                    mDeviceInfo.softVersion =deviceInfoArray[1];
                }
                mDeviceInfo.retCode = 0;
                // The device id is the last 12 characters of 16 zeros plus the text after the
                // final underscore, and that text is appended only when it is at least 12 long;
                // for "T_V1_ABCDEFGHIJKL" the id is "ABCDEFGHIJKL", while a 5-character tail
                // leaves 12 zeros.
                StringBuilder id = new StringBuilder("0000000000000000");
                int lastIndex = deviceInfoStr.lastIndexOf("_");

                if (lastIndex != deviceInfoStr.length() - 1) {
                    String rawIdStr = deviceInfoStr.substring(lastIndex + 1);
                    if (rawIdStr.length() >= 12) {
                        LogUtils.i("" + rawIdStr);
                        id.append(rawIdStr);
                    } else {
                        LogUtils.i("" + rawIdStr);
                    }
                }
                mDeviceInfo.id = ByteUtils.getBytes(id.substring(id.length() - 12, id.length()),"UTF-8");

                int indexOfRs = deviceInfoStr.indexOf("");
                if (indexOfRs != -1) {
                    if (deviceInfoStr.indexOf("_", indexOfRs) != -1) {
                        int endIndex = deviceInfoStr.indexOf("_", indexOfRs);
                        mDeviceInfo.softVersion = deviceInfoStr.substring(indexOfRs, endIndex);
                    } else {
                        mDeviceInfo.softVersion = deviceInfoStr.substring(indexOfRs);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the transport is usable; every public command returns any other value
     * unchanged as its error code.
     */
    protected abstract int checkConAvailable();

    private void sendUnbindSamv(long samvID) {
        try {
            JSONObject cmdObj = newMessageJson();
            JSONObject msgObj = new JSONObject();
            msgObj.put("type","UNBINDSAMV");
            msgObj.put("",samvID);
            if (retIDCard != null){
                // A successful read (retCode 1) is reported to the server as 144; other codes pass
                // through as they are.
                int readResult = retIDCard.retCode == 1 ? 144 : retIDCard.retCode;
                msgObj.put("readResult", readResult);
            }
            cmdObj.put("msg",msgObj);
            sendJson(cmdObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Envelope shared by every relayed message: the server routes it by the device token, with the
     * session token as sender.
     */
    private JSONObject newMessageJson() throws JSONException {
        JSONObject cmdObj = new JSONObject();
        cmdObj.put("cmd","SEND_MESSAGE");
        cmdObj.put("",deviceToken);
        cmdObj.put("from",sessionToken);
        return cmdObj;
    }

    /**
     * Sends the bind request with the account name; the reply arrives as a SEND_MESSAGE of type
     * BINDSAMV, which sets samvID and starts the card read.
     */
    private void sendBindSamv(String token) {
        try {
            JSONObject cmdObj = newMessageJson();
            JSONObject msgObj = new JSONObject();
            msgObj.put("type","BINDSAMV");
            msgObj.put("userName",account);
            cmdObj.put("msg",msgObj);
            sendJson(cmdObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Wraps one Base64 reader frame for the bound module; sendMsg is the only caller.
     */
    private void sendSamvData(String sendData) {
        try {
            JSONObject cmdObj = newMessageJson();
            JSONObject msgObj = new JSONObject();
            msgObj.put("type","");
            msgObj.put("",samvID);
            msgObj.put("data",sendData);
            cmdObj.put("msg",msgObj);
            sendJson(cmdObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same envelope as clientSendReadResult with signature fields added; because sendJson runs
     * outside the try, a JSONException still sends whatever fields were already put.
     */
    private void sendReadResultWithSign(IDCardItem idCardData, String encryptSign, String contentInfo) {
        JSONObject cmdObj = new JSONObject();
        try {
            cmdObj.put("cmd","SEND_READRESULT");
            cmdObj.put("transNum", 1212);
            cmdObj.put("deviceToken",deviceToken);
            cmdObj.put("deviceMac",deviceMac);
            cmdObj.put("",samvID);
            LogUtils.i("clientSendReadResult retCode " + idCardData.retCode);
            // Card fields are attached only for success (retCode 1, sent as result 144); any other
            // code is sent alone as result.
            if (idCardData.retCode == 1) {
                cmdObj.put("result", 144);
                if (cacheKey == null) {
                    cacheKey = "";
                }
                cmdObj.put("", cacheKey);
                cmdObj.put("readerId", getReaderName());
                cmdObj.put("cardName", idCardData.partyName);
                cmdObj.put("cardNum", idCardData.certNumber);
                cmdObj.put("cardAddress", idCardData.certAddress);
                cmdObj.put("", idCardData.gender);
                cmdObj.put("period", idCardData.effDate + "-" + idCardData.expDate.trim());
                cmdObj.put("authority", idCardData.certOrg);
                cmdObj.put("birth", idCardData.bornDay);
                cmdObj.put("ethnicity", idCardData.nation);

                cmdObj.put("encryptSign",encryptSign);
                cmdObj.put("contentInfo",contentInfo);
                cmdObj.put("pictureInfo", Base64.encodeBytes(idCardData.picData));
                cmdObj.put("imageBase64", ImageBase64.replaceBlank(ImageBase64.bitmapToBase64(idCardData.picBitmap)));
                cmdObj.put("passNum", idCardData.passNumber);
                cmdObj.put("signCount", idCardData.numberOfIssues);

            } else {
                cmdObj.put("result", idCardData.retCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(cmdObj);
    }


    /**
     * Sends the local read result when the server has not parsed the card; notifyResult calls it
     * and then waits for RESP_READRESULT.
     */
    protected void clientSendReadResult(IDCardItem idCardData,long samvID) {
        JSONObject cmdObj = new JSONObject();
        try {
            cmdObj.put("cmd","SEND_READRESULT");
            cmdObj.put("transNum", 1212);
            cmdObj.put("deviceToken",deviceToken);
            cmdObj.put("deviceMac",deviceMac);
            cmdObj.put("",samvID);
            LogUtils.i("clientSendReadResult retCode " + idCardData.retCode);
            if (idCardData.retCode == 1) {
                cmdObj.put("result", 144);
                if (cacheKey == null) {
                    cacheKey = "";
                }
                cmdObj.put("", cacheKey);
                cmdObj.put("readerId", getReaderName());
                // Chooses between two field layouts by comparing the account with a fixed string;
                // the first layout includes the photo as Base64.
                if("".equals(account)){
                    cmdObj.put("address",idCardData.certAddress);
                    cmdObj.put("birthday",idCardData.bornDay);
                    cmdObj.put("effectDate",idCardData.effDate);
                    cmdObj.put("englishName",idCardData.englishName);
                    cmdObj.put("expireDate",idCardData.expDate);
                    cmdObj.put("gender",idCardData.gender);
                    cmdObj.put("genderCode",idCardData.genderCode);
                    cmdObj.put("idNum",idCardData.certNumber);
                    cmdObj.put("idType",idCardData.idCardType);
                    cmdObj.put("issueOrg",idCardData.certOrg);
                    cmdObj.put("name",idCardData.partyName);
                    cmdObj.put("nation",idCardData.nation);
                    cmdObj.put("nationCode",idCardData.nationCode);
                    cmdObj.put("passNum",idCardData.passNumber);
                    cmdObj.put("signCount",idCardData.numberOfIssues);
                    cmdObj.put("imageBase64", ImageBase64.replaceBlank(ImageBase64.bitmapToBase64(idCardData.picBitmap)));
                }else{
                    cmdObj.put("cardName", idCardData.partyName);
                    cmdObj.put("cardNum", idCardData.certNumber);
                    cmdObj.put("cardAddress", idCardData.certAddress);
                    cmdObj.put("", idCardData.gender);
                    cmdObj.put("period", idCardData.effDate + "-" + idCardData.expDate.trim());
                    cmdObj.put("authority", idCardData.certOrg);
                    cmdObj.put("birth", idCardData.bornDay);
                    cmdObj.put("ethnicity", idCardData.nation);
                    if("".equals(account)){
                        cmdObj.put("imageBase64", ImageBase64.replaceBlank(ImageBase64.bitmapToBase64(idCardData.picBitmap)));
                    }

                }

            } else {
                cmdObj.put("result", idCardData.retCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(cmdObj);

    }


    /**
     * The RESP_LOGIN reply to this message is what releases the wait in init.
     */
    void sendLogin(String clientName, String password) {
        JSONObject cmdObj = new JSONObject();
        try {
            cmdObj.put("cmd", "SEND_LOGIN");
            cmdObj.put("transNum", 4626);
            cmdObj.put("role", "client");
            cmdObj.put("name", clientName);
            cmdObj.put("", password);
            cmdObj.put("readerType", getReaderType());
            cmdObj.put("readerMac", getReaderMac());
            cmdObj.put("readerVersion", getReaderVersion());
            cmdObj.put("softwareVersion", getSoftVersion());
            JSONObject control = new JSONObject();
            control.put("parse", 3);
            cmdObj.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(cmdObj);

    }



    /**
     * NFC and Bluetooth readers receive the raw body; all other transports get it wrapped in a B
     * frame with a length field and XOR checksum.
     */
    private void sendCommand(byte[] commandArray) {
        byte[] cmdBytes;
        //NFC和蓝牙不需要B帧转换
        if (readerClient instanceof NfcReadClient || readerClient instanceof BtReadClient) {
            cmdBytes = commandArray;
        } else {
            cmdBytes = getCommandB(commandArray);
        }

        doInBackground(cmdBytes);
    }


    /**
     * Frame layout: a 7-byte header whose bytes 5 and 6 hold the body length big-endian, then the
     * body; with 0x01 and 0x04 the length is 1*256+4 = 260, so the body is bytes 7..266.
     */
    private synchronized void handleResponseFrame(byte[] response){
        byte[] header = Arrays.copyOf(response, 7);
        byte[] body = Arrays.copyOfRange(response, 7, (header[5] & 0xff) * 256 + 7 + (header[6] & 0xff));
        LogUtils.i(ByteUtils.formatData(body));

        //与上一帧相同的数据不再处理
        if (!Arrays.equals(lastFrame, body)) {
            lastFrame = body;
            byte[] frameHead = Arrays.copyOfRange(response, 0, 5);
            // An A header carries the final read result and goes to readResult; a B header carries
            // a command for the reader.
            if (Arrays.equals(frameHead, A)) {
                readResult(0, body);
            } else if (Arrays.equals(frameHead, B)) {
                // Drops the trailing checksum byte before forwarding the body.
                byte[] cmdBytes = new byte[body.length - 1];
                System.arraycopy(body, 0, cmdBytes, 0, cmdBytes.length);
                try {
                    // Only one forwarded command may be in flight; flag stays true until
                    // handleDataWithCB clears it at its checkpoints.
                    if(!flag){
                        if (respByteG == cmdBytes[1] || respByteI == cmdBytes[1]) {
                            lastActionTime = System.currentTimeMillis();
                            flag = true;
                            sendCommand(cmdBytes);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * The trust managers are set before connect so they are in place for the TLS handshake; the
     * handler is given to the socket client together with the URI.
     */
    void connectWebSocket(String serverUri) {
        androidClient = new WebSocketClient(URI.create(serverUri), this.handler, null);
        androidClient.setTrustManagers(trustManagers);
        androidClient.connect();
        LogUtils.i("clientSocket.connect()");
    }



    /**
     * socket异步读取数据
     *
     * @param data 服务器返回的数据
     */
    void handleServerMessage(String data) throws IOException {
        // Dispatches on the cmd field; a JSONException on any message is logged and the message is
        // otherwise ignored.
        try {
            JSONObject recvObj = new JSONObject(data);
            String command = recvObj.getString("cmd");
            if ("PING".equals(command)) {
                sendPong();
            } else if ("RESP_LOGIN".equals(command)) {
                // Stores the session token and result code (178 when missing), then calls
                // cancelLatch so init returns.
                sessionToken = CommonUtil.GetJsonStringValue(recvObj, "sessionToken");
                loginResultCode = CommonUtil.GetJsonIntValue(recvObj, "resultCode", 178);
                cancelLatch();
            } else if ("RESP_GETSAMVSERVER".equals(command)) {
                // Sent after select succeeds; a device token starts the 2-second bind timeout and
                // the bind request, while a missing token ends the read with the server resultCode
                // (default 105).
                deviceToken = CommonUtil.GetJsonStringValue(recvObj, "deviceToken");
                deviceMac = CommonUtil.GetJsonStringValue(recvObj, "deviceMac");
                if(!TextUtils.isEmpty(deviceToken)){
                    seed = (int) (Math.random() * 100);
                    handler.removeCallbacks(bindTask);
                    handler.postDelayed(bindTask, 2000);
                    sendBindSamv(sessionToken);
                }else{
                    LogUtils.i("GetSamvServerError ");
                    IDCardItem idCardData = new IDCardItem(CommonUtil.GetJsonIntValue(recvObj, "resultCode", 105));
                    returnData(idCardData);
                }
            } else if ("RESP_READRESULT".equals(command)) {
                LogUtils.i("RESP_READRESULT");

                // Tokens are cleared so the next read has to request a new module.
                deviceToken = null;
                deviceMac= null;
                String uuid = CommonUtil.GetJsonStringValue(recvObj, "uuid");
                String nfcSignature = CommonUtil.GetJsonStringValue(recvObj, "nfcSignature");
                String timeTag = CommonUtil.GetJsonStringValue(recvObj, "timeTag");

                // Server tags are attached only to a successful card; cancelLatch then releases
                // the wait in notifyResult.
                if (retIDCard != null && retIDCard.retCode == 1){
                    LogUtils.i("");
                    retIDCard.dn = cacheKey;
                    retIDCard.uuid = uuid;
                    retIDCard.nfcSignature = nfcSignature;
                    retIDCard.timeTag = timeTag;
                }

                LogUtils.i("resp_readresult");
                cancelLatch();
            } else if ("RESP_MESSAGE".equals(command)) {
            } else if ("SEND_MESSAGE".equals(command)) {
                JSONObject msgObj = recvObj.getJSONObject("msg");
                String type = CommonUtil.GetJsonStringValue(msgObj, "type");
                // A nonzero id confirms the binding, cancels the bind timeout and starts the
                // relayed read at startReadIdCard; zero ends the read with an error item.
                if ("BINDSAMV".equals(type)) {
                    handler.removeCallbacks(bindTask);
                    samvID = CommonUtil.GetJsonLongValue(msgObj, "", 0);
                    if (samvID != 0) {
                        number = (int) (Math.random() * 23);
                        startReadIdCard();
                    } else {
                        LogUtils.i("BindSamv error");
                        IDCardItem idCardData = new IDCardItem(CommonUtil.GetJsonIntValue(recvObj, "resultCode", 105));
                        returnData(idCardData);
                    }
                } else if ("UNBINDSAMV".equals(type)) {
                    LogUtils.i("resp_unbind");
                    samvID = 0;
                } else if ("".equals(type)) {
                    // A message carrying a parsed object ends the read with the server-decoded
                    // card; without one, its data is a framed reader command or result passed to
                    // handleResponseFrame.
                    String sendData = CommonUtil.GetJsonStringValue(msgObj, "data");
                    if (msgObj.has("parsed")) {
                        cardParsed = true;
                        IDCardItem itemData = new IDCardItem(1);
                        analyseData(itemData, msgObj, sendData);
                        if (progress != 100) {
                            updateProgress(100);
                        }
                        LogUtils.i("");
                        lastIDCard = itemData;
                        if(readerClient instanceof NfcReadClient){
                            ((NfcReadClient)readerClient).removeCallbacks();
                        }
                        returnData(itemData);
                    } else {
                        if (!TextUtils.isEmpty(sendData)) {
                            handleResponseFrame(Base64.decode(sendData));
                        }
                    }
                } else if (  "PREREAD".equals(type)){
                    // Restarts a read that failed while a relayed command was in flight, once
                    // nothing is in flight.
                    if (!flag && retError){
                        startReadCard();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * samIdResponse needs at least 16 bytes (the last group reads index 15); samIdChars must be at
     * least as long as the built string, or the copy throws.
     */
    private void fillSamId(byte[] samIdResponse, char[] samIdChars) {
        String samId1 = String.format("", samIdResponse[0] + samIdResponse[1] * 256);
        String samId2 = String.format("", samIdResponse[2] + samIdResponse[3] * 256);
        String samId = samId1 + samId2;
        // Three groups of four bytes are each combined little-endian, d1 + d2*256 + d3*65536 +
        // d4*16777216, and appended after a dash.
        for (int i = 0; i < 3; i++) {
            long d1 = Long.valueOf(String.format("", samIdResponse[4 * i + 4]), 16);
            long d2 = Long.valueOf(String.format("", samIdResponse[4 * i + 5]), 16);
            long d3 = Long.valueOf(String.format("", samIdResponse[4 * i + 6]), 16);
            long d4 = Long.valueOf(String.format("", samIdResponse[4 * i + 7]), 16);
            if (i == 1) {
                samId += "-" + String.format("", (d1 + d2 * 256 + d3 * 256 * 256 + d4 * 256 * 256 * 256));
            } else {
                samId += "-" + (d1 + d2 * 256 + d3 * 256 * 256 + d4 * 256 * 256 * 256);
            }
        }

        char[] samIdDataChars = samId.toCharArray();
        for (int i = 0; i < samIdDataChars.length; i++) {
            samIdChars[i] = samIdDataChars[i];
        }
    }

    /**
     * 开始自动读卡流程
     */
    protected void readBegin() {
        // Both steps are needed: resetReadState clears the retry count and saved group, so
        // startReadCard begins at search or select instead of a retry.
        resetReadState();
        startReadCard();
    }

    private void resetReadState() {
        if (clientCallback != null){

            // The callback receives the start time in milliseconds before any command is sent.
            clientCallback.preExcute(System.currentTimeMillis());
        }
        progress = 0;
        readFlag = true;
        retryCount = 0;
        // Clearing savedGroup makes startReadIdCard send the open command again instead of
        // replaying an earlier card's group.
        savedGroup = null;
        cacheHit = false;

    }

    /**
     * Adds the type and module id to the caller's group object itself, so a saved or cached group
     * carries them when it is replayed.
     */
    protected void clientPreRead(JSONObject group) {
        try {
            JSONObject msgObj = newMessageJson();
            group.put("type","PREREAD");
            group.put("", samvID);
            msgObj.put("msg", group);
            sendJson(msgObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 回复心跳
     */
    private void sendPong() {
        JSONObject cmdObj = new JSONObject();
        try {
            cmdObj.put("cmd", "PONG");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(cmdObj);
    }

    /**
     * 发送JSON对象
     *
     * @param cmdObj json对象
     */
    private void sendJson(JSONObject cmdObj) {
        sendText(cmdObj.toString());
    }

    /**
     * On port 6891 the whole text is AES-encrypted; if the client is missing or not open, the
     * message is only logged and dropped.
     */
    private void sendText(String msg) {
        if (androidClient != null) {
            if(serverPort == 6891){
                if(msg!=null){
                    msg = AESSecurity.encrypt(msg,aesKey);
                }
            }

            LogUtils.i("send data ");
            if (androidClient.isOpen()) {
                androidClient.send(msg);
            } else {
                LogUtils.w("clientSendMsg androidClient.isOpen() false ");
            }
        } else {
            LogUtils.w("androidClient==null");
        }
    }

    public void setClientCallback(OnClientCallback clientCallback) {
        this.clientCallback = clientCallback;
    }

    /**
     * 请求服务器分配SAMV
     */
    private void sendGetSamvServer() {
        // Asks for a module after select succeeds; the reply is RESP_GETSAMVSERVER.
        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "SEND_GETSAMVSERVER");
            object.put("transNum", 1212);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(object);
    }




    /**
     * A null result marks a receive error and is only logged; other data counts toward progress
     * and is relayed to the server.
     */
    protected synchronized void onPostExecute(byte[] result) {
        if (result == null) {
            //recv error
            LogUtils.w("");

        } else {
            addProgressBytes(result);
            sendMsg(result);
        }
    }

    /**
     * Emits every intermediate percentage: from 40 to 43 the callback gets 41, 42 and 43; lower or
     * repeated values and values over 100 are ignored, and NFC readers report none.
     */
    private synchronized void updateProgress(int percent) {
        //NFC 不需要添加进度
        if((readerClient!=null && readerClient instanceof NfcReadClient)){
            return;
        }
        if (progress >= percent || percent > 100) {
            return;
        }
        int tempProgress = progress;
        // Without a callback the loop reports nothing, yet progress still advances to percent.
        for (int i = progress; i < percent; i++) {
            if (clientCallback != null) {
                tempProgress++;
                clientCallback.updateProgress(tempProgress);
            }

        }
        progress = percent;

    }

    /**
     * 进度显示
     *
     * @param segment
     */
    private synchronized void addProgressBytes(byte[] segment) {
        if (segment != null) {
            receivedLength += segment.length;
            reportProgress(receivedLength * 100 / 2115);
        }
    }

    private void reportProgress(int percent) {
        updateProgress(percent);
    }


    /**
     * Reply layout: bytes 0-1 echo the command code, byte 2 is the status (0x90 success), the
     * payload starts at byte 3 and is dataLength-4 bytes long. Returns false for codes it does not
     * know. Nothing here calls cancelLatch, so the waiting method sees these fields only once
     * cancelLatch is called or its wait times out.
     */
    public boolean handleDataWithCA(byte[] cmd, int dataLength) {
        boolean errorCode = true;
        byte[] mainCommand = Arrays.copyOf(cmd, 2);
        if (Arrays.equals(cmd_read_iccid, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                try {
                    this.iccidValue =new String(cmd,3,dataLength - 4,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // A failure status is stored as a signed byte; status 0x91 becomes "-111".
                this.iccidValue = cmd[2] + "";
            }
        } else if (Arrays.equals(cmd_read_imsi, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                this.imsiData = new byte[dataLength - 4];
                System.arraycopy(cmd, 3, imsiData, 0, dataLength - 4);

            } else {
                this.imsiResult = cmd[2];
            }
        } else if (Arrays.equals(cmd_write_imsi, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                this.writeImsiResult = 0x01;
            } else {
                this.writeImsiResult = cmd[2];
            }
        } else if (Arrays.equals(cmd_write_smsc, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                this.writeSmscResult = 0x01;
            } else {
                this.writeSmscResult = cmd[2];
            }
        } else if (Arrays.equals(cmd_read_smsc, mainCommand)) {
            this.smscResponse = cmd;
        } else if (Arrays.equals(cmd_read_dinfo, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                this.deviceInfoData = new byte[dataLength - 4];
                System.arraycopy(cmd, 3, deviceInfoData, 0, this.deviceInfoData.length);
            } else {
                this.deviceInfoData = null;
            }
        } else if (Arrays.equals(cmd_read_sn, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                try{
                    this.snValue =new String(cmd,3,dataLength - 4,"UTF-8");
                }catch (UnsupportedEncodingException e ){
                    e.printStackTrace();
                }

            } else {
                this.snValue = cmd[2] + "";
            }
        } else if (Arrays.equals(cmd_apdu, mainCommand)) {
            LogUtils.i("" + ByteUtils.formatData(cmd,100));
            if (cmd[2] == (byte) 0x90) {
                this.apduResponse = new byte[dataLength - 4];
                System.arraycopy(cmd, 3, apduResponse, 0, apduResponse.length);
            } else {
                this.apduResponse = new byte[]{cmd[2]};
            }

        } else if (Arrays.equals(cmd_power_on, mainCommand)) {
            LogUtils.i("cmd_power_on " + ByteUtils.formatData(cmd,100));
            if (cmd[2] == (byte) 0x90) {
                this.powerOnResult = 0;
            } else {
                this.powerOnResult = cmd[2];
            }
        } else if (Arrays.equals(cmd_power_off, mainCommand)) {
            LogUtils.i("cmd_power_off " + ByteUtils.formatData(cmd,100));
            if (cmd[2] == (byte) 0x90) {
                this.powerOffResult = 0;
            } else {
                this.powerOffResult = cmd[2];
            }
        } else if (Arrays.equals(cmd_read_with_fp, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                // Keeps everything but the trailing checksum byte as the card record.
                retIDCard = new IDCardItem(Arrays.copyOf(cmd,cmd.length -1));
            } else {
                retIDCard = new IDCardItem(cmd[2]);
            }
        } else if (Arrays.equals(cmd_read_with_fp_test, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                retIDCard = new IDCardItem(1);
            } else {
                retIDCard = new IDCardItem(cmd[2]);
            }
        } else if (Arrays.equals(cmd_read_dn, mainCommand) || Arrays.equals(cmd_read_dn_8002, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                // Skips the status and the byte after it, plus the final checksum byte.
                this.dnResponse = Arrays.copyOfRange(cmd, 4, cmd.length - 1);
            } else {
                this.dnResponse = new byte[]{cmd[2]};
            }
        } else if (Arrays.equals(cmd_read_serial, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                this.mcuSerialResponse = new byte[dataLength - 4];
                System.arraycopy(cmd, 3, mcuSerialResponse, 0, dataLength - 4);
            } else {
                this.mcuSerialResponse = new byte[]{cmd[2]};
            }
            LogUtils.i("MCUSerial " + ByteUtils.byteToHexString(mcuSerialResponse));
        } else if (Arrays.equals(cmd_sm4_update, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                this.updateSecretResult = 0;
            } else {
                this.updateSecretResult = cmd[2];
            }
            LogUtils.i("update MCU secret  updateMCUSecretRet:" + updateSecretResult);
        } else if (Arrays.equals(cmd_read_sm4data, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                this.encryptCardInfoResponse = new byte[dataLength - 4];
                System.arraycopy(cmd, 3, encryptCardInfoResponse, 0, dataLength - 4);
            } else {
                this.encryptCardInfoResponse = new byte[]{cmd[2]};
            }
            LogUtils.i("encryptCardInfo " + ByteUtils.byteToHexString(encryptCardInfoResponse));

        } else if (Arrays.equals(cmd_get_authority, mainCommand) || Arrays.equals(new byte[]{}, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                this.authorityResult = 0;
            } else {
                this.authorityResult = cmd[2];
            }
            LogUtils.i("deviceAuthorityRet " + authorityResult);
        } else if (Arrays.equals(cmd_read_m1, mainCommand)) {

            if (cmd[2] == (byte) 0x90) {
                this.m1ReadResponse = new byte[dataLength - 4];
                System.arraycopy(cmd, 3, m1ReadResponse, 0, dataLength - 4);
            } else {
                this.m1ReadResponse = new byte[]{cmd[2]};
            }
            LogUtils.i("readM1Card return "+ByteUtils.byteToHexString(m1ReadResponse));
        } else if (Arrays.equals(cmd_write_m1, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                this.m1WriteResult = 0;
            } else {
                this.m1WriteResult = cmd[2];
            }
            LogUtils.i("" + m1WriteResult);
        } else if (Arrays.equals(cmd_tick, mainCommand)) {
            if (cmd[2] == (byte) 0x90) {
                this.tickResult = 0;
            } else {
                this.tickResult = cmd[2];
            }
            LogUtils.i("deviceControlTick ret " + tickResult);
        } else if (commandFlag == 1) {
            LogUtils.i(" commandFlag 1 "+dataLength);
            searchResponse = Arrays.copyOf(cmd, 3);
            commandFlag = 0;
        } else if (commandFlag == 2) {
            LogUtils.i(" commandFlag 2 "+dataLength);
            selectResponse = Arrays.copyOf(cmd, 3);
            commandFlag = 0;
        } else if (commandFlag == 3) {
            LogUtils.i(" commandFlag 3 "+dataLength);
            LogUtils.d("result:" + ByteUtils.byteToHexString(cmd));
            // Replies longer than 1000 bytes are taken as a full card record; anything shorter is
            // taken as a status.
            if (dataLength > 1000) {
                retIDCard = new IDCardItem(cmd);
            } else {
                retIDCard = new IDCardItem(cmd[2]);
            }
            commandFlag = 0;
        } else if (commandFlag == 4) {
            LogUtils.i("cmd_reset_sam " + ByteUtils.formatData(cmd,100));
            if (cmd[2] == (byte) 0x90) {
                this.resetSamResult = 0;
            } else {
                this.resetSamResult = cmd[2];
            }

        } else if (commandFlag == 5) {
            LogUtils.i("cmd_get_sam_status " + ByteUtils.formatData(cmd,100));
            if (cmd[2] == (byte) 0x90) {
                this.samStatusResult = 0;
            } else {
                this.samStatusResult = cmd[2];
            }
        } else if (commandFlag == 6) {
            LogUtils.i("cmd_get_sam_id " + ByteUtils.formatData(cmd,100));
            if (cmd[2] == (byte) 0x90) {
                samIdResponse = new byte[dataLength - 4];
                System.arraycopy(cmd, 3, samIdResponse, 0, dataLength - 4);
            } else {
                samIdResponse = new byte[]{cmd[2]};
            }

        } else if (mainCommand[0] == 0 && mainCommand[1] == 0) {
            if (cmd[2] == 0x21) {
                LogUtils.i("");
            } else {
                errorCode = false;
            }
        } else {

            errorCode = false;

        }
        return errorCode;
    }

    /**
     * Final step of a relayed read: an error code ends the read at once; a reply without 0x90
     * status is retried; a successful reply becomes the card, is stored as lastIDCard and is
     * returned through returnData.
     */
    public void readResult(int errorCode,byte[] result){
        if(readerClient instanceof NfcReadClient){
            ((NfcReadClient)readerClient).removeCallbacks();
        }
        if (errorCode != 0) {
            LogUtils.i("readResult code:" + errorCode );
            IDCardItem info = new IDCardItem(errorCode);
            returnData(info);
        } else {
            if (result != null) {
                if (result[2] != (byte) 0x90) {
                    LogUtils.w(ByteUtils.formatData(result));
                    // Bluetooth allows 2 retries and the others 3, so a non-Bluetooth read makes
                    // up to 4 attempts before the status byte is returned; retries call
                    // startReadCard with a nonzero count, which skips search and select.
                    if (retryCount < (readerClient instanceof BtReadClient? 2 : 3)) {
                        retryCount++;
                        if (!flag){
                            startReadCard();
                        }else{
                            // A command is still in flight, so the restart is deferred until
                            // handleDataWithCB or the PREREAD handler sees flag false.
                            retError = true;
                        }

                    } else {
                        IDCardItem info = new IDCardItem(result[2]);
                        returnData(info);
                    }
                } else {
                    IDCardItem info = new IDCardItem(result);
                    if (progress != 100){
                        updateProgress(100);
                    }
                    LogUtils.i("");
                    lastIDCard = info;
                    returnData(info);
                }
            }
        }
    }

    /**
     * 处理读卡器返回数据
     *
     * @param cmd      完整的B帧数据
     * @param response 去掉校验位的响应数据
     * @return 当前命令序号
     */
    public int handleDataWithCB(byte[] cmd, byte[] response) {
        // Processes one reader reply to a relayed command and returns the index just handled, -1
        // for a missing frame or 43 after a find-card error; cmdIndex then points at the next
        // step.
        int ret;

        if (cmd == null){
            flag = false;
            // Only serial readers report a failure before the card-read phase.
            if(readPhase < 3 &&  readerClient instanceof SerialReadClient) {
                readResult(0, new byte[]{});
            }
            ret = -1;
        }else if(response == null || (response.length == 2 && response[0] == (byte) 0xff)){
            LogUtils.w("handleDataWithCB findCard Error");
            readResult(128, null);
            // After readResult reports error 128, cmdIndex still at its old value is returned
            // together with this end marker, 44.
            ret = nCmdArr.length + 7;
        }else if( readPhase == 1){
            LogUtils.i("search card "+ByteUtils.formatData(cmd));
            // Search done: select follows, and the returned index is 0 because cmdIndex is still 1
            // here.
            startSelectCard();
            ret = cmdIndex - 1;
        }else if( readPhase == 2 || cmdIndex == 2){
            LogUtils.i("select card "+ByteUtils.formatData(cmd));
            // Select replied in time, so its timeout is cancelled before the module is requested.
            if (searchTask != null){
                handler.removeCallbacks(searchTask);
                searchTask = null;
            }
            sendGetSamvServer();
            ret = cmdIndex - 1;
        }else {
            byte[] cmdData = cmd;
            try {
                //NFC读卡器且不需要指纹时，修正返回数据后重新组成B帧
                if (!needFingerPrint && cmdIndex == 11 && response.length >= 5 && readerClient instanceof NfcReadClient && Arrays.equals(new byte[]{},Arrays.copyOfRange(response,response.length - 5,response.length -3))){
                    response[response.length - 5] = 0;
                    cmdData = getCommandB(response);
                }

                // Each reply is stored under its index; the B-framed copy is kept, so the server
                // receives the same framing as the reader produced.
                currentGroup.put(String.valueOf(cmdIndex),Base64.encodeBytes(cmdData));
                // At these indices the collected group is flushed to the server as PREREAD and a
                // new group begins.
                if (cmdIndex == 4 || cmdIndex == 6 || cmdIndex == 9 || cmdIndex == 16 || cmdIndex == 30 || cmdIndex == 44 ){
                    clientPreRead(currentGroup);
                    if (cmdIndex == 4 ){
                        // Index 4 fixes the card identity: value becomes 5 when the first 16 bytes
                        // match the previous card's key and 10 otherwise, and the key is replaced
                        // for this card.
                        if (response.length > 16){
                            String subKey = ByteUtils.byteToHexString(Arrays.copyOf(response,16));
                            if (subKey.equals(cacheKey)){
                                value = 5;
                            }else{
                                value = 10;
                            }
                            currentCacheData = new JSONObject();
                            cacheKey = subKey;
                        }
                        // pendingData is sent right after the index-4 flush, and the group is kept
                        // so a retry can resume at index 5.
                        sendMsg(pendingData);
                        savedGroup = currentGroup;
                    }
                    if(cmdIndex == 30){
                        cacheHit = true;
                    }

                    // Only NFC readers whose cache lacks this card's key save the two groups,
                    // under group_one and group_two, in currentCacheData.
                    if((cmdIndex == 16 || cmdIndex == 30 ) && readerClient instanceof NfcReadClient && cacheData != null && !cacheData.has(cacheKey)){
                        if (cmdIndex == 16){
                            currentCacheData.put("group_one",currentGroup);
                        }else  if(cmdIndex == 30){
                            currentCacheData.put("group_two",currentGroup);
                        }
                    }
                    currentGroup =  new JSONObject();

                }else if (cmdIndex == 5){
                    // Index 5 starts a new group and sends the reply straight through.
                    currentGroup =  new JSONObject();
                    sendMsg(cmdData);
                }else if (cmdIndex == 7){
                    if (Arrays.equals(cmd_correct, response)){
                        if (cacheData != null ){
                            // A card already in cacheData replays both cached groups and jumps to
                            // the end marker, which the increment below takes past 44 so the
                            // sequence ends.
                            if(cacheData.has(cacheKey) && readerClient instanceof NfcReadClient && !cacheHit) {
                                //使用缓存数据直接发送服务器
                                JSONObject groupJson = cacheData.getJSONObject(cacheKey);
                                clientPreRead(groupJson.getJSONObject("group_one"));
                                clientPreRead(groupJson.getJSONObject("group_two"));
                                cmdIndex = nCmdArr.length + 7;
                                cacheHit = true;
                            }
                        }
                    }else{
                        sendMsg(cmdData);
                    }
                }else if (cmdIndex == 31){
                    // NFC readers without fingerprints substitute a zero-filled reply here before
                    // the check.
                    if (!needFingerPrint &&  readerClient instanceof NfcReadClient){
                        cmdData = new byte[4];
                    }
                    if (Arrays.equals(new byte[]{},cmdData )){
                        cmdIndex = nCmdArr.length + 7;
                    }
                }else if (cmdIndex == 32){

                    if (!needFingerPrint &&  readerClient instanceof NfcReadClient){
                        response = new byte[83];
                    }
                    if (response.length == 83 && Arrays.equals(new byte[]{},Arrays.copyOf(response,5))){
                        cmdIndex = nCmdArr.length + 7;
                    }
                }
                // Moves to the next step even when an earlier line jumped cmdIndex to the end
                // marker.
                cmdIndex++;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(response != null){
                receivedLength += response.length;
            }
            // Progress is reported on every third index, scaled to 2200 bytes: 1100 bytes gives
            // 50.
            if (cmdIndex % 3 == 0){
                updateProgress(receivedLength * 100 / 2200);
            }
            // Checkpoints where nothing stays in flight: after index 6, past the end marker, or
            // when the index-7 reply fails the check; flag is cleared here so handleResponseFrame
            // may forward again and a deferred retry starts.
            if (cmdIndex == 7 || cmdIndex > nCmdArr.length + 7 || (( cmdIndex == 8 ) && !Arrays.equals(cmd_correct,response)) ){
                flag = false;
                if (retError){
                    startReadCard();
                }
            }
            ret = cmdIndex - 1;
        }
        return ret;
    }

    /**
     * Used both for reader replies during the read and for pendingData; every frame leaves
     * Base64-encoded inside a module message.
     */
    protected synchronized void sendMsg(byte[] message) {
        sendSamvData(Base64.encodeBytes(message));
    }

    /**
     * 解析服务器返回的身份证数据
     *
     * @param itemData 身份证对象
     * @param msgObj   服务器返回的json对象
     * @param response 服务器返回json中"data"字段内容
     */
    private void analyseData(IDCardItem itemData, JSONObject msgObj, String response) {
        // Fields missing from the parsed object are left to CommonUtil's defaults; any exception
        // is logged and the item is returned only partly filled.
        try {
            JSONObject parsedObj = msgObj.getJSONObject("parsed");
            itemData.partyName = CommonUtil.GetJsonStringValue(parsedObj, "name");
            itemData.certNumber = CommonUtil.GetJsonStringValue(parsedObj, "cardNum");
            itemData.certAddress = CommonUtil.GetJsonStringValue(parsedObj, "address");
            itemData.certOrg = CommonUtil.GetJsonStringValue(parsedObj, "authority");

            itemData.idCardType = CommonUtil.GetJsonStringValue(parsedObj, "cardType");
            itemData.nationCode = CommonUtil.GetJsonStringValue(parsedObj, "nationCode");
            itemData.nation = CommonUtil.GetJsonStringValue(parsedObj, "nation");
            itemData.genderCode = CommonUtil.GetJsonStringValue(parsedObj, "");
            itemData.gender = CommonUtil.GetJsonStringValue(parsedObj, "");
            itemData.bornDay = CommonUtil.GetJsonStringValue(parsedObj, "birthday");
            itemData.effDate = CommonUtil.GetJsonStringValue(parsedObj, "effectDate");
            itemData.expDate = CommonUtil.GetJsonStringValue(parsedObj, "expireDate");
            itemData.timestamp =  CommonUtil.GetJsonStringValue(parsedObj, "timestamp");
            itemData.readUUID =  CommonUtil.GetJsonStringValue(parsedObj, "readUUID");
            itemData.uuid =  CommonUtil.GetJsonStringValue(parsedObj, "uuid");
            itemData.procId =  CommonUtil.GetJsonStringValue(parsedObj, "procId");
            itemData.contentSign =  CommonUtil.GetJsonStringValue(parsedObj, "contentSign");
            itemData.photoSign =  CommonUtil.GetJsonStringValue(parsedObj, "photoSign");
            itemData.contentSignFields =  CommonUtil.GetJsonStringValue(parsedObj, "contentSignFields");
            itemData.photoSignFields =  CommonUtil.GetJsonStringValue(parsedObj, "photoSignFields");


            String imageBase64 = CommonUtil.GetJsonStringValue(parsedObj, "imageBase64");
            // The bitmap and its Base64 text are set only when the server supplied an image.
            if (!TextUtils.isEmpty(imageBase64)){
                itemData.picBitmap = ImageBase64.base64ToBitmap(imageBase64);
                itemData.picBase64 = imageBase64;
            }
            itemData.passNumber = CommonUtil.GetJsonStringValue(parsedObj, "passNum");
            itemData.englishName = CommonUtil.GetJsonStringValue(parsedObj, "englishName");
            itemData.numberOfIssues = CommonUtil.GetJsonStringValue(parsedObj, "signCount");
            itemData.collectKey =  CommonUtil.GetJsonStringValue(parsedObj, "");

            itemData.deviceId = CommonUtil.GetJsonStringValue(parsedObj,"Device_id");
            itemData.factoryId = CommonUtil.GetJsonStringValue(parsedObj,"factory_id");
            itemData.Device_status = "";
            // When data carries an A-headed reply with status 0x90, IDCardUtils also fills the
            // item from that raw body.
            if(!TextUtils.isEmpty(response)){
                byte[] data = Base64.decode(response);
                byte[] sourceHeader = Arrays.copyOf(data, 7);
                byte[] sourceBody = Arrays.copyOfRange(data, 7, (sourceHeader[5] & 0xff) * 256 + 7 + (sourceHeader[6] & 0xff));
                if(Arrays.equals(Arrays.copyOf(sourceHeader, 5), A) && sourceBody[2] == (byte) 0x90) {
                    IDCardUtils.getIDCardData(itemData, sourceBody);
                }
            }

        } catch (Exception e) {
            LogUtils.e("analyseData Exception " + e.getMessage());
        }

    }

    /**
     * 获取SDK版本信息
     *
     * @return 版本信息
     */
    public static VersionInfo getVersionInfo() {
        // Static, so callers can query it before any client exists.
        VersionInfo version = new VersionInfo();
        version.setVersionName(VERSION);
        version.setVersionCode(VERSION_CODE);
        version.setVersionDetail("android" + "_" + VERSION + "_" + "201912101447");
        return version;
    }




    /**
     * 处理自动读卡流程
     */
    private void startReadCard() {
        // Clears the per-attempt state: the in-flight and retry markers, the duplicate check and
        // the byte count.
        LogUtils.i("begin read card");
        retError = false;
        flag = false;
        cardParsed = false;
        clearLastFrame();
        receivedLength = 0;
        // Only the first attempt goes through search or select; retries go straight to the card
        // commands.
        if (retryCount == 0){
            if (readTypeFlag){
                startSearchCard();
            }else{
                startSelectCard();
            }
        }else{
            startReadIdCard();
        }
    }


    private void clearLastFrame() {
        lastFrame = null;
    }


    private void startSearchCard() {
        // readPhase 1 makes handleDataWithCB treat the next reply as the search result.
        readPhase = 1;
        cmdIndex = 1;
        sendCommand(findCardCommand);
    }

    private void startSelectCard() {
        readPhase = 2;
        cmdIndex = 2;
        // The timeout is armed only when select is the first step and the reader is not NFC: 2500
        // ms for OTG and serial, 1500 ms otherwise.
        if (!(readerClient instanceof NfcReadClient) && !readTypeFlag) {
            searchTask = new SearchTimeoutTask(this);
            int delay;
            if (readerClient instanceof OtgReadClient || readerClient instanceof SerialReadClient) {
                delay = 2500;
            } else {
                delay = 1500;
            }
            handler.postDelayed(searchTask, delay);
        }
        sendCommand(selectCardCommand);
    }

    private void startReadIdCard() {
        readPhase = 3;
        currentGroup = new JSONObject();
        lastActionTime = System.currentTimeMillis();
        // Without a saved group the card is opened at index 3; a retry replays the saved group and
        // pendingData and resumes at index 5.
        if (savedGroup == null){
            cmdIndex = 3;
            sendCommand(cmd_open);
        }else{
            cmdIndex = 5;
            clientPreRead(savedGroup);
            sendMsg(pendingData);
        }



    }


    /**
     * 关闭连接
     */
    public void disconnectServer() {
        // The id is zeroed first so later notifyResult calls skip the unbind.
        samvID = 0;
        if (androidClient != null) {
            androidClient.close();
            androidClient = null;

        }

    }


    /**
     * readMode is 1 for Bluetooth, 2 for NFC, 3 for OTG, 4 for serial and 5 for any other reader.
     */
    public DeviceInfo getDeviceInfo() {
        DeviceInfo deviceInfo;
        byte readMode;
        if (readerClient instanceof BtReadClient) {
            readMode = 1;
        } else if (readerClient instanceof NfcReadClient) {
            readMode = 2;
        } else if (readerClient instanceof OtgReadClient) {
            readMode = 3;
        } else if (readerClient instanceof SerialReadClient ) {
            readMode = 4;
        } else{
            readMode = 5;
        }
        mDeviceInfo = new DeviceInfo(readMode);
        int errorCode = checkConAvailable();
        if (errorCode != 0) {
            mDeviceInfo.retCode = errorCode;
            deviceInfo = mDeviceInfo;
        } else {
            // retCode 2 stays when no reply arrives within the wait; parseDeviceInfo sets 0 on
            // success, and 208 means a read is in progress.
            mDeviceInfo.retCode = 2;
            if (readFlag) {
                mDeviceInfo.retCode = 208;
                deviceInfo = mDeviceInfo;
            } else {
                readFlag = true;
                deviceInfoData = null;
                doInBackground(getCommandA(cmd_read_dinfo));
                // Waits 500 ms on OTG and 2000 ms elsewhere, then reads whatever deviceInfoData
                // handleDataWithCA has stored.
                launchLatch(readerClient instanceof OtgReadClient ? 500 : 2000, TimeUnit.MILLISECONDS);
                if (deviceInfoData != null) {
                    LogUtils.i("bt receive 0x11 " + ByteUtils.formatData(deviceInfoData));
                    parseDeviceInfo(deviceInfoData);
                }
                readFlag = false;
                deviceInfo = mDeviceInfo;
            }
        }
        return deviceInfo;

    }


    /**
     * Sets readFlag without checking it first; returns the connection error, 2 after a 2-second
     * timeout, or the reply status.
     */
    public int getDeviceAuthority() {
        authorityResult = checkConAvailable();
        if (authorityResult == 0) {
            authorityResult = 2;
            byte[] command = getCommandA(cmd_get_authority);
            readFlag = true;
            doInBackground(command);
            launchLatch(2);
            readFlag = false;
        }
        return authorityResult;
    }

    /**
     * Returns the last 24 bytes of a longer reply, a single '?' for one of 24 bytes or fewer, the
     * single byte 2 on timeout, or the connection error as a single byte.
     */
    public synchronized byte[] getMCUSerial() {

        int ret;
        ret = checkConAvailable();
        if (ret != 0) {
            return new byte[]{(byte) ret};
        }

        mcuSerialResponse = null;
        byte[] command = getCommandA(cmd_read_serial);
        doInBackground(command);
        launchLatch(readerClient instanceof OtgReadClient? 5 : 2);
        if (mcuSerialResponse != null) {
            if (mcuSerialResponse.length > 24) {
                return Arrays.copyOfRange(mcuSerialResponse, mcuSerialResponse.length - 24, mcuSerialResponse.length);
            } else {
                return new byte[]{'?'};
            }

        } else {
            return new byte[]{(byte) 2};
        }
    }

    /**
     * Returns the reply payload, the failure status as one byte, 2 on timeout, or the connection
     * error as one byte.
     */
    public byte[] getDnCode() {
        int ret;
        ret = checkConAvailable();
        if (ret != 0) {
            return new byte[]{(byte) ret};
        }

        dnResponse = null;
        byte[] command = getCommandA(cmd_read_dn);
        doInBackground(command);
        launchLatch(readerClient instanceof OtgReadClient? 5 : 2);
        if (dnResponse != null) {
            return dnResponse;
        } else {
            return new byte[]{(byte) 2};
        }
    }

    /**
     * A one-byte reply is a failure status returned as a signed value (0x80 gives -128); a longer
     * reply means a card answered and gives 0.
     */
    public int searchCardByDn() {
        int ret = 2;
        int status = checkConAvailable();
        if (status != 0) {
            ret = status;
        } else {
            dnResponse = null;
            doInBackground(getCommandA(cmd_read_dn_8002));
            launchLatch(readerClient instanceof OtgReadClient? 5 : 2);
            if (dnResponse != null) {
                ret = dnResponse.length == 1 ? (int) dnResponse[0] : 0;
            }
        }
        return ret;
    }

    /**
     * * SDT_GetSAMIDToStr接口
     *
     * @return
     */
    public int SDT_GetSAMIDToStr(char[] samid) {
        // Returns 8 for a null buffer; commandFlag 6 routes the reply into samIdResponse and is
        // reset afterwards on every path.
        int ret;
        if (samid == null) {
            ret = 8;
        } else {
            ret = checkConAvailable();
            if (ret == 0) {
                commandFlag = 6;
                samIdResponse = null;
                byte[] command = getCommandA(cmd_get_sam_id);
                readFlag = true;
                doInBackground(command);
                launchLatch(2);
                readFlag = false;
                if (samIdResponse != null) {
                    // A one-byte reply is a failure status; anything longer is formatted into
                    // samid.
                    if (samIdResponse.length == 1) {
                        ret = samIdResponse[0];
                    } else {
                        fillSamId(samIdResponse, samid);
                        ret = 0;
                    }
                } else {
                    ret = 2;
                }
            }
            commandFlag = 0;
        }
        return ret;
    }

    /**
     * 获取加密卡信息
     *
     * @return
     */
    public byte[] getEncryptCardInfo() {
        // Same contract as getDnCode: payload, one status byte, 2 on timeout, or the connection
        // error.
        int ret;
        ret = checkConAvailable();
        if (ret != 0) {
            return new byte[]{(byte) ret};
        }

        encryptCardInfoResponse = null;
        byte[] command = getCommandA(cmd_read_sm4data);
        doInBackground(command);
        launchLatch(readerClient instanceof OtgReadClient? 5 : 2);
        if (encryptCardInfoResponse != null) {
            return encryptCardInfoResponse;
        } else {
            return new byte[]{(byte) 2};
        }
    }

    public Handler getHanlder() {
        return handler;
    }

    public int getConnect() {
        return STATE;
    }

    protected int getIndex() {
        return cmdIndex;
    }

    public boolean isNeedFingerPrint() {
        return needFingerPrint;
    }

    public void setNeedFingerPrint(boolean needFingerPrint) {
        this.needFingerPrint = needFingerPrint;
    }

    protected void setReadTypeFlag(boolean readTypeFlag) {
        this.readTypeFlag = readTypeFlag;
    }



    /**
     * 获取SAM状态
     *
     * @return
     */
    public int SDT_GetSAMStatus() {
        // commandFlag 5 is set before checking the connection and reset on every path, so an
        // unknown reply is never misrouted afterwards.
        commandFlag = 5;
        samStatusResult = checkConAvailable();
        if (samStatusResult == 0) {
            samStatusResult = 2;
            byte[] command = getCommandA(cmd_get_sam_status);
            readFlag = true;
            doInBackground(command);
            launchLatch(2);
            readFlag = false;
        }
        commandFlag = 0;

        return samStatusResult;
    }

    /**
     * 重置SAM
     *
     * @return
     */
    public int SDT_ResetSAM() {
        // Returns the connection error, 2 after a 2-second timeout, 0 on success or the failure
        // status.
        commandFlag = 4;
        resetSamResult = checkConAvailable();
        if (resetSamResult == 0) {
            resetSamResult = 2;
            byte[] command = getCommandA(cmd_reset_sam);
            readFlag = true;
            doInBackground(command);
            launchLatch(2);
            readFlag = false;
        }
        commandFlag = 0;
        return resetSamResult;
    }

    /**
     * 卡断电
     */
    public int cardPowerOff() {
        // Refuses with 208 while busy; the wait is 10 seconds on OTG and 5 elsewhere, and 2 is
        // returned on timeout.
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        if (readFlag) {
            return 208;
        } else {
            readFlag = true;
            powerOffResult = 2;
            byte[] command = getCommandA(cmd_power_off);
            LogUtils.i(ByteUtils.formatData(command,100));
            doInBackground(command);
            launchLatch(readerClient instanceof OtgReadClient? 10 : 5);
            readFlag = false;
            return powerOffResult;
        }
    }

    /**
     * 卡上电
     *
     * @return
     */
    public int cardPowerOn() {
        // Same contract as cardPowerOff.
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        if (readFlag) {
            return 208;
        } else {
            readFlag = true;
            powerOnResult = 2;
            byte[] command = getCommandA(cmd_power_on);
            LogUtils.i(ByteUtils.formatData(command,100));
            doInBackground(command);
            launchLatch(readerClient instanceof OtgReadClient? 10 : 5);
            readFlag = false;
            LogUtils.i("" + powerOnResult);
            return powerOnResult;
        }
    }

    /**
     * 执行apdu命令
     *
     * @return
     */
    public int sendApduCommand(byte[] snd, byte[] rcv, short[] rcvlen) {
        // Returns the connection error, -1 for a null argument, 2 on timeout, a signed failure
        // status, or 0 with the reply copied into rcv and its length into rcvlen[0]; rcv must be
        // at least as long as the reply.
        LogUtils.i("sendApduCommand begin");
        int ret = 0;

        ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }

        if (snd == null || rcv == null || rcvlen == null) {
            return -1;
        }

        readFlag = true;
        // The frame body is the APDU command code followed by the caller's bytes.
        byte[] command = new byte[snd.length + cmd_apdu.length];
        System.arraycopy(cmd_apdu,0,command,0,cmd_apdu.length);
        System.arraycopy(snd,0,command,cmd_apdu.length,snd.length);
        apduResponse = null;
        ret = 2;
        doInBackground(getCommandA(command));
        launchLatch(10);
        readFlag = false;
        if (apduResponse != null) {
            if (apduResponse.length == 1) {
                ret = apduResponse[0];
            } else {
                ret = 0;
                System.arraycopy(apduResponse, 0, rcv, 0, apduResponse.length);
                System.arraycopy(new short[]{(short) apduResponse.length}, 0, rcvlen, 0, 1);

            }
        }
        LogUtils.i("sendApduCommand end "+ret);
        return ret;
    }

    /**
     * Sends three APDUs in order, each only if the previous returned 0, then copies the first 10
     * bytes of the last reply; that reply must have at least 10 bytes.
     */
    public int getCardSN(byte[] cardSn, short[] cardSnLength) {
        int ret = checkConAvailable();
        if (ret == 0) {
            if (cardSn != null && cardSnLength != null) {
                byte[] firstApdu = {};
                byte[] secondApdu = {};
                byte[] thirdApdu = {};
                byte[] rcv = new byte[100];
                short[] rcvLen = new short[1];
                ret = sendApduCommand(firstApdu, rcv, rcvLen);
                if (ret == 0) {
                    ret = sendApduCommand(secondApdu, rcv, rcvLen);
                }
                if (ret == 0) {
                    ret = sendApduCommand(thirdApdu, rcv, rcvLen);
                }
                if (ret == 0) {
                    System.arraycopy(apduResponse, 0, cardSn, 0, 10);
                    System.arraycopy(new short[]{10}, 0, cardSnLength, 0, 1);
                }
            } else {
                ret = -1;
            }
        }
        return ret;
    }

    /**
     * Same three-step APDU sequence as getCardSN, writing the first 10 reply bytes into iccid.
     */
    public int getICCIDData(byte[] iccid, short[] iccidLength) {
        int ret = checkConAvailable();
        if (ret == 0) {
            if (iccid != null && iccidLength != null) {
                byte[] firstApdu = {};
                byte[] secondApdu = {};
                byte[] thirdApdu = {};
                byte[] rcv = new byte[100];
                short[] rcvLen = new short[1];
                ret = sendApduCommand(firstApdu, rcv, rcvLen);
                if (ret == 0) {
                    ret = sendApduCommand(secondApdu, rcv, rcvLen);
                }
                if (ret == 0) {
                    ret = sendApduCommand(thirdApdu, rcv, rcvLen);
                }
                if (ret == 0) {
                    System.arraycopy(apduResponse, 0, iccid, 0, 10);
                    System.arraycopy(new short[]{10}, 0, iccidLength, 0, 1);
                }
            } else {
                ret = -1;
            }
        }
        return ret;
    }


    /**
     * Values above 2 are sent as 2, e.g. 5 becomes 2; lower values pass unchanged and are cast to
     * a byte, so -1 is sent as 0xFF.
     */
    public int deviceTickControl(int tick) {
        int ret;
        ret = checkConAvailable();
        if (ret == 0) {
            int newTick = tick > 2 ? 2 : tick;
            tickResult = 2;
            byte[] command = new byte[cmd_tick.length +1];
            System.arraycopy(cmd_tick, 0, command,0,cmd_tick.length);
            command[cmd_tick.length] = (byte)newTick;
            doInBackground(getCommandA(command));
            launchLatch(2);
            ret = tickResult;
        }
        return ret;
    }

    /**
     * **********SDT_ReadM1Card************************
     *
     * @param sec     扇区，扇区取值从0到63
     * @param blk     块号
     * @param keyA    密钥A，6字节长度
     * @param Readbuf 读卡数值，16字节长度
     * @return ret
     */
    public int readM1Card(byte sec, byte blk, byte[] keyA, byte[] Readbuf) {
        // Returns 8 for a sector outside 0..63, a key that is not 6 bytes or a buffer that is not
        // 16 bytes; on success the reply payload is copied into Readbuf.
        int ret = 0;
        ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        m1ReadResponse = null;
        if (sec < 0 || sec > 63) {
            ret = 8;
        } else if (keyA == null || keyA.length != 6) {
            ret = 8;
        } else if (Readbuf == null || Readbuf.length != 16) {
            ret = 8;
        } else {
            // Ten-byte body: code at 0-1, sector at 2, block at 3, key at 4-9.
            byte[] command = new byte[cmd_read_m1.length + 6 + 1 + 1];
            System.arraycopy(cmd_read_m1, 0, command, 0, cmd_read_m1.length);
            command[command.length - 6 - 1 - 1] = sec;
            command[command.length - 6 - 1] = blk;
            System.arraycopy(keyA, 0, command, command.length - 6, keyA.length);
            doInBackground(getCommandA(command));
            launchLatch(2);
            if (m1ReadResponse != null) {
                if (m1ReadResponse.length == 1) {
                    ret = m1ReadResponse[0];
                } else {
                    System.arraycopy(m1ReadResponse, 0, Readbuf, 0, m1ReadResponse.length);
                }
            } else {
                ret = 2;
            }
        }
        return ret;
    }

    /**
     * ***********SDT_WriteM1Card************************************
     *
     * @param sec   扇区，扇区取值从0到63
     * @param blk   块号
     * @param keyA  密钥A，6字节长度
     * @param Write 写卡数值，16字节长度
     * @return ret
     */
    public int writeM1Card(byte sec, byte blk, byte[] keyA, byte[] Write) {

        // Same checks as readM1Card; returns 2 on timeout.
        int ret;
        ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        m1WriteResult = 2;
        if (sec < 0 || sec > 63) {
            ret = 8;
        } else if (keyA == null || keyA.length != 6) {
            ret = 8;
        } else if (Write == null || Write.length != 16) {
            ret = 8;
        } else {
            // Body order differs from the read: code, sector, the 16 data bytes, then block and
            // key.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(cmd_write_m1, 0, cmd_write_m1.length);
            os.write(sec);
            os.write(Write, 0, Write.length);
            os.write(blk);
            os.write(keyA, 0, keyA.length);
            doInBackground(getCommandA(os.toByteArray()));
            launchLatch(2);
            ret = m1WriteResult;
        }
        return ret;
    }


    /**
     * 使能sdk日志
     *
     * @param enable true 开启 false 关闭
     */
    public void enableLog(boolean enable) {
        LogUtils.setDebug(enable);
    }

    /**
     * Big-endian 16-bit value: 300 gives {0x01, 0x2C}; bits above 16 are dropped.
     */
    protected byte[] getBytes(int data) {
        byte[] bt = new byte[2];
        bt[0] = (byte) ((data >> 8) & 0xff);
        bt[1] = (byte) (data & 0xff);

        return bt;
    }

    /**
     * Layout: A_pre, the type byte, a 2-byte length of data plus the checksum, the data, then an
     * XOR checksum over every byte from index 5; 3 data bytes give the length field 00 04.
     */
    protected synchronized byte[] getCommandA_pre(byte[] data,byte cmdType){
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(A_pre, 0, A_pre.length);
        os.write(cmdType);
        byte[] len = getBytes(data.length + 1);
        os.write(len, 0, len.length);
        os.write(data, 0, data.length);
        byte[] buf = os.toByteArray();

        byte verify = 0;
        for (int i = 5; i < buf.length; i++) {
            verify ^= buf[i];
        }

        os.write(verify);
        byte[] command = os.toByteArray();
        return command;
    }

    protected synchronized byte[] getCommandA(byte[] data) {
        return getCommandA_pre(data, (byte) 0x69);
    }

    /**
     * The length field counts the whole packet, with 7 fixed bytes (2 header, sequence, command, 2
     * length, checksum): 3 data bytes give 10.
     */
    protected synchronized byte[] getCommandA5A5(byte cmdNumber ,byte[] data) {
        int length = 0;

        if (data != null) {
            length = data.length;
        }
        //（高位在前、低位在后）
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // 首先写入每条命令的header[2 byte : 0xA5 0xA5]
        os.write(new byte[]{(byte)0xa5, (byte)0xa5}, 0, 2);
        os.write(number++);

        os.write(cmdNumber);

        byte[] len = getBytes(length + 7);
        os.write(len, 0, len.length);
        if(length>0)
        {
            // 数据 0到N字节
            os.write(data, 0, data.length);
        }
        // 异或和 整包数据Header帧头以外字节和 1字节：各字节256异或 （XOR）
        byte[] buf = os.toByteArray();
        byte verify = 0;
        // The checksum covers everything after the two A5 header bytes, including the sequence
        // number.
        for (int i = 2; i < buf.length; i++) {
            verify ^= buf[i];
        }

        os.write(verify);

        byte[] command = os.toByteArray();

        return command;
    }

    protected void setInstance(KaerReadClient readerClient) {
        this.readerClient = readerClient;
    }

    /**
     * Same length and checksum rules as getCommandA_pre, with header B and no type byte;
     * sendCommand and the NFC fix-up in handleDataWithCB use it.
     */
    protected synchronized byte[] getCommandB(byte[] data) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // 首先写入每条命令的header
        os.write(B, 0, B.length);
        byte[] len = getBytes(data.length + 1);
        os.write(len, 0, len.length);
        // 写入data内容
        os.write(data, 0, data.length);
        byte[] buf = os.toByteArray();
        byte verify = 0;
        for (int i = 5; i < buf.length; i++) {
            verify ^= buf[i];
        }
        os.write(verify);
        byte[] command = os.toByteArray();
        return command;
    }


    /**
     * 写入IMSI号码
     *
     * @param IMSINo1 IMSI号码
     * @param IMSINo2 IMSI号码
     * @return
     */
    public int WriteIMSI(byte[] IMSINo1, byte[] IMSINo2) {

        // Returns 208 while busy and 2 on timeout; each IMSI is 15 ASCII digits packed into 9
        // bytes, and the second one is optional.
        int ret;
        ret = checkConAvailable();
        if (ret == 0) {
            writeImsiResult = 2;
            if (readFlag) {
                writeImsiResult = 208;
                ret = writeImsiResult;
            } else {
                readFlag = true;

                byte[] buffer1, buffer2 = null, buffer = null;
                buffer1 = packImsiDigits(IMSINo1);
                if (IMSINo2 != null) {
                    buffer2 = packImsiDigits(IMSINo2);
                    buffer = new byte[buffer1.length + buffer2.length];
                    System.arraycopy(buffer1, 0, buffer, 0, buffer1.length);
                    System.arraycopy(buffer2, 0, buffer, buffer1.length, buffer2.length);
                } else {
                    buffer = new byte[buffer1.length];
                    System.arraycopy(buffer1, 0, buffer, 0, buffer1.length);
                }
                byte[] command = new byte[buffer.length + 2];
                System.arraycopy(cmd_write_imsi, 0, command, 0, 2);
                System.arraycopy(buffer, 0, command, 2, buffer.length);
                doInBackground(getCommandA(command));
                launchLatch(readerClient instanceof OtgReadClient? 10 : 5);
                readFlag = false;
                return writeImsiResult;

            }
        }
        return ret;
    }


    /**
     * 写入短信服务中心
     *
     * @param smscNojt 短信中心号码
     * @return
     */
    public int WriteSMSC(String smscNojt, byte pwd) {
        // The number is taken as UTF-8 and adjacent bytes are swapped ("1234" becomes
        // '2','1','4','3'), so its byte length must be even; packBcdDigits then needs at least 12
        // bytes.
        int ret;

        ret = checkConAvailable();
        if (ret == 0) {
            writeSmscResult = 2;
            if (readFlag) {
                writeSmscResult = 208;
                ret = writeSmscResult;
            } else {
                readFlag = true;
                byte[] writeSmscData;
                String tempData = smscNojt + "";
                try {
                    byte[] bytes = tempData.getBytes("UTF-8");
                    writeSmscData = new byte[bytes.length];
                    for (int i = 0; i < bytes.length; i = i + 2) {
                        writeSmscData[i] = bytes[i + 1];
                        writeSmscData[i + 1] = bytes[i];
                    }

                    byte[] data = packBcdDigits(writeSmscData);

                    byte[] writeSMSCData = {};
                    // 第6到11字节 SMSCNumber
                    System.arraycopy(data, 0, writeSMSCData, 4, 6);


                    byte[] command = new byte[writeSMSCData.length + 2];
                    System.arraycopy(cmd_write_smsc, 0, command, 0, 2);
                    System.arraycopy(writeSMSCData, 0, command, 2, writeSMSCData.length);
                    doInBackground(getCommandA(command));
                    launchLatch(readerClient instanceof OtgReadClient? 10 : 5);
                    readFlag = false;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    // The extra 500 ms pause runs after every write attempt, whether or not a
                    // reply came.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ret = writeSmscResult;

            }
        }
        return ret;
    }

    /**
     * 读SMSC号码
     */
    public String readSMSC() {

        // Returns digits as text, the failure status, "2" on timeout or error, "208" while busy,
        // or the connection error as text.
        int ret;
        String result;

        ret = checkConAvailable();

        if (ret != 0) {
            return "" + ret;
        }

        if (readFlag) {
            return "208";
        }
        readFlag = true;
        smscResponse = null;
        doInBackground(getCommandA(cmd_read_smsc));
        launchLatch(readerClient instanceof OtgReadClient? 10 : 5);
        readFlag = false;
        LogUtils.i("readSMSC readSMSCResult" + ByteUtils.formatData(smscResponse,100));

        if (smscResponse != null) {
            if (smscResponse[2] == (byte) 0x90) {
                try {

                    // Six bytes from offset 6 hold the number; each is split low nibble first, and
                    // all 12 nibbles except the last become decimal digits (0x31 gives "13").
                    byte[] smscData = new byte[6];
                    System.arraycopy(smscResponse, 6, smscData, 0, smscData.length);

                    byte[] command = splitNibbles(smscData);
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < command.length - 1; i++) {
                        builder.append(command[i]);
                    }
                    result = builder.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "2";
                }
            } else {
                result = "" + (int) smscResponse[2];
            }
        } else {
            result = "2";
        }
        return result;
    }

    /**
     * Single completion point of a read: all three timers are cancelled so none fires after the
     * result, then the blocked caller is woken.
     */
    protected void returnData(IDCardItem idCardMessage) {
        LogUtils.i("return Data");
        if (searchTask != null) {
            handler.removeCallbacks(searchTask);
        }
        if (delayedTask != null) {
            handler.removeCallbacks(delayedTask);
        }
        if (bindTask != null) {
            handler.removeCallbacks(bindTask);
        }
        retIDCard = idCardMessage;
        cancelLatch();
    }

    /**
     * Clears the busy marker; when connected and bound it unbinds, and if the server did not parse
     * the card it sends the local result and waits up to 5 seconds for RESP_READRESULT to add the
     * server tags.
     */
    protected void notifyResult(IDCardItem idCardData) {
        readFlag = false;
        if (STATE == 2) {
            if (this.samvID != 0L) {
                LogUtils.i("notifyResult ");
                long samvID = this.samvID;
                this.samvID = 0L;
                sendUnbindSamv(samvID);
                if (!cardParsed) {
                    clientSendReadResult(idCardData, samvID);
                    launchLatch(5);
                }
            } else {
                LogUtils.i("notifyResult samvID client= 0 ");
            }
        } else {
            LogUtils.i("notifyResult STATE Disconnected ");
        }
    }

    /**
     * Unlike the other overload, it checks neither samvID nor cardParsed and does not clear
     * readFlag.
     */
    protected void notifyResult(IDCardItem idCardData, String encryptSign, String contentInfo) {
        if (STATE == 2) {
            LogUtils.i("notifyKTIDCardResult ");
            sendReadResultWithSign(idCardData, encryptSign, contentInfo);
            launchLatch(5);
        } else {
            LogUtils.w("notifyKTIDCardResult STATE Disconnected ");
        }
    }


    /**
     * Returns 7 when not connected, 208 while busy and 0 otherwise.
     */
    protected int checkReadClientStatus() {
        int ret = 0;
        if (STATE != Connected) {
            ret = 7;
        } else {
            if (readFlag) {
                ret = 208;
            }
        }
        return ret;
    }

    /**
     * retIDCard is preset to code 2 so a timeout returns 2; commandFlag 3 routes the reply, and
     * the wait is 2 seconds on OTG and 5 elsewhere.
     */
    protected int readIDCardWihoutNet() {
        commandFlag = 3;
        retIDCard = new IDCardItem(2);
        doInBackground(getCommandA(cmd_read_with_fp));
        if (readerClient instanceof OtgReadClient) {
            launchLatch(2);
        } else {
            launchLatch(5);
        }
        commandFlag = 0;
        return retIDCard.retCode;
    }

    /**
     * Waits 1200 ms on OTG and 3 seconds elsewhere; the status is masked to 0..255, so 0x80 gives
     * 128 here, unlike the signed codes elsewhere, and no reply gives 2.
     */
    protected int searchIDCardWithoutNet() {
        int ret;
        commandFlag = 1;
        searchResponse = null;
        byte[] command = getCommandA(searchCommand);
        doInBackground(command);
        if (readerClient instanceof OtgReadClient) {
            launchLatch(1200, TimeUnit.MILLISECONDS);
        } else {
            launchLatch(3);
        }
        commandFlag = 0;
        if (Arrays.equals(new byte[]{}, searchResponse)) {
            ret = 0;
        } else if (searchResponse != null) {
            ret = (int) (searchResponse[2] & 0XFF);
        } else {
            ret = 2;
        }
        return ret;
    }

    /**
     * Same contract as the search, with a 1-second wait on OTG.
     */
    protected int selectIDCardWithoutNet() {
        int ret;
        commandFlag = 2;
        selectResponse = null;
        byte[] cmdSelect = getCommandA(selectCommand);
        doInBackground(cmdSelect);
        if (readerClient instanceof OtgReadClient) {
            launchLatch(1);
        } else {
            launchLatch(3);
        }
        commandFlag = 0;
        if (Arrays.equals(new byte[]{}, selectResponse)) {
            ret = 0;
        } else if (selectResponse != null) {
            ret = (int) (selectResponse[2] & 0XFF);
        } else {
            ret = 2;
        }
        return ret;
    }

    /**
     * 读写ICCID
     */
    public String readICCID() {

        // Returns the ICCID text, the failure status as text, "2" on timeout or "208" while busy;
        // a value longer than 5 characters adds a 500 ms pause.
        int ret;
        ret = checkConAvailable();
        if (ret != 0) {
            return String.valueOf(ret);
        }

        iccidValue = "2";
        if (readFlag) {
            iccidValue = "208";
            return iccidValue;
        } else {
            readFlag = true;
            doInBackground(getCommandA(cmd_read_iccid));
            launchLatch(readerClient instanceof OtgReadClient? 10 : 5);
            readFlag = false;
            if (iccidValue != null && iccidValue.length() > 5) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return this.iccidValue;
        }
    }

    /**
     * 读取IMSI号码
     *
     * @param flag     读取类型，3时同时读取第二个IMSI号码
     * @param status   是否插卡
     * @param imsi1
     * @param imsiLen1
     * @param imsi2
     * @param imsiLen2
     * @return
     */
    public int ReadIMSI(byte flag, byte[] status, byte[] imsi1, byte[] imsiLen1, byte[] imsi2, byte[] imsiLen2) {
        // Success returns 1 rather than 0; a flag of 3 also reads the second IMSI, and an all-0xFF
        // reply means no card, setting status[0] to 0 and also returning 1.
        int ret;
        ret = checkConAvailable();
        if (ret == 0) {
            imsiResult = 2;
            imsiData = null;
            if (readFlag) {
                imsiResult = 208;
                ret = imsiResult;
            } else {
                readFlag = true;
                byte[] command = new byte[3];
                System.arraycopy(cmd_read_imsi, 0, command, 0, cmd_read_imsi.length);
                command[2] = flag;
                doInBackground(getCommandA(command));
                launchLatch(readerClient instanceof OtgReadClient? 10 : 5);
                readFlag = false;
                if (imsiData != null) {
                    for (int i = 0; i < imsiData.length; i++) {
                        if (imsiData[i] != (byte) 0xFF) {
                            status[0] = 0x01;
                            break;
                        } else {
                            if (i == imsiData.length - 1) {
                                status[0] = 0x00;
                                return 1;
                            }
                        }
                    }
                    // Each IMSI is 9 bytes that turn into 18 characters; the first 3 characters
                    // are the packed prefix, leaving 15 digits, so imsi1 and imsi2 may hold at
                    // most 15 bytes.
                    byte[] imsiRespone = new byte[9];
                    System.arraycopy(imsiData, 0, imsiRespone, 0, 9);
                    byte[] imsiDataBytes = bytesToHexAscii(imsiRespone);
                    imsiLen1[0] = 15;
                    System.arraycopy(imsiDataBytes, 3, imsi1, 0, imsi1.length);

                    if (flag == (byte) 0x03) {
                        System.arraycopy(imsiData, 9, imsiRespone, 0, 9);
                        imsiDataBytes = bytesToHexAscii(imsiRespone);
                        imsiLen2[0] = 15;
                        System.arraycopy(imsiDataBytes, 3, imsi2, 0, imsi2.length);
                    }
                    return 1;
                } else {
                    ret = imsiResult;
                }
            }
        }
        return ret;
    }

    /**
     * Each byte becomes two ASCII characters, low nibble first: 0x19 gives '9','1'; 0xFF gives
     * "FF", and a nibble of 10 or more gives the character at 48 plus it, e.g. ':' for 10.
     */
    private byte[] bytesToHexAscii(byte[] item) {
        byte[] result = new byte[18];
        for (int i = 0; i < item.length; i++) {
            if (item[i] == -1) {
                result[i * 2] = (byte) 0x46;
                result[i * 2 + 1] = (byte) 0x46;
            } else {
                result[i * 2 + 1] = (byte) ((item[i] + 256) % 256 / 16 + 48);
                result[i * 2] = (byte) ((item[i] + 256) % 256 % 16 + 48);
            }
        }
        return result;
    }

    /**
     * Needs at least 15 ASCII digits; the prefix 8, 0, 9 and the digits are paired low-first, so
     * byte 1 is digit1*16 + 9, the inverse of the reading in ReadIMSI.
     */
    private byte[] packImsiDigits(byte[] originData) {

        byte[] iccidBytes = asciiToNibbles(originData);
        byte[] resultData = new byte[18];
        resultData[0] = 0x08;
        resultData[1] = 0x00;
        resultData[2] = 0x09;
        System.arraycopy(iccidBytes, 0, resultData, 3, 15);
        /* 长度为18的字节数组，每俩字节转为一个字节 */
        byte[] target = new byte[9];
        for (int i = 0; i < target.length; i++) {
            target[i] = (byte) (resultData[i * 2 + 1] * 16 + resultData[i * 2]);
        }
        return target;
    }

    /**
     * Subtracts '0' from each byte: '7' (55) gives 7; non-digits give out-of-range values
     * unchecked.
     */
    private byte[] asciiToNibbles(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (bytes[i] - 48);
        }
        return result;
    }

    /**
     * Output is always 12 nibbles, low first; an input longer than 6 bytes overflows it.
     */
    private static byte[] splitNibbles(byte[] bytes) {
        byte[] nibbles;
        nibbles = new byte[12];
        for (int i = 0; i < bytes.length; i++) {
            nibbles[i * 2] = (byte) (bytes[i] & 0x0F);
            nibbles[i * 2 + 1] = (byte) ((bytes[i] & 0xF0) >> 4);
        }
        return nibbles;
    }

    /**
     * The first five bytes pack digit pairs high-first ('1','2' gives 0x12); the sixth is 0xF0
     * plus the digit at index 11 ('5' gives 0xF5), so the digit at index 10 is not used.
     */
    private static byte[] packBcdDigits(byte[] originData) {
        byte[] rs = new byte[6];
        for (int i = 0; i < rs.length; i++) {
            if (i != 5) {
                rs[i] = (byte) ((originData[i * 2] - 48) * 16 + originData[i * 2 + 1] - 48);
            } else {
                rs[i] = (byte) (originData[i * 2 + 1] + 240 - 48);
            }
        }
        return rs;
    }

    /**
     * secretKey must be non-null; returns 2 on timeout, 0 on success or the failure status.
     */
    public int updateMCUSecret(byte[] secretKey) {
        int ret;
        ret = checkConAvailable();
        if (ret == 0) {
            updateSecretResult = 2;

            byte[] command = new byte[cmd_sm4_update.length + secretKey.length];
            System.arraycopy(cmd_sm4_update, 0, command, 0, cmd_sm4_update.length);
            System.arraycopy(secretKey, 0, command, cmd_sm4_update.length, secretKey.length);

            doInBackground(getCommandA(command));
            launchLatch(readerClient instanceof OtgReadClient? 5 : 2);
            ret = updateSecretResult;
        }
        return ret;
    }

    /**
     * Wakes whichever wait is current; with no latch it only logs, and counting down an already
     * released latch has no effect.
     */
    public void cancelLatch() {
        LogUtils.i("cancelLatch " + (latch == null));
        try {
            if (latch != null) {
                latch.countDown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void launchLatch() {
        launchLatch(10);
    }

    protected void launchLatch(int second) {
        launchLatch(second,TimeUnit.SECONDS);
    }

    /**
     * A new latch is made on each call, so a cancelLatch that runs before this line reaches the
     * old latch and the wait lasts its full timeout; an interrupt is logged and ends the wait
     * early.
     */
    protected void launchLatch(int second,TimeUnit timeUnit) {
        latch = new CountDownLatch(1);
        try {
            LogUtils.i("launchLatch start " + second);
            latch.await(second, timeUnit);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only B-headed frames are handled, and any other header returns 0; the full frame is the
     * identifier followed by cmd, and the response passed on drops cmd's last byte.
     */
    public synchronized int handleData(byte[] identifier, byte[] cmd) {
        byte[] head = new byte[5];
        System.arraycopy(identifier,0,head,0,head.length);
        LogUtils.i("" + ByteUtils.formatData(identifier) + " " + ByteUtils.formatData(cmd));
        int ret = 0;
        if (Arrays.equals(B, head)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(identifier, 0, identifier.length);
            os.write(cmd, 0, cmd.length);
            ret = handleDataWithCB(os.toByteArray(),Arrays.copyOf(cmd,cmd.length - 1));
        }
        return ret;
    }
}
