/*
 * Runs an identity-card read through a USB OTG reader, with the card data relayed to remote
 * decoding servers. readWithTimeout starts a ReadWithTimeoutThread, which calls readCardWithRetry.
 * readCardWithRetry builds a server list and calls runReadAttempt once per attempt. Each attempt
 * runs an OtgReaderTransThread over the shared TransportLink and blocks on sessionLock until that
 * thread wakes it. parseIdCard turns a card frame into an IdentityCardZ for the CardInfoListener.
 * The remaining public methods each send one command frame, and most first require link state 3
 * through ensureReaderReady.
 */
package com.renletro.reader;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.renletro.frame.CommandFrame;
import com.renletro.util.HexUtil;
import com.renletro.codec.IdCardParser;
import com.renletro.bytes.IntCodec;
import com.renletro.crypto.CipherUtils;
import com.renletro.apdu.ApduCommandBuilder;
import com.renletro.bluetooth.Reader;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.IDInforUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtgCardReader {
    // 服务器列表
    private List serverList;

    // 解析服务器监听器
    IDecodeIDServerListener decodeListener;
    //设备信息
    private TransportLink link = null;

    //读卡等待锁
    Object sessionLock = new Object();
    //等待读写器服务
    private Object stateLock = new Object();
    public String lastMessage = "";

    //结果
    int result = -7;
    /**
     * Set by ReadWithTimeoutThread from isFirmwareSupported. In runReadAttempt's finally block it
     * chooses between stopping the link and sending it an empty command.
     */
    boolean supported = false;
    Reader reader = new Reader();
    //key
    private byte[] key;
    /**
     * Filled by readDeviceSerial from the reader's reply; while it is empty, runReadAttempt
     * registers the service with "FFFFFFFFFF" instead.
     */
    String readerSerial = "";

    private String[] hostCache = new String[]{"", "", "", "", ""};
    //监听器
    CardInfoListener cardListener;
    //状态监听器
    StateListener stateListener;
    //重试策略
    private RetryPolicy retryPolicy;
    //APP信息
    ManagerInfo managerInfo;

    private Context context;

    /**
     * 初始化并使用设备
     */
    public OtgCardReader(Context context, CardInfoListener listener, StateListener stateListener, RetryPolicy policy, ManagerInfo managerInfo) {
        this.cardListener = listener;
        this.stateListener = stateListener;
        this.retryPolicy = policy;
        this.managerInfo = managerInfo;
        this.context = context;
        // The link is created before initManager runs, so the state callbacks fire with a
        // transport already in place.
        link = new TransportLink(context);

        initManager();

        // Decryption key for parseIdCard, parsed from the hex string in managerInfo; applyKey does
        // not change it.
        key = HexUtil.hexToBytes(managerInfo.key());
    }

    /**
     * Set by initManager, then rebound to the device serial before each attempt; readCardWithRetry
     * returns -10 while it is null.
     */
    ReaderManagerService readerService;
    /**
     * readWithTimeout resets it to -1, each attempt overwrites it with its thread's elapsed time,
     * and ReadWithTimeoutThread reports the final value.
     */
    long netDelay;

    /**
     * 执行一次读卡，并记录网络耗时
     */
    private int runReadAttempt(ConnectAttempt attempt) {
        // Without a link no thread is started and -1 is returned at once.
        if (link == null) {
            return -1;
        }
        OtgReaderTransThread t = new OtgReaderTransThread(this, link, attempt);

        try {
            // This local shadows the field, so the fallback serial never overwrites the stored
            // one.
            String readerSerial = this.readerSerial;
            if (readerSerial == null || readerSerial.length() == 0) {
                readerSerial = "FFFFFFFFFF";
            }

            if (managerInfo != null) {
                readerService = ReaderManagerService.getManager().setManagerInfo(managerInfo.deviceSn(readerSerial));
                ReaderLog.setLogSource(managerInfo.deviceSn());
            }

            stateLock.notifyAll();

        } catch (Exception e) {
            Log.d("OTGReaderDrvier", "", e);
            ReaderLog.writeLog(e.getMessage());
        }


        try {
            // The thread is started while sessionLock is held. If it notifies under the same lock,
            // that notify can only arrive after wait has released the lock, so it is not lost.
            synchronized (sessionLock) {
                t.start();
                sessionLock.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Runs even after an interrupt. It stops the worker and either stops reading or sends
            // an empty command, depending on the firmware check.
            t.interrupt();
            if (!supported) {
                link.stopReading();
            } else {
                link.send_cmd_to_reader(new byte[]{});
            }
        }
        // The attempt's duration and result code come from the worker thread after it has been
        // woken.
        netDelay = t.getElapsedMillis();
        return t.getResult();
    }

    /**
     * The payload is decrypted with key when the command byte is -12 or managerInfo.authorise() is
     * true; otherwise it is used as received. The fixed 256-byte text block starts at offset 3, so
     * data must hold at least 259 bytes or arraycopy throws.
     */
    void parseIdCard(CommandFrame cmdIc) {
        byte[] data;
        if (cmdIc.getCommand() == -12) {
            data = new CipherUtils().decrypt(cmdIc.getData(), key);
        } else if (managerInfo.authorise()) {
            data = new CipherUtils().decrypt(cmdIc.getData(), key);
        } else {
            data = cmdIc.getData();
        }
        IdentityCardZ info;
        info = new IdentityCardZ();
        //身份证解析
        byte[] srcIdData = new byte[256];
        System.arraycopy(data, 3, srcIdData, 0, srcIdData.length);

        // For this access account, the whole decrypted buffer is read as UTF-8 JSON instead of the
        // binary layout.
        if(managerInfo.accessAccount().equals("china_mobile")){

            try
            {
                String json = new String(data, "UTF-8");
                JSONObject jsonObject = new JSONObject(json);
                info.originalString = IDInforUtils.bytes2String(data);
                info.originalBytes = srcIdData;
                info.name =  jsonObject.getString("name");
                info.address =  jsonObject.getString("address");
                info.authority =  jsonObject.getString("authority");
                info.birth = jsonObject.getString("birth");
                info.birthPrim = info.formatBirth(jsonObject.getString("birth"));
                info.cardNo = jsonObject.getString("cardNo");
                info.ethnicity =  jsonObject.getString("ethnicity");
                info.period =  jsonObject.getString("period");
                // The period is split on "-": "20200101-20300101" gives start "20200101" and end
                // "20300101". A value without "-" throws ArrayIndexOutOfBoundsException.
                String[] periodArray = info.period.split("-");
                info.periodStart = periodArray[0];
                info.periodEnd = periodArray[1];
                info.periodPrim = info.formatPeriod(info.periodStart ,info.periodEnd);
                info.sex = jsonObject.getString("");

                // The raw period and birth values were needed above for formatting; only now are
                // they replaced by their formatted forms.
                info.period = info.periodPrim;
                info.birth = info.birthPrim;
                if(info.sex.equals("1")){
                    info.sex = "";
                }else{
                    info.sex = "";
                }
                info.avatar = Base64.decode(jsonObject.getString("picture"),Base64.DEFAULT);
                info.dn = jsonObject.getString("");
                info.UUID = jsonObject.getString("UUID");
                info.nfcSignature = jsonObject.getString("nfcSignature");
                info.timeTag = jsonObject.getString("timeTag");

            } catch (JSONException e) {
                throw new IllegalArgumentException("id info json unreadable", e);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else{
            // In the binary layout the 256-byte block goes to IdCardParser, and the image follows
            // it.
            Map parsedInfo = IdCardParser.parse(srcIdData, null);
            info.originalString = IDInforUtils.bytes2String(data);
            info.originalBytes = srcIdData;
            info.name = (String) parsedInfo.get("ID_NAME");
            info.address = (String) parsedInfo.get("ID_ADDRESS");
            info.authority = (String) parsedInfo.get("ID_ASSIGN_ORG");
            info.birth = (String) parsedInfo.get("ID_BIRTHDAY");
            info.birthPrim = info.formatBirth((String) parsedInfo.get("ID_BIRTHDAY"));
            info.cardNo = (String) parsedInfo.get("ID_NUMBER");
            info.ethnicity = (String) parsedInfo.get("ID_NATION_NAME");
            info.period = (String) parsedInfo.get("ID_VALID_FROM") + "-"
                    + (String) parsedInfo.get("ID_VALID_TO");
            info.periodPrim = info.formatPeriod((String) parsedInfo.get("ID_VALID_FROM") , (String) parsedInfo.get("ID_VALID_TO"));
            info.sex = (String) parsedInfo.get("ID_GENDER_NAME");
            info.periodStart = (String) parsedInfo.get("ID_VALID_FROM");
            info.periodEnd = (String) parsedInfo.get("ID_VALID_TO");
            // The image length is stored little-endian in bytes 260–261. For example, 0x00 then
            // 0x04 gives 0 + (4 << 8) = 1024, and the image is then copied from offset 262.
            int avatarLen = (data[262 - 2] & 0xFF) + ((data[262 - 1] & 0xFF) << 8);
            Log.d("OTGReaderDrvier", "len: " + avatarLen);
            byte[] dstIdAvatar = new byte[avatarLen];
            System.arraycopy(data, 262, dstIdAvatar, 0, dstIdAvatar.length);
            info.avatar = dstIdAvatar;

            // Only when bytes remain past the image plus a 3-byte gap are the next 16 bytes
            // hex-encoded into dn. With a 1024-byte image they start at offset 1289.
            if (data.length > 262 + avatarLen + 3) {
                byte[] source = new byte[16];
                System.arraycopy(data, 262 + avatarLen + 3, source, 0, source.length);
                info.dn = HexUtil.toHex(source, 0, 0, source.length);
                System.out.println(info.dn);
            }

        }

        // The listener receives the raw text block, then the image, then the whole object; with no
        // listener the parsed card is dropped.
        if (cardListener != null) {
            cardListener.idInfoText(info.originalBytes);
            cardListener.idImage(info.avatar);
            ReaderLog.writeLog("idImageLen:" + info.avatar.length);
            cardListener.idInfo(info);
        }
    }


    /**
     * Sends one request over a fresh TCP socket and returns the parsed response data, or null on
     * any socket or I/O failure. Connecting may take up to 4 s, and each read may block up to 7 s.
     */
    final byte[] exchangeWithServer(byte[] data, String host, int port) {
        Socket socket = null;
        DataInputStream inputStream = null;
        DataOutputStream outputStream = null;
        byte[] resp = null;
        try {
            socket = new Socket();
            socket.setTrafficClass(0x12);
            socket.setReceiveBufferSize(64);
            socket.setSendBufferSize(64);
            socket.setTcpNoDelay(true);
            // 超时时间
            socket.setSoTimeout(7000);
            // Binding to null picks an ephemeral local port before connect.
            socket.bind(null);
            // 编解码超时时间
            socket.connect((new InetSocketAddress(host, port)), 4000);
            Log.e("", host + ":" + port);
            outputStream = new DataOutputStream(socket.getOutputStream());
            outputStream.write(data, 0, data.length);
            outputStream.flush();
            inputStream = new DataInputStream(socket.getInputStream());

            if (inputStream != null) {
                int len;
                byte[] ver = new byte[2];
                inputStream.readFully(ver);
                byte[] tmp = new byte[2];
                inputStream.readFully(tmp);
                // The reply starts with 2 version bytes and a 2-byte length, followed by a result
                // byte, a class byte, len - 2 data bytes and a trailing check byte. For example,
                // len 10 gives 8 data bytes.
                len = IntCodec.toInt(false, 0, 2, tmp);
                // Lengths under 2 are rejected here, because they would make the data array size
                // negative.
                if (len < 2 || len > 0xFFFF) {
                    throw new IOException("invalid response length: " + len);
                }
                byte ic_result1 = inputStream.readByte();
                byte ic_cmd_class = inputStream.readByte();
                tmp = new byte[len - 2];
                inputStream.readFully(tmp);
                byte ic_result2 = inputStream.readByte();
                CommandFrame frame = new CommandFrame();
                resp = frame.setCommand(ic_result1).setParam(ic_cmd_class).setHead(ver).setChecksum(ic_result2).setData(tmp).getData();
            } else {
                throw new IOException("\u65e0\u6cd5\u83b7\u53d6\u8f93\u5165\u6d41");
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Streams and socket are closed on every path; a close failure is only printed.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resp;
    }

    /**
     * Formats the current time in the default locale; configureReader appends it to the
     * transaction data.
     */
    public static String currentTimeString() {
        SimpleDateFormat formatter = new SimpleDateFormat("", Locale.getDefault());
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }



    /**
     * 初始化读写器
     */
    private void initManager() {
        // Binds the service and reports state 0, then state 4, in that order.
        readerService = ReaderManagerService.getManager().setManagerInfo(managerInfo);
        if (stateListener != null){
            stateListener.stateChanged(0);
            stateListener.stateChanged(4);
        }
    }

    /**
     * 读写器是否可用
     */
    private void ensureReaderReady() throws IOException {
        // A reader counts as ready only in state 3, which enableReader sets when the link is
        // connected; anything else throws IOException.
        if (link == null || link.getState() != 3) {
            if (link != null) {
                ReaderLog.writeLog("reader state: " + link.getState());
            } else {
                ReaderLog.writeLog("reader null");
            }
            throw new IOException("");
        }
    }

    /**
     * 重试
     */
    final int readCardWithRetry() {
        // A fresh random id per read tags this read's log entries.
        GuidUtils guidUtils = GuidUtils.getInstance();
        guidUtils.newRandom();
        ReaderLog.writeLog("OTG\u6b63\u5728\u8bfb\u53d6,\u6d41\u6c34\u53f7:" + guidUtils.getCurrentId());


        //判断是否是联通
        if(managerInfo.accessAccount().equals("unicom_china")){
            configureReader();
        }

        ConnectAttempt attempt = new ConnectAttempt(stateListener);
        try {
            // 等待读写器服务初始化
            synchronized (stateLock) {
                if (readerService == null)
                    stateLock.wait();
            }

            if (readerService == null) {
                return -10;
            }

            if (readerService == null) {
                return -10;
            }

            // Configured servers come first. Service servers, or the preferred servers when the
            // service lists none, are appended only when a host is set. An empty result returns
            // -10.
            List servers;
            if (serverList == null) {
                servers = new ArrayList();
            }
            else {
                servers = new ArrayList(serverList);
            }

            if (readerService.getManagerInfo().host() != null
                    && !readerService.getManagerInfo().host().equals("")) {
                if (readerService.servers() == null
                        || readerService.servers().size() == 0) {
                    servers.addAll(new ArrayList(readerService
                            .getManagerInfo().preferServers()));
                } else {
                    servers.addAll(new ArrayList(readerService.servers()));
                }
            }
            if (servers == null || servers.size() == 0) {
                return -10;
            }
            int times = 0;
            int successiveFailedTimes = 0;
            boolean isFirst = true;
            int currentServer = 0;
            while (true) {
                // 第一次读取的是优先服务器列表中的第一个
                if (times == 0) {
                    attempt.setServer((ReaderServerInfo) servers
                            .get(currentServer));
                } else if (successiveFailedTimes >= 2) {
                    // 已经连续 2 次失败，切换到下一个服务器
                    currentServer++;
                    ReaderLog.writeLog("" + attempt.getServer()
                            + "] \u5df2\u7ecf\u8fde\u7eed 2 \u6b21\u5931\u8d25\uff0c\u5207\u6362\u5230\u4e0b\u4e00\u4e2a\u670d\u52a1\u5668");
                    Log.d("OTGReaderDrvier", "" + attempt.getServer() + "] \u5df2\u7ecf\u8fde\u7eed 2 \u6b21\u5931\u8d25\uff0c\u5207\u6362\u5230\u4e0b\u4e00\u4e2a\u670d\u52a1\u5668");
                    ReaderServerInfo nextServer = (ReaderServerInfo) servers
                            .get(currentServer % servers.size());
                    // 跳过优先级为 Integer.MAX_VALUE 的服务器
                    while (nextServer.priority() == Integer.MAX_VALUE) {
                        currentServer++;
                        if (currentServer >= servers.size()) {
                            // 没有服务器可用
                            result = -10;
                            return result;
                        }
                        nextServer = (ReaderServerInfo) servers
                                .get(currentServer);
                    }
                    attempt.setServer(nextServer);
                    successiveFailedTimes = 0;
                }

                // A 50 ms pause precedes every attempt, and an interrupt during it is ignored.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                ReaderLog.writeLog(attempt.getServer()
                        + "");
                ReaderLog.writeLog((times + 1)
                        + "");

                // Each attempt is finished at once, and both counters grow even on success,
                // because success returns before they matter.
                result = runReadAttempt(attempt);
                attempt.finish();
                times += 1;
                successiveFailedTimes++;

                // -8 ends the loop only on the first attempt; -10, -11, 0 and any positive code
                // always end it. Other codes fall through to the retry policy.
                if (isFirst && (result == -8)) {
                    return result;
                } else if ((result == -10)
                        || (result == -11)
                        || (result > 0)) {
                    return result;
                } else if (result == 0) {
                    return result;
                }

                // A null policy means no retries. tryAgain receives the number of the next
                // attempt, for example 2 after the first attempt.
                if (retryPolicy != null
                        && retryPolicy.tryAgain(times + 1)) {
                } else {
                    break;
                }
                isFirst = false;
            }
            return result;
        } catch (InterruptedException e) {
            Log.e("OTGReaderDrvier", "", e);
            ReaderLog.writeLog(e.getMessage());
        }
        finally {
            attempt.finish();
        }
        return -10;
    }


    /**
     * Fixed mode bytes are set first, then the card number and the device id. Failures are only
     * printed, so the read continues with whatever was set before the failure.
     */
    private void configureReader(){
        try {
            ApduCommandBuilder.setReaderMode((byte) 0x01);
            ApduCommandBuilder.setCardMode((byte) 0x01);
            ApduCommandBuilder.setKeyIndex((byte) 0x00);
            ApduCommandBuilder.setAlgorithm((byte) 0x03);
            ApduCommandBuilder.setTransactionType((byte) 0x06);

            String cardNo = readCardNo();
            String deviceNo = DeviceUtils.getDeviceId(context);

            ApduCommandBuilder.setCardNo(HexUtil.hexToBytes(cardNo));
            // 设备号补齐为偶数位
            ApduCommandBuilder.setDeviceId(HexUtil.hexToBytes(deviceNo.length()%2!=0?deviceNo+"0":deviceNo));
            ApduCommandBuilder.setTransactionData(HexUtil.hexToBytes("06"+ cardNo + currentTimeString()));

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 超时处理
     */
    public int readWithTimeout(long timeout) throws IOException {
        // result[0] starts at -5 and is returned if the timeout passes before the worker notifies;
        // an interrupt gives -7. The worker keeps running after a timeout, and a timeout of 0
        // waits indefinitely.
        lastMessage = "";
        final Object finished = new Object();
        final int[] result = new int[]{-5, 0};

        synchronized (finished) {
            netDelay = -1;
            // The worker is started while finished is held, and it notifies under the same lock,
            // so the notify cannot arrive before wait begins.
            new ReadWithTimeoutThread(this, result, finished).start();
            try {
                finished.wait(timeout);

            } catch (InterruptedException e) {
                result[0] = -7;
                e.printStackTrace();
            }
        }
        return result[0];
    }

    public void close() {
        // The service receiver is unregistered before the transport is closed.
        readerService.unRegisterReceiver();
        link.close();
    }

    /**
     * 设置解码服务监听器
     */
    public void setDecodeListener(IDecodeIDServerListener listener) {
        this.decodeListener = listener;
    }

    /**
     * 设置服务地址
     */
    public void setServers(List serverList) {
        this.serverList = serverList;
    }


    /**
     * 用来传输APUD，实现读取不同的卡
     */
    public byte[] transmitCard(byte[] data) throws IOException {
        ensureReaderReady();
        // Command 18 carries the caller's APDU unchanged; only status 0 counts as success.
        CommandFrame req = new CommandFrame().setCommand((byte) 18).setParam((byte) 0).setData(data);
        CommandFrame resp = link.transceive(req);
        if (resp != null && resp.getStatus() == 0) {
            return resp.getData();
        }
        throw new IOException("TransmitCard\u5931\u8d25");
    }

    /**
     * 读取卡号
     */
    public String readCardNo() throws IOException {
        ensureReaderReady();
        // Command 40 with check byte 40 requests the card number.
        CommandFrame req = new CommandFrame().setCommand((byte) 40).setParam((byte) 0)
                .setChecksum((byte) 40);
        CommandFrame resp = link.transceive(req);
        if (resp == null) {
            return null;
        }
        byte[] raw = resp.getData();
        byte[] no = new byte[16];
        // The first 10 reply bytes go into positions 6–15 of a zeroed 16-byte buffer, so the
        // 32-character hex result begins with twelve zeros. isFirmwareSupported strips those
        // zeros.
        System.arraycopy(raw, 0, no, 6, 10);
        return HexUtil.toHex(no, 0, 0, no.length);
    }

    /**
     * 应用秘钥
     */
    public void applyKey(byte[] key) {
        // This sets the key through the static Reader method, not the key field that parseIdCard
        // uses.
        Reader.setKey(key);
    }

    /**
     * 使能读写器
     */
    public int enableReader() {
        // A connected link is set to state 3, which ensureReaderReady requires; otherwise the
        // state is set to 0 and -1 is returned.
        if (link.isConnected()) {
            link.setState(3);
        } else {
            link.setState(0);
            return -1;
        }
        return 0;
    }

    /**
     * 读取卡区
     */
    public byte[] readCardBlock() throws IOException {
        ensureReaderReady();
        // Command 17 reads the card area. A reply with a non-zero status is logged in hex before
        // the exception is thrown.
        CommandFrame req = new CommandFrame().setCommand((byte) 17)
                .setParam((byte) 0).setChecksum((byte) 17);
        CommandFrame resp = link.transceive(req);
        if (resp != null && resp.getStatus() == 0) {
            return resp.getData();
        }
        if (resp != null) {
            ReaderLog.writeLog(HexUtil.toHex(resp.toBytes(), 0, 0, resp.toBytes().length) + "");
        }
        throw new IOException("");
    }

    /**
     * 激活卡
     */
    public void activateCard() throws IOException {
        ensureReaderReady();
        CommandFrame req = new CommandFrame().setCommand((byte) 19)
                .setParam((byte) 0).setChecksum((byte) 19);
        // The activation reply is ignored, so only a failed readiness check or a transceive error
        // is reported.
        link.transceive(req);
    }

    /**
     * firmware 版本
     */
    public boolean isFirmwareSupported() {
        String manufacturerName;
        try {
            // If the manufacturer lookup fails on older API levels, the firmware is assumed to be
            // supported.
            manufacturerName = getUsbManufacturer();
        } catch (Throwable ignored) {
            Log.e("OTGReaderDrvier", "unsupport downer than api 21");
            return true;
        }
        // For this manufacturer, the card-number reply is stripped of zeros, hex-decoded to text,
        // and characters 1–3 are parsed as hex. "7E1" gives 2017, which passes. Any failure leaves
        // i at 0, which means unsupported.
        if ("SUNRISE".equals(manufacturerName)) {
            String driverVersion = "";
            int i = 0;
            try {
                driverVersion = readCardNo();
                String versionStr = driverVersion.replace("000000000000", "");
                byte[] vb = HexUtil.hexToBytes(versionStr);
                String v = new String(vb);
                i = Integer.parseInt(v.substring(1, 4), 16);
                Log.d("OTGReaderDrvier", v + "" + "\n" + i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return i<2017?false:true;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getUsbManufacturer() {
        String manufacturerName = "";
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (UsbDevice usbDevice : deviceList.values()) {
                manufacturerName = usbDevice.getManufacturerName();
                break;
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return manufacturerName;
    }

    /**
     * 读取设备序列号并打包成请求
     */
    public byte[] readDeviceSerial() {
        // The serial is 4 bytes taken from offset 4 of the reply. It is stored in readerSerial and
        // wrapped in a command-11 frame for the server exchange.
        byte[] resp = link.send_cmd_to_reader(new byte[]{});
        if (resp != null && resp.length > 2) {
            byte[] serial = new byte[4];
            System.arraycopy(resp, 2 + 2, serial, 0, serial.length);
            readerSerial = new String(serial);
            Log.d("OTGReaderDrvier", readerSerial);
            //packet command and respond to server
            byte[] frame = new CommandFrame().setCommand((byte) 11)
                    .setData(serial).setChecksum((byte) 0).toBytes();
            return frame;
        }
        return null;
    }

    /**
     * 读取电池电量
     */
    public double readBatteryLevel() throws IOException {
        ensureReaderReady();
        CommandFrame req = new CommandFrame().setCommand((byte) -12)
                .setChecksum((byte) -12);
        CommandFrame resp = link.transceive(req);
        if (resp != null && resp.getStatus() == 0) {
            byte[] voltageLevel = resp.getData();
            // The voltage maps linearly with no clamping: 3.4 V gives 0, 4.05 V gives 0.5 and 4.7
            // V gives 1.
            double re = (DeviceUtils.parseVoltage(voltageLevel, 0) - 3.4D) / 1.3000000000000003D;
            return re;
        }
        if (resp != null) {
            Log.d("OTGReaderDrvier", HexUtil.toHex(resp.toBytes(), 0, 0, resp.toBytes().length) + "");
            ReaderLog.writeLog(HexUtil.toHex(resp.toBytes(), 0, 0, resp.toBytes().length) + "");
        } else {
            Log.d("OTGReaderDrvier", "\u7535\u91cf\u8fd4\u56de\u4e3a\u7a7a ");
            ReaderLog.writeLog("\u7535\u91cf\u8fd4\u56de\u4e3a\u7a7a ");
        }
        throw new IOException("");
    }
}
