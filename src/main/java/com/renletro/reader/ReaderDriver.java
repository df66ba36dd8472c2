/*
 * Drives a card reader through a CardSession link and a remote server. It sends command frames for
 * the card serial, text, power and battery, and it runs online reads. An online read starts in
 * readCardWithTimeout, which may first fetch a reader key from the first preferred server over
 * TCP, then calls connectWithRetries. That method starts one BtReaderTransThread per attempt
 * against a chosen server and rotates servers after repeated failures. parseIdInfo decrypts and
 * decodes identity data with the session key and passes it to CardInfoListener. The fields
 * connection, finished and readerAlive are shared between the caller and worker threads, and
 * openConnection or openConnectionByAddress must run before any command that calls
 * ensureReaderReady.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.frame.CommandFrame;
import com.renletro.crypto.CipherUtils;
import com.renletro.util.HexUtil;
import com.renletro.codec.IdCardParser;
import com.renletro.bytes.IntCodec;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderDriver {

    /**
     * Extra servers placed ahead of the manager's servers in connectWithRetries; elements are used
     * as ReaderServerInfo.
     */
    private List serverList;
    IDecodeIDServerListener listener;
    static final UUID serviceUuid = UUID.fromString("");
    public int readyState = 3;
    /**
     * Null until openConnection or openConnectionByAddress runs; runAttempt returns -1 and
     * ensureReaderReady throws while it is null.
     */
    private CardSession connection = null;
    /**
     * runAttempt waits on this monitor after starting a worker thread, so its wait ends only on a
     * notify or an interrupt.
     */
    Object threadLock = new Object();
    /**
     * connectWithRetries waits here while manager is null.
     */
    private Object managerLock = new Object();
    ReaderManagerService manager;
    /**
     * Copied from the last attempt's thread; readCardWithTimeout resets it to -1 before a read and
     * reports it through onNetDelayChange.
     */
    long netDelay = 0;
    private String deviceId = "";
    public String resultText = "";
    /**
     * Code of the most recent attempt; starts at -7 and is rewritten by connectWithRetries.
     */
    private int resultCode = -7;
    /**
     * Set by closeConnection and cleared when a read starts; once true it ends the retry loop and
     * stops closeConnection from sending its closing reader command.
     */
    boolean finished;
    /**
     * Written by checkReaderAlive; closeConnection sends its closing command to the reader only
     * while this is true.
     */
    boolean readerAlive = false;
    Reader cipherReader = new Reader();
    String uid = "";
    /**
     * Decryption key for parseIdInfo, taken as the hex-decoded value of ManagerInfo.key().
     */
    private byte[] sessionKey;
    private String[] values = {"", "", "", "", ""};
    CardInfoListener callback;
    ManagerInfo managerInfo;
    StateListener stateListener;
    private RetryPolicy retryPolicy;

    /**
     * managerInfo must be non-null, because both initManager and the key decoding read it;
     * listeners get states 0 and then 4 before this returns.
     */
    public ReaderDriver(String deviceId, CardInfoListener callback, StateListener stateListener, RetryPolicy retryTimes, ManagerInfo managerInfo) {
        this.deviceId = deviceId;
        this.callback = callback;
        this.stateListener = stateListener;
        this.retryPolicy = retryTimes;
        this.managerInfo = managerInfo;
        initManager();

        sessionKey = HexUtil.hexToBytes(managerInfo.key());
    }

    /**
     * Runs one attempt on its own thread and blocks until notified; the result code and delay are
     * read from that thread afterwards.
     */
    private int runAttempt(ConnectAttempt connectTask) {
        BtReaderTransThread thread = null;
        if (connection == null) {
            return -1;
        }
        thread = new BtReaderTransThread(this, connection, connectTask);
        try {
            synchronized (threadLock) {
                thread.start();
                // Because start happens while threadLock is held, a worker that notifies under the
                // same lock cannot do so before this wait begins, so the notify is not lost.
                threadLock.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The worker is interrupted whether or not it has finished, and the return inside
            // finally hands back its code even after an InterruptedException.
            thread.interrupt();
            netDelay = thread.getNetDelay();
            return thread.getResultCode();
        }
    }

    /**
     * Frames with command 0xF4 are always decrypted; other frames are decrypted only when
     * authorise() is set. Either way the payload must hold at least 259 bytes, because bytes 3 to
     * 258 are copied as the 256-byte raw record.
     */
    void parseIdInfo(CommandFrame cmd) {
        byte[] data = null;
        if (cmd.getCommand() == (byte) 0xF4) {
            CipherUtils decoder = new CipherUtils();
            data = decoder.decrypt(cmd.getData(), sessionKey);
        } else {
            if (managerInfo.authorise()) {
                CipherUtils decoder = new CipherUtils();
                data = decoder.decrypt(cmd.getData(), sessionKey);
            } else {
                data = cmd.getData();
            }
        }
        IdentityCardZ idInfor = new IdentityCardZ();
        byte[] resources = new byte[256];
        System.arraycopy(data, 3, resources, 0, 256);
        // This branch reads the whole payload as UTF-8 JSON instead of a fixed binary layout.
        if (managerInfo.accessAccount().equals("china_mobile")) {
            try {
                String str= new String(data,"UTF-8");
                System.out.println("id info json length: " + str.length());
                JSONObject jb = new JSONObject(str);
                idInfor.originalString = IDInforUtils.bytes2String(data);
                idInfor.originalBytes = resources;
                idInfor.name = jb.getString("name");
                idInfor.address = jb.getString("address");
                idInfor.authority = jb.getString("authority");
                idInfor.birth = jb.getString("birth");
                idInfor.birthPrim = idInfor.formatBirth(jb.getString("birth"));
                idInfor.cardNo = jb.getString("cardNo");
                idInfor.ethnicity = jb.getString("ethnicity");
                idInfor.period = jb.getString("period");
                // Splits on hyphens, so "20200101-20300101" yields start "20200101" and end
                // "20300101".
                String []periodText = idInfor.period.split("-");
                idInfor.periodStart = periodText[0];
                idInfor.periodEnd = periodText[1];
                idInfor.periodPrim = idInfor.formatPeriod(idInfor.periodStart,idInfor.periodEnd);
                idInfor.sex = jb.getString("");
                // period and birth are replaced by the formatted forms computed above, so callers
                // see the formatted text.
                idInfor.period = idInfor.periodPrim;
                idInfor.birth = idInfor.birthPrim;
                if (idInfor.sex.equals("1"))
                    idInfor.sex = "";
                else
                    idInfor.sex = "";
                idInfor.avatar = android.util.Base64.decode(jb.getString("picture"), android.util.Base64.DEFAULT);
                idInfor.dn = jb.getString("");
                idInfor.UUID = jb.getString("UUID");
                idInfor.nfcSignature = jb.getString("nfcSignature");
                idInfor.timeTag = jb.getString("timeTag");

            } catch (JSONException e) {
                // JSON errors surface as IllegalArgumentException with the parse error as cause;
                // the encoding catch is never reached, because UTF-8 is a charset every Java
                // runtime must support.
                throw new IllegalArgumentException("id info json unreadable", e);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        else {

            // The binary branch decodes the 256-byte record into a map keyed by ID_ names; the
            // period is then joined as from-to with a hyphen.
            Map map = IdCardParser.parse(resources, null);
            idInfor.originalString = IDInforUtils.bytes2String(data);
            idInfor.originalBytes = resources;
            idInfor.name = (String) map.get("ID_NAME");
            idInfor.address = (String) map.get("ID_ADDRESS");
            idInfor.authority = (String) map.get("ID_ASSIGN_ORG");
            idInfor.birth = (String) map.get("ID_BIRTHDAY");
            idInfor.birthPrim = idInfor.formatBirth((String) map.get("ID_BIRTHDAY"));
            idInfor.cardNo = (String) map.get("ID_NUMBER");
            idInfor.ethnicity = (String) map.get("ID_NATION_NAME");
            idInfor.period = (String) map.get("ID_VALID_FROM") + "-" + (String) map.get("ID_VALID_TO");
            ReaderLog.writeLog(idInfor.period);
            idInfor.periodPrim = idInfor.formatPeriod((String) map.get("ID_VALID_FROM"), (String) map.get("ID_VALID_TO"));
            idInfor.sex = (String) map.get("ID_GENDER_NAME");

            idInfor.periodStart = (String) map.get("ID_VALID_FROM");
            idInfor.periodEnd = (String) map.get("ID_VALID_TO");

            // photo length is stored little-endian right before the photo bytes
            int len = 0;
            // The photo length is read from bytes 260 and 261 and the photo starts at 262. For
            // example, bytes 0x00 0x04 give 0 + (4 << 8) = 1024.
            int startIndex = 260;
            if (data.length < startIndex + 2) {
                throw new IllegalArgumentException("photo length missing, data length: " + data.length);
            }
            len = (data[startIndex] & 0xFF) + ((data[startIndex + 1] & 0xFF) << 8);
            Log.d("BTReaderDriver", "len: " + len);
            // Rejects a length running past the buffer; otherwise arraycopy would throw.
            if (len > data.length - (startIndex + 2)) {
                throw new IllegalArgumentException("photo length " + len + " exceeds data length " + data.length);
            }
            byte[] idImageBytes = new byte[len];
            System.arraycopy(data, startIndex + 2, idImageBytes, 0, idImageBytes.length);
            idInfor.avatar = idImageBytes;
            // The 16-byte dn starts 3 bytes after the photo ends. With len 1024 it spans bytes
            // 1289 to 1304, so the payload needs at least 1305 bytes, or dn is left unset.
            if (data.length >= 265 + len + 16) {
                byte[] dn = new byte[16];
                System.arraycopy(data, 265 + len, dn, 0, dn.length);
                idInfor.dn = HexUtil.toHex(dn, 0, 0, 16);
                System.out.println(idInfor.dn);
            }
        }

        // Listeners receive the raw record, then the photo, then the full object; avatar must be
        // non-null here because its length is logged.
        if (callback != null) {
            callback.idInfoText(idInfor.originalBytes);
            callback.idImage(idInfor.avatar);
            ReaderLog.writeLog("idImageLen:" + idInfor.avatar.length);
            callback.idInfo(idInfor);

        }

    }

    /**
     * Opens a new socket for each call, sends proxyCommand and reads back exactly one response
     * frame. It returns that frame's content, or null after any socket or stream failure, because
     * every exception is printed rather than thrown.
     */
    final byte[] exchangeWithServer(byte[] proxyCommand, String address, int prt) {
        Socket socket = null;
        DataInputStream input = null;
        DataOutputStream out = null;
        byte[] result = null;
        try {
            socket = new Socket();
            socket.setTrafficClass(0x12);
            socket.setReceiveBufferSize(64);
            socket.setSendBufferSize(64);
            // Disables Nagle buffering so the small request goes out at once.
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(7000);
            // Binding to null picks an ephemeral local address and port before connecting with a
            // 4-second limit; reads then time out after 7 seconds.
            socket.bind(null);
            socket.connect(new InetSocketAddress(address, prt), 4000);
            Log.e("", address + ":" + prt);
            out = new DataOutputStream(socket.getOutputStream());
            out.write(proxyCommand, 0, proxyCommand.length);
            out.flush();
            input = new DataInputStream(socket.getInputStream());
            if (input != null) {
                try {
                    // response: head(2), length(2), command, param, content, checksum
                    byte[] headRes = new byte[2];
                    input.readFully(headRes);
                    byte[] lenRes = new byte[2];
                    input.readFully(lenRes);
                    // The length counts the command and param bytes plus the content, so len 18
                    // yields 16 content bytes.
                    int len = IntCodec.toInt(false, 0, 2, lenRes);
                    // A length below 2 would make the content array size negative.
                    if (len < 2 || len > 0xFFFF) {
                        throw new IOException("invalid response length: " + len);
                    }
                    byte cmdType = input.readByte();
                    byte cmdData = input.readByte();
                    byte[] content = new byte[len - 2];
                    input.readFully(content);
                    byte xor = input.readByte();
                    CommandFrame frame = new CommandFrame().setCommand(cmdType).setParam(cmdData).setHead(headRes).setChecksum(xor).setData(content);
                    Log.d("BTReaderDriver", "return key length:" + frame.toBytes().length);
                    result = frame.getData();
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    throw new IOException("无法获取输入流");
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Streams are closed before the socket on every path.
            try {
                if (out != null) out.close();
                if (input != null) input.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    /**
     * Formats the current time with this pattern in the device locale; sendInitCommands
     * hex-decodes the result after the card serial.
     */
    public static String currentTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.getDefault());
        return dateFormat.format(new Date());
    }

    private void initManager() {
        // Takes the shared ReaderManagerService instance and installs this driver's ManagerInfo on
        // it.
        manager = ReaderManagerService.getManager().setManagerInfo(managerInfo);
        if (stateListener != null) {
            stateListener.stateChanged(0);
            stateListener.stateChanged(4);
        }
    }

    /**
     * Checks that the reader is ready, then tries servers until a stop code or the RetryPolicy
     * ends the loop. It returns -1 when the reader is not ready, -10 when no manager or usable
     * server exists, -5 on interruption, and otherwise the last attempt's code.
     */
    final int connectWithRetries() {
        GuidUtils.getInstance().newRandom();
        ReaderLog.writeLog(GuidUtils.getInstance().getCurrentId() + "");
        try {
            ensureReaderReady();
            if (managerInfo.accessAccount().equals("unicom_china")) {
                this.sendInitCommands();
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("BTReaderDriver", "", e);
            ReaderLog.writeLog(e.getMessage());
            return -1;
        }
        ConnectAttempt connectTask = new ConnectAttempt(stateListener);
        try {
            // Waits only while manager is null; if a notify still leaves it null, the method gives
            // up with -10.
            synchronized (managerLock) {
                if (manager == null)
                    managerLock.wait();
            }
            List<ReaderServerInfo> servers = null;
            if (manager == null) {
                return -10;
            }
            // Order matters, because index 0 is tried first. With serverList [A] and manager
            // servers [B, C], the list is [A, B, C]; preferServers is used only when the manager
            // lists none, and nothing is added when host is empty.
            if (serverList == null)
                servers = new ArrayList<>();
            else
                servers = new ArrayList<>(serverList);
            if (manager.getManagerInfo().host() != null && !manager.getManagerInfo().host().equals("")) {
                if (manager.servers() != null && manager.servers().size() != 0) {
                    servers.addAll(new ArrayList<>(manager.servers()));
                } else {
                    servers.addAll(new ArrayList<>(manager.getManagerInfo().preferServers()));
                }
            }
            if (servers == null || servers.size() == 0) {
                return -10;
            }
            finished = false;

            boolean isFirstTry = true;
            int serverInc = 0;
            int serverTriedTimes = 0;
            int tryCount = 0;
            while (true) {
                if (tryCount == 0) {
                    connectTask.setServer(servers.get(0));//正常流程使用默认第一个服务器
                } else if (serverTriedTimes >= 2) {//尝试更换服务器
                    ReaderServerInfo info = servers.get(++serverInc % servers.size());
                    // Servers with priority Integer.MAX_VALUE are skipped by moving forward
                    // without wrapping; running past the end gives -10.
                    while (info.priority() == Integer.MAX_VALUE) {
                        serverInc++;
                        if (serverInc >= servers.size()) {
                            resultCode = -10;
                            return resultCode;
                        }
                        info = servers.get(serverInc);
                    }
                    ReaderLog.writeLog(connectTask.getServer() + "] 已经连续 " + 2 + " 次失败，切换到下一个服务器");
                    Log.d("BTReaderDriver", connectTask.getServer() + "] 已经连续 " + 2 + " 次失败，切换到下一个服务器");
                    connectTask.setServer(info);
                    serverTriedTimes = 0;
                }
                try {
                    // A 50 ms pause before each attempt; an interrupt during it is ignored.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                ReaderLog.writeLog(connectTask.getServer() + "");
                ReaderLog.writeLog(tryCount + 1 + "");
                resultCode = runAttempt(connectTask);
                ++tryCount;
                ++serverTriedTimes;
                Log.d("BTReaderDriver", "tryCountPServ:" + serverTriedTimes);
                // A -8 on the very first attempt returns at once without any retry.
                if (isFirstTry && resultCode == -8) {
                    return resultCode;
                }
                // -10, -11, zero and any positive code end the loop.
                if (resultCode == -10 || resultCode == -11
                        || resultCode > 0) {
                    break;
                }
                if (resultCode == 0) {
                    break;
                }
                isFirstTry = false;
                // tryAgain receives the number the next attempt would have, so 2 after the first
                // failure; a finished flag set by closeConnection from another thread also stops
                // retries.
                if (retryPolicy == null || !retryPolicy.tryAgain(tryCount + 1) || finished) {
                    break;
                }

            }
            return resultCode;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("BTReaderDriver", "", e);
            ReaderLog.writeLog(e.getMessage());
            return -5;
        } finally {
            // Runs on every exit, including the early returns above, so the link is always closed
            // and the attempt released.
            this.closeConnection();
            connectTask.release();
        }
    }

    private void ensureReaderReady() throws IOException {
        // Only state 3 counts as ready; any other state, or no session, raises IOException after
        // logging which case applied.
        if (connection == null || connection.getState() != 3) {
            if (connection != null) {
                ReaderLog.writeLog("reader state: " + connection.getState());
            } else {
                ReaderLog.writeLog("reader null");
            }
            throw new IOException("");
        }
    }

    private void sendInitCommands() {
        try {
            // Sets ApduCommandBuilder's static settings before reading the card serial. Any
            // failure is swallowed, so a failing serial read leaves the later settings unapplied.
            ApduCommandBuilder.setOnlineMode((byte) 1);
            ApduCommandBuilder.setPowerOffMode((byte) 1);
            ApduCommandBuilder.setAlertMode((byte) 0);
            ApduCommandBuilder.setRingMode((byte) 1);
            ApduCommandBuilder.setCardType((byte) 6);

            String carSerial = readCardSerial();
            ApduCommandBuilder.setCardSerial(HexUtil.hexToBytes(carSerial));
            String tpId = deviceId;
            // Pads to an even length for hex decoding, so "12345" becomes "123450".
            if (tpId.length() % 2 != 0)
                tpId += "0";
            ApduCommandBuilder.setTerminalId(HexUtil.hexToBytes(tpId));
            // Auth data is "06", then the 32-digit serial, then the timestamp, hex-decoded
            // together.
            carSerial = "06" + carSerial;
            String dateNow = currentTimestamp();
            ApduCommandBuilder.setAuthData(HexUtil.hexToBytes(carSerial + dateNow));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public int openConnection() {
        // Any existing session is closed, with errors ignored, and a new CardSession is always
        // created, so state from an earlier link never carries over.
        if (connection == null) {
            connection = new CardSession(stateListener);
        } else {// 链接已存在，尝试关闭并重新链接
            try {
                connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            connection = new CardSession(stateListener);
        }
        return connection.connect();
    }

    public int readCardWithTimeout(long timeout) throws IOException {
        resultText = "";
        finished = false;
        // The shared manager is marked busy for the whole call, including a timeout.
        ReaderManagerService.getManager().setIsBusy(true);
        Object timeoutRead = new Object();
        final Object lock = timeoutRead;
        // res[0] holds the worker's result; it stays -7 if the worker has not finished when the
        // wait times out.
        final int[] res = new int[2];
        res[0] = -7;
        res[1] = 0;
        // The worker is started while lock is held and notifies under the same lock, so its notify
        // cannot come before lock.wait begins. A timeout of 0 means waiting until notified.
        synchronized (lock) {
            netDelay = -1;
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (managerInfo.accessAccount() != null) {
                            // For this account, an auth request built from the reader's reply goes
                            // to the first preferred server, and the response becomes the reader
                            // key before the read.
                            if (managerInfo.accessAccount().equals("china_telecom")) {
                                byte[] data = requestAuthCommand();
                                if (data != null && data.length > 0) {
                                    ReaderServerInfo server = (ReaderServerInfo) managerInfo.preferServers().get(0);
                                    byte[] resp = exchangeWithServer(data, server.host(), server.port());
                                    setReaderKey(resp);

                                }
                            }
                        }
                        res[0] = connectWithRetries();

                        callback.onNetDelayChange(netDelay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        synchronized (lock) {
                            closeConnection();
                            lock.notify();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            try {
                lock.wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Closing here sets finished, so after a timeout the worker's retry loop stops at
                // its next check.
                closeConnection();
            }
        }
        ReaderManagerService.getManager().setIsBusy(false);
        return res[0];
    }

    public int openConnectionByAddress(String address) {
        // Same replacement rule as openConnection, but it connects to the given address.
        if (connection == null) {
            connection = new CardSession(stateListener);
        } else {// 链接已存在，尝试关闭并重新链接
            try {
                connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            connection = new CardSession(stateListener);
        }
        return connection.connectTo(address);

    }

    public void setListener(IDecodeIDServerListener listener) {
        this.listener = listener;
    }

    public void setServerList(List serverList) {
        this.serverList = serverList;
    }

    public byte[] transmitCard(byte[] exchangeData) throws IOException {
        ensureReaderReady();
        // Wraps the caller's bytes in a 0x12 frame; a missing reply or a non-zero status raises
        // IOException.
        CommandFrame frame = connection.exchange(new CommandFrame().setCommand((byte) 0x12).setParam((byte) 0x00).setData(exchangeData));
        if (frame == null || frame.getStatus() != 0) {
            throw new IOException("TransmitCard失败");
        } else {
            return frame.getData();
        }
    }

    /**
     * Safe to call more than once: only the first call after a read sends the closing command, and
     * only when checkReaderAlive last found the reader alive. finished becomes true even with no
     * session, and exceptions are swallowed.
     */
    public void closeConnection() {
        try {
            if (connection != null) {
                if (!finished) {
                    if (readerAlive)
                        connection.send_cmd_to_reader(new byte[]{});
                    Log.d("BTReaderDriver", "");
                }
                connection.close();
            }
            finished = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setReaderKey(byte[] response) {
        cipherReader.setKey(response);
    }

    public String readCardSerial() throws IOException {
        ensureReaderReady();
        String number = null;
        // The first 10 reply bytes go into positions 6 to 15 of a zeroed 16-byte buffer, so the
        // result is 32 hex digits starting with 12 zeros; the method returns null when there is no
        // reply.
        CommandFrame frame = connection.exchange(new CommandFrame().setCommand((byte) 0x28).setParam((byte) 0x00).setChecksum((byte) 0x28));
        if (frame != null) {
            byte[] origin = frame.getData();
            byte[] gotVal = new byte[16];
            System.arraycopy(origin, 0, gotVal, 6, 10);
            number = HexUtil.toHex(gotVal, 0, 0, 16);
        }
        return number;
    }

    public String readCardCode() throws IOException {
        ensureReaderReady();
        String result = null;
        CommandFrame frame = connection.exchange(new CommandFrame().setCommand((byte) 0x28).setParam((byte) 0x00).setChecksum((byte) 0x28));
        if (frame != null) {
            byte[] origin = frame.getData();
            // Reads the reply as text. Character 0 is kept, characters 1 to 3 are read as hex,
            // character 4 is kept, character 5 is read as hex, and the rest is read as hex padded
            // to 5 digits. For example, "A00FB3001F" gives A, 15, B, 3, 00031, which makes
            // "A15B300031". Any parse error returns "".
            String str = new String(origin);
            StringBuffer sb = new StringBuffer("");
            try {
                String strtemp = "";
                sb.append(str.charAt(0)).append(String.valueOf(Integer.parseInt(str.substring(1, 4), 16)))
                        .append(String.valueOf(str.charAt(4)))
                        .append(String.valueOf(Integer.parseInt(String.valueOf(str.charAt(5)), 16)));
                strtemp = String.valueOf(Integer.parseInt(str.substring(6, str.length()), 16));
                while (strtemp.length() < 5)
                    strtemp = "0" + strtemp;
                sb.append(strtemp);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            result = "" + sb.toString();
        }
        return result;
    }

    public String readCardText() throws IOException {
        ensureReaderReady();
        String result = null;
        // Command 0x26 returns null with no reply and "" with empty data; otherwise the bytes are
        // decoded with the platform default charset.
        CommandFrame frame = connection.exchange(new CommandFrame().setCommand((byte) 0x26).setParam((byte) 0x00).setChecksum((byte) 0x26));
        if (frame != null) {
            byte[] origin = frame.getData();
            result = "";
            if (origin != null) {
                result = new String(origin);
            }
        }
        return result;
    }

    public byte[] powerOnCard() throws IOException {
        ensureReaderReady();
        // Any status other than 0 is logged as hex, or as empty when there is no reply, and raised
        // as IOException.
        CommandFrame frame = connection.exchange(new CommandFrame().setCommand((byte) 0x11).setParam((byte) 0x00).setChecksum((byte) 0x11));
        if (frame == null || frame.getStatus() != 0) {
            if (frame != null) {
                Log.d("BTReaderDriver", HexUtil.toHex(frame.toBytes(), 0, 0, frame.toBytes().length));
                ReaderLog.writeLog(HexUtil.toHex(frame.toBytes(), 0, 0, frame.toBytes().length));
            } else {
                Log.d("BTReaderDriver", "上电返回为空 ");
                ReaderLog.writeLog("上电返回为空 ");
            }
            throw new IOException("");
        }
        return frame.getData();
    }

    public void powerOffCard() throws IOException {
        ensureReaderReady();
        // The reply is neither checked nor returned.
        connection.exchange(new CommandFrame().setCommand((byte) 0x13).setParam((byte) 0x00).setChecksum((byte) 0x13));
    }

    /**
     * 获取电量
     *
     * @return 电量v
     * @throws IOException
     */
    public double readBatteryLevel() throws IOException {
        ensureReaderReady();
        CommandFrame frame = connection.exchange(new CommandFrame().setCommand((byte) 0xF4).setChecksum((byte) 0xF4));
        if (frame == null || frame.getStatus() != 0) {
            if (frame != null) {
                Log.d("BTReaderDriver", HexUtil.toHex(frame.toBytes(), 0, 0, frame.toBytes().length));
                ReaderLog.writeLog(HexUtil.toHex(frame.toBytes(), 0, 0, frame.toBytes().length));
            } else {
                Log.d("BTReaderDriver", "电量返回为空 ");
                ReaderLog.writeLog("电量返回为空 ");
            }
            throw new IOException("");
        }
        // Maps the parsed voltage linearly with (v - 3.4) / 1.3, so 3.4 gives 0, 4.05 gives 0.5
        // and 4.7 gives about 1.0. Values outside that range are not clamped.
        return (DeviceUtils.parseVoltage(frame.getData(), 0) - 3.4) / 1.3000000000000003;
    }

    public boolean checkReaderAlive() {
        boolean isAlive = true;
        // Needs an existing session, since it skips ensureReaderReady. A reply longer than 2 bytes
        // counts as alive, and the result is also stored in readerAlive for closeConnection.
        byte[] res = connection.send_cmd_to_reader(new byte[]{});
        if (res == null || res.length <= 2) {
            ReaderLog.writeLog("");
            isAlive = false;
            readerAlive = false;
        } else {
            ReaderLog.writeLog("");
            readerAlive = true;
        }
        return isAlive;
    }

    public byte[] requestAuthCommand() {
        byte[] data = connection.send_cmd_to_reader(new byte[]{});
        // Bytes 4 to 7 of the reply become uid, so the reply must hold at least 8 bytes. The
        // request is a 0x0B frame carrying those bytes, and null is returned when the reply is too
        // short or missing.
        if (data != null && data.length > 2) {
            byte[] uidBytes = new byte[4];
            System.arraycopy(data, 4, uidBytes, 0, uidBytes.length);
            uid = new String(uidBytes);
            Log.d("BTReaderDriver", uid);
            byte[] request = new CommandFrame().setCommand((byte) 0x0B).setData(uidBytes).setChecksum((byte) 0x0).toBytes();
            return request;
        }
        return null;
    }

}
