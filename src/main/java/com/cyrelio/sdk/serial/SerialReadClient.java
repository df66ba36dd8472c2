/*
 * Drives a card reader over a serial port through one shared, eagerly created instance built on
 * KaerReadClient. openSerialPort opens the device (running su chmod first if it cannot be read or
 * written), starts a SerialReadThread and sets the state to 2, which checkConAvailable then
 * requires of every command. Each command presets a result field, sends a frame through
 * doInBackground and waits in launchLatch. The caller then reads the field that handleDataWithCA
 * or handleDataWithDM filled from the reply. Firmware update runs from checkUpdate to
 * SerialReadHandler, then parseServerUri, then sendUpdatePacket with frames from buildUpdateFrame.
 */
package com.cyrelio.sdk.serial;

import android.content.Context;
import android.os.Handler;
import android.serialport.SerialPort;
import android.text.TextUtils;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.DeviceInfo;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.serial.update.UpdateArmHelper;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialReadClient extends KaerReadClient {
    private static SerialReadClient instance = new SerialReadClient();

    private SerialReadThread readThread;
    private SerialPort serialPort;
    InputStream inputStream;
    OutputStream outputStream;
    DataTransfer dataTransfer;
    int packetLength;
    byte[] frameBuffer;

    private Handler updateHandler = new SerialReadHandler(this);
    Handler callbackHandler;

    private String portName;
    private int baudRate;
    // 0-未打开 2-已打开
    private int serialState = 0;
    /**
     * The reply handlers write these four fields and the command methods read them after
     * launchLatch returns; each command presets its field (2, or null for pData), so that value
     * remains when no matching reply arrives.
     */
    private int writeResult;
    private byte[] pData;
    private int updateResult;
    private int fingerResult;

    private final int MAX_COUNT_RETRY = 3;
    private final byte[] fingerCmdHeader = new byte[] {0x0A, 0x03};

    private boolean withoutNetMode;

    public int getSerialState() {
        return serialState;
    }

    private SerialReadClient() {
    }

    public static SerialReadClient getInstance () {
        return instance;
    }

    /**
     * 打开串口
     * @return 0-成功 1-串口不存在 5-没有串口读写权限
     */
    public int openSerialPort() {
        return openSerialPort("/dev/ttyS3", 115200);
    }

    /**
     * Reopens only when the port name, the baud rate or the open state differs; repeating a call
     * with the same arguments on an open port returns 0 at once. A null portName throws
     * NullPointerException at the equals call.
     */
    public int openSerialPort(String portName, int baudRate) {
        int retCode = 0;
        if (!portName.equals(this.portName)
                    || this.baudRate != baudRate
                    || serialState != 2) {
            this.portName = portName;
            this.baudRate = baudRate;

            File file = new File(portName);

            //check su and chmod
            if (!file.canRead() || !file.canWrite()) {
                try {
                    Process process = Runtime.getRuntime().exec("/system/bin/su");
                    String cmd = "chmod 666 " + file.getAbsolutePath() + "\n" + "exit\n";
                    process.getOutputStream().write(cmd.getBytes());
                    if (process.waitFor() != 0
                            || !file.canRead()
                            || !file.canWrite()) {
                        retCode = 5;
                        //permission denied
                    }
                } catch (Exception ex) {
                    LogUtils.e("su.waitFor " + ex.getMessage());
                    retCode = 5;
                    //permission denied
                }
            }
            try {
                LogUtils.i("device:" + file.getAbsolutePath() + ", baudrate:" + baudRate);
                serialPort = new SerialPort(file.getAbsolutePath(), baudRate);
                if (serialPort == null) {
                    //no exist
                    retCode = 1;
                } else {
                    this.inputStream = serialPort.getInputStream();
                    this.outputStream = serialPort.getOutputStream();

                    readThread = new SerialReadThread(this);
                    readThread.start();

                    serialState = 2;

                    if (mDeviceInfo == null) {
                        getDeviceInfo();        //获取设备信息
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only a still-clean code is changed to 1, so an earlier 5 for missing permission
                // is not hidden by the open failure.
                if (retCode == 0) {
                    retCode = 1;
                }
            }
        }
        return retCode;
    }

    /**
     * Always returns true; the stream fields are left as they are, so checkConAvailable relies on
     * serialState being 0 to refuse later commands.
     */
    public boolean closeSerialPort() {
        if (readThread != null) {
            readThread.interrupt();
        }
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        readFlag = false;
        serialState = 0;

        LogUtils.i("closeSerialPort");
        return true;
    }

    @Override
    protected int getReaderType() {
        return 33;
    }

    /**
     * Returns 240 for a type other than 0 or 1, but only after the wake-up frames have gone out;
     * otherwise it returns the reply status, or 2 if none came.
     */
    public int fingerModuleOper(int type) {
        int retCode = checkConAvailable();
        if (retCode == 0) {
            //唤醒模块
            for (int i = 0; i < 5; ++i) {
                readThread.send(cmd_wakeup);
            }

            // The frame is the two header bytes 0x0A 0x03 plus a switch byte, e.g. 0x0A 0x03 0x01
            // to switch on; handleDataWithCA matches replies to this command by the same header.
            byte[] cmdFinger = new byte[3];
            System.arraycopy(fingerCmdHeader, 0, cmdFinger, 0, fingerCmdHeader.length);

            if (type == 1) {       //打开指纹模块
                cmdFinger[2] = 0x01;
            } else if (type == 0) {    //关闭指纹模块
                cmdFinger[2] = 0x00;
            }  else {
                retCode = 240;
                return retCode;
            }

            fingerResult = 2;
            doInBackground(getCommandA(cmdFinger));
            launchLatch();

            //打开指纹识别模块
            if (type == 1 && fingerResult == 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            retCode = fingerResult;
        }
        return retCode;
    }

    /**
     * 连接服务器
     * @param address 服务器地址
     * @param port 服务器端口
     * @param readerId 账号
     * @param key 密码
     * @param enableSSL 是否启用ssl
     * @return 接口调用状态码
     */
    public int connectServer(Context context, String address, int port, String readerId, String key, boolean enableSSL) {
        account = readerId;
        password = key;

        String prefix = enableSSL ? "wss://" : "ws://";
        address = prefix + address + ":" + port;

        return connectServer(context, address, readerId, key);
    }

    @Override
    protected String getSoftVersion() {
        return "android_5.8.6_201912101447";
    }

    public int connectServer(Context context, String address, String readerId, String key) {
        if (TextUtils.isEmpty(address)) {
            return 8;
        } else {
            return super.init(instance, context, address, readerId, key);
        }
    }

    /**
     * Returns 225 if the port is not open, else the client status; on success it wakes the reader,
     * fills missing device info, starts a read and waits.
     */
    private int sendPong() {
        int retCode;
        if (serialState != 2) {
            retCode = 225;
        } else {
            LogUtils.i("连接设备成功");

            retCode = checkReadClientStatus();
            if (retCode == 0) {
                for (int i = 0; i < 5; ++i) {
                    readThread.send(cmd_wakeup);
                }

                //设备信息缺失时先读取
                if (mDeviceInfo == null || TextUtils.isEmpty(mDeviceInfo.deviceType)) {
                    getDeviceInfo();        //获取设备信息
                }

                readBegin();
                // Preset status 2 stays as the result unless a card reply replaces it in
                // handleDataWithCA.
                retIDCard = new IDCardItem(2);
                launchLatch();
            }
        }
        return retCode;
    }

    public int I2C_ReadCrypt(byte[] data, int address) {
        int retCode = checkConAvailable();
        if (retCode == 0) {
            retCode = 2;
            pData = null;
            // The buffer holds 3 bytes, so cmd_i2c_readcrypt must be at most 2 bytes or put throws
            // BufferOverflowException; the address keeps only its low 8 bits.
            ByteBuffer buffer = ByteBuffer.allocate(3);
            buffer.put(cmd_i2c_readcrypt);
            buffer.put((byte) address);
            doInBackground(getCommandA_pre(buffer.array(), (byte) 64));
            launchLatch(5);
            // data must be at least pData.length long; with no reply pData stays null and 2 is
            // returned.
            if (pData != null) {
                System.arraycopy(pData, 0, data, 0, pData.length);
                return 0;
            }
        }
        return retCode;
    }

    public int I2C_WriteCrypt(byte[] data, int len) {
        int retCode = checkConAvailable();
        if (retCode == 0) {
            writeResult = 2;
            ByteBuffer buffer = ByteBuffer.allocate(cmd_i2c_writecrypt.length + len);
            buffer.put(cmd_i2c_writecrypt);
            // If len exceeds data.length, Arrays.copyOf pads the tail with zero bytes; a negative
            // len throws.
            buffer.put(Arrays.copyOf(data, len));
            doInBackground(getCommandA_pre(buffer.array(), (byte) 64));
            launchLatch(5);
        } else {
            writeResult = retCode;
        }
        return writeResult;
    }

    @Override
    protected int checkConAvailable()
    {
        if (serialState != 2) {
            return 225;
        } else if (inputStream == null) {
            return 9;
        } else {
            return 0;
        }
    }

    public IDCardItem readCertWithNet() {
        retIDCard = null;

        int readException = sendPong();
        if (readException != 0) { //连接异常
            retIDCard = new IDCardItem(readException);
        }
        notifyResult(retIDCard);

        return retIDCard;
    }

    @Override
    protected String getReaderVersion() {
        String version = "";
        if (mDeviceInfo != null) {
            version = mDeviceInfo.data;
        }

        return version;
    }

    @Override
    protected String getReaderName() {
        String readerName = "";
        if (mDeviceInfo != null) {
            readerName = mDeviceInfo.data;
        }

        return readerName;
    }

    @Override
    protected String getReaderMac() {
        String readerMac = "";
        if (mDeviceInfo != null) {
            readerMac = new String(mDeviceInfo.id);
        }

        return readerMac;
    }

    @Override
    protected void doInBackground(byte[] datas) {
        if (readThread != null) {
            readThread.send(datas);
        } else {
            handleDataWithCB(null, null);
        }
    }

    protected void handleDataWithDM(byte[] data, int len) {
        LogUtils.i(len + " handleDataWithDM " + ByteUtils.formatData(data, 64));

        try {
            // -112 is byte 0x90 read as signed. Success keeps bytes 3 up to len-2, so a reply of
            // len 8 gives 4 bytes; any other status byte becomes writeResult as a signed value.
            if (data[2] == -112) {
                writeResult = 0;
                if (len > 4) {
                    pData = Arrays.copyOfRange(data, 3, len - 1);
                }
            } else {
                writeResult = data[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleDataWithCA(byte[] data, int len) {
        // Replies the base class does not take are sorted by their first two bytes into an update,
        // finger or card result; the method always reports them as handled.
        if (!super.handleDataWithCA(data, len)) {
            //call back
            if (Arrays.equals(cmd_update, Arrays.copyOf(data, 2))) {
                updateResult = data[2];
                if (data[2] == -112) {
                    updateResult = 0;
                }
            } else if (Arrays.equals(fingerCmdHeader, Arrays.copyOf(data, 2))) {
                fingerResult = data[2];
                // For example, a status byte of 0x90 sets fingerResult to 0, while 0x05 leaves it
                // at 5.
                if (data[2] == -112) {
                    fingerResult = 0;
                }
            } else {
                if (len >= 3) {
                    // Replies over 1000 bytes are parsed as card data; shorter ones carry a status
                    // byte read unsigned, so 0x90 gives 144 here, not 0.
                    if (len > 1000) {
                        retIDCard = new IDCardItem(data);
                    } else {
                        int status = data[2] & 0xFF;
                        retIDCard = new IDCardItem(status);
                    }
                }
            }
        }

        return true;
    }

    public IDCardItem readCardWithSync() {
        return readCertWithNet();
    }

    /**
     * Runs search, select and read in order; each step goes on when the previous one returns 0 or
     * 2, and a card item built from the last code is returned when no reply produced one.
     */
    public IDCardItem readCertWithoutNet() {
        withoutNetMode = true;

        retIDCard = null;
        setInstance(this);

        int result = checkConAvailable();
        if (result != 0) {
            retIDCard = new IDCardItem(result);
        } else {
            readFlag = true;

            result = searchIDCardWithoutNet();

            LogUtils.i("searchIDCardWithoutNet " + result);
            if (result != 0 && result != 2) {
                LogUtils.w("searchIDCardWithoutNet " + result + ", 描述:" + CardCode.errorCodeDescription(result));
            } else {
                result = selectIDCardWithoutNet();
                LogUtils.i("selectIDCardWithoutNet " + result);
                if (result != 0 && result != 2) {
                    LogUtils.w("selectIDCardWithoutNet " + result + ", 描述:" + CardCode.errorCodeDescription(result));
                } else {
                    result = readIDCardWihoutNet();
                }
            }
        }

        if (retIDCard == null) {
            retIDCard = new IDCardItem(result);
        }

        // The flags are reset on every path, so a failed read does not leave the client in offline
        // mode.
        readFlag = false;
        withoutNetMode = false;

        return retIDCard;
    }

    @Override
    public int searchIDCardWithoutNet() {
        return super.searchIDCardWithoutNet();
    }

    /**
     * 检查固件是否可升级，结果通过 handler 交付给调用者
     * @param context
     */
    public void checkUpdate(Context context, Handler handler, String softModelName) {
        callbackHandler = handler;

        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo.retCode != 0) {
            callbackHandler.obtainMessage(4100, "本地版本获取超时").sendToTarget();
        } else {
            String ver = deviceInfo.softVersion;
            if (!TextUtils.isEmpty(ver)) {
                // Everything after the first 'V' is kept, so "V1.23" gives "1.23" and a version of
                // 123.0; without a 'V', indexOf returns -1 and the whole string is used.
                ver = ver.substring(ver.indexOf("V") + 1);
            }
            LogUtils.i("checkUpdate DeviceInfo " + deviceInfo.toString() + " , softVer = " + ver);

            new UpdateArmHelper(context, Float.parseFloat(ver)*100, updateHandler).checkUpdate(true, softModelName);
        }
    }

    //上传固件数据包
    final int sendUpdatePacket(int cmd, int index, byte[] content) {
        int result = 2;
        byte[] cmdUpdate = buildUpdateFrame(cmd, index, content);

        // Up to three sends, each with the result reset to 2; the first 0 ends the loop, otherwise
        // 2 is returned.
        for (int i = 0; i < MAX_COUNT_RETRY; ++i) {
            updateResult = 2;
            doInBackground(cmdUpdate);
            launchLatch(5);
            if (updateResult == 0) {
                result = updateResult;
                break;
            }
        }

        return result;
    }

    //读取升级文件，按 1024 字节分块
    final List parseServerUri(String uriPath) {
        LogUtils.i("readUpdateFile path = " + uriPath);

        List<byte[]> list = new ArrayList<>();

        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(uriPath));
            int numBytes = 1024;
            byte[] buf = new byte[numBytes];
            int len = 0;

            while ((len = bufferedInputStream.read(buf, 0, buf.length)) > 0) {
                if (len != numBytes) {
                    buf = Arrays.copyOfRange(buf, 0, len);
                }
                list.add(buf);
                buf = new byte[numBytes];
            }

            bufferedInputStream.close();

            return list;
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return list;
    }

    private byte[] buildUpdateFrame(int cmd, int subNo, byte[] content) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(A, 0, A.length);

        // The length field is the content length plus 6, e.g. 1030 for a 1024-byte chunk.
        byte[] lenBytes = getBytes(content.length + 2 + 1 + 1 + 1 + 1);
        outputStream.write(lenBytes, 0, lenBytes.length);

        outputStream.write(cmd_update, 0, cmd_update.length);
        outputStream.write((byte) cmd);
        outputStream.write((byte) subNo);
        outputStream.write(content, 0, content.length);

        byte[] frameChk = outputStream.toByteArray();

        // 自第 5 字节起异或校验，第 8 字节之后的字节累加求和
        int sum = 0, check = 0;
        // XOR covers bytes from index 5 on, while the sum covers only bytes from index 9 on, as
        // signed values.
        for (int i = 5; i < frameChk.length; ++i) {
            if (i > 8) {
                sum += frameChk[i];
            }
            check ^= frameChk[i];
        }
        LogUtils.i("check =" + check);

        byte[] frameData = new byte[frameChk.length + 2];
        System.arraycopy(frameChk, 0, frameData, 0, frameChk.length);
        // Java % keeps the sign, so a negative sum still fits after the byte cast. The last byte
        // XORs the sum byte into the check: sum bytes 1 and 2 give 0x03, and the final byte is
        // 0x03 XOR the running check.
        frameData[frameData.length - 2] = (byte) (sum % 256);
        check = frameData[frameData.length - 2] ^ check;
        frameData[frameData.length - 1] = (byte) check;

        LogUtils.i("sum =" + sum % 256 + " ,check =" + check);

        return frameData;
    }

}
