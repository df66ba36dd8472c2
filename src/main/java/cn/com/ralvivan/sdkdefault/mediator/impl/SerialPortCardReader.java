/*
 * Drives a SIM reader over a serial port, on a background HandlerThread that starts as soon as it
 * is constructed. OpenPort powers the device on through DeviceController, enables its serial line,
 * waits one second, then opens the port and its two streams; ClosePort undoes this and powers the
 * device off. readIccid and writeSimCard frame each command with
 * DeviceProtocol.buildRequestPacket, write it to the output stream, read one response with
 * DeviceProtocol.readSerialResponse and compare its hex status. Both close the port on every
 * return, so OpenPort must be called again before the next operation.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import android_serialport_api.SerialPort;

import cn.com.ralvivan.device.DeviceController;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils2;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortCardReader extends HandlerThread {

    /**
     * Static, so each new instance's onLooperPrepared replaces the Handler made by the one before.
     */
    private static Handler looperHandler;//新建一个looperHandler 用于接收外部的消息
    private Handler callbackHandler;
    public final String tag = "SerialPortCardReader";
    protected SerialPort serialPort = null;
    private OutputStream mOutputStream = null;
    private InputStream mInputStream = null;
    private Context context;

    public SerialPortCardReader(Handler handler, Context context) {
        super("SerialPortCardReader Handler", Process.THREAD_PRIORITY_BACKGROUND);
        this.callbackHandler = handler;
        this.context = context;
        // Starting here means the thread and its looper run from construction on; onLooperPrepared
        // then builds looperHandler on that thread.
        start();
    }



    /**
     * Sends the framed select-file command and reads one response, returning 0 if a card answers.
     * On a write IOException or a no-card response, it sends writeCommandE, closes the port and
     * returns -1. With a null output stream nothing is written, but a response is still read.
     */
    private int writeResetCommand() {
        int resetCarda = -1;
        byte[] bcommands = DeviceProtocol.buildRequestPacket(DeviceProtocol.selectFileCommand);
        try {
            if (mOutputStream != null) {
                Logger.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils2.toHex(bcommands));
                mOutputStream.write(bcommands);
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                mOutputStream.write(DeviceProtocol.writeCommandE);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            ClosePort();
            return resetCarda;
        }
        byte[] brevdcard = DeviceProtocol.readSerialResponse(serialPort);
        if (DeviceProtocol.isNoCardResponse(brevdcard)) {
            if (mOutputStream != null) {
                try {
                    mOutputStream.write(DeviceProtocol.writeCommandE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ClosePort();
        } else {
            resetCarda = 0;
        }

        return resetCarda;
    }


    /*
     * 关闭串口并关闭设备
     *
     * @return （bool）总是返回true
     * */
    public boolean ClosePort() {
        // Only an open port is closed and has its streams nulled; with none open, this block is
        // skipped.
        if (serialPort != null) {
            Log.d(tag, "ClosePort");
            serialPort.close();
            Log.d(tag, "ClosePort ok");
            serialPort = null;
            mOutputStream = null;
            mInputStream = null;
        }

        // Power-off and serial disable run on every call, even when no port was open, and the
        // result is true in all cases.
        DeviceController.getInstance().powerOff();

        DeviceController.getInstance().disableSerialPort();
        return true;
    }

    /*
     * 打开设备及串口/dev/ttyHSL1
     *
     * @return （bool）成功返回true，失败返回false
     * */
    public boolean OpenPort(String serialPort) {
        // The parameter shadows the field; this.serialPort below is the field.
        Log.d(tag, "OpenPort*****");
        DeviceController.getInstance().powerOn();
        DeviceController.getInstance().enableSerialPort();
        try {
            // One-second pause after power-on and serial enable, before the port is opened.
            SystemClock.sleep(1000);
            if (this.serialPort == null) {
                // Opens the fixed path at 115200 baud and ignores the name passed in. An exception
                // here is logged, the port and device are closed, and the method returns false.
                this.serialPort = new SerialPort(new File("/dev/ttyHSL1"), 115200, 0);
                Log.d(tag, this.serialPort + "");
            }
            // Streams are fetched only when null. Calling OpenPort on an open port therefore keeps
            // the existing port and streams, though it still powers on, enables and sleeps again.
            if (mOutputStream == null) {
                mOutputStream = this.serialPort.getOutputStream();
                Log.d(tag, mOutputStream + "");
            }
            if (mInputStream == null) {
                mInputStream = this.serialPort.getInputStream();
                Log.d(tag, mInputStream + "");
            }

        } catch (SecurityException e) {
            e.printStackTrace();
            ClosePort();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            ClosePort();
            return false;
        }
        return true;
    }

    /*
     * 串口读取SIM卡信息
     *
     * @param byte[]  接收SIM卡ICCID信息的缓存区
     * @return （int） 0成功，1或-1失败
     * */
    public int readIccid(byte[] ier) {
        // Runs three command groups in order: the photo group, which yields the ICCID; the name
        // group, which is checked; and the address group, which is checked after a reset. Returns
        // 0 if all pass, 1 if the name check fails and -1 if the ICCID is invalid, the address
        // check fails or a write fails. The port is always closed before returning.
        byte[] brevdcard = null;
        byte[] bcommands = null;
        // Stays -1 throughout and serves only as the failure return value.
        int readieccard = -1;
        // brevdcard is overwritten on each pass, so only the last command's response reaches
        // decodeCcid below.
        for (int i = 0; i < DeviceProtocol.readPhotoCommands.length; i++) {
            byte[] strcommands = DeviceProtocol.readPhotoCommands[i];
            bcommands = DeviceProtocol.buildRequestPacket(strcommands);
            try {
                if (mOutputStream != null) {
                    Logger.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils2.toHex(bcommands));
                    mOutputStream.write(bcommands);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // If the write fails but writeCommandE goes through, the loop does not stop: it
                // still reads a response for this command and moves on.
                try {
                    mOutputStream.write(DeviceProtocol.writeCommandE);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    ClosePort();
                    return readieccard;
                }
            }
            brevdcard = DeviceProtocol.readSerialResponse(serialPort);

            // A no-card response triggers writeCommandE but no return; the loop and the ICCID
            // check that follows go on with that response.
            if (DeviceProtocol.isNoCardResponse(brevdcard)) {
                if (mOutputStream != null) {
                    try {
                        mOutputStream.write(DeviceProtocol.writeCommandE);
                    } catch (IOException e) {
                        e.printStackTrace();
                        ClosePort();
                        return readieccard;
                    }
                }
            }
        }


        String strcard = DeviceProtocol.decodeCcid(brevdcard);
        // If the decoded ICCID is empty or contains "00000000", writeCommandE is sent, the port
        // is closed and the method returns without copying it.
        if (strcard.indexOf("00000000") >= 0 || strcard.length() == 0) {
            if (mOutputStream != null) {
                try {
                    mOutputStream.write(DeviceProtocol.writeCommandE);
                } catch (IOException e) {
                    e.printStackTrace();
                    ClosePort();
                    return readieccard;
                }
            }
            ClosePort();
            return readieccard;
        }
        byte[] iccidBuffer = new byte[strcard.getBytes().length];
        // ier must hold at least as many bytes as the ICCID string, or arraycopy throws
        // IndexOutOfBoundsException; bytes past that length are left as they were.
        byte[] temp = strcard.getBytes();
        // ICCID的ASCII码写入调用者的缓存区
        System.arraycopy(temp, 0, ier, 0, temp.length);
        Logger.d("SENTER.DEVICE_LOG", "iccid ascii:" + ByteUtils2.toHex(temp));

        // Same write-then-read pattern as above, except that a write failure here closes the port
        // and returns -1 at once. Only the last response is checked.
        for (int i = 0; i < DeviceProtocol.readNameCommands.length; i++) {
            byte[] strcommands = DeviceProtocol.readNameCommands[i];
            bcommands = DeviceProtocol.buildRequestPacket(strcommands);
            if (mOutputStream != null) {
                Logger.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils2.toHex(bcommands));
                try {
                    mOutputStream.write(bcommands);
                } catch (IOException e) {
                    e.printStackTrace();
                    ClosePort();
                    return readieccard;
                }
            }
            brevdcard = DeviceProtocol.readSerialResponse(serialPort);
            if (DeviceProtocol.isNoCardResponse(brevdcard)) {
                if (mOutputStream != null) {
                    try {
                        mOutputStream.write(DeviceProtocol.writeCommandE);
                    } catch (IOException e) {
                        e.printStackTrace();
                        ClosePort();
                        return readieccard;
                    }
                }
            }
        }
        // The response minus its first two bytes becomes lowercase hex, two characters per byte.
        strcard = "";
        //将返回数据(去掉前2个字节)转换成16进制形式的String
        for (int dd = 2; dd < brevdcard.length; dd++) {
            strcard += String.format("%02x", brevdcard[dd]);
        }
        // Exactly 22 characters means 11 bytes after the prefix: nine checked against FF and a
        // two-byte status. For example, two prefix bytes followed by FF nine times, then 90 and
        // 00, give "ffffffffffffffffff9000", which passes all three checks; equalsIgnoreCase is
        // what lets the lowercase hex match.
        if (strcard.length() != 22) {
            writeResetCommand();
            ClosePort();
            return 1;
        }
        String strPhoneNumberLength = strcard.substring(0, 18);
        String strtCardState = strcard.substring(18, 22);
        if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(strPhoneNumberLength)) {
            writeResetCommand();
            ClosePort();
            return 1;
        }
        if (!"9000".equalsIgnoreCase(strtCardState)) {
            writeResetCommand();
            ClosePort();
            return 1;
        }
        // Address group: the same loop again, keeping only its last response.
        for (int i = 0; i < DeviceProtocol.readAddressCommands.length; i++) {
            byte[] strcommands = DeviceProtocol.readAddressCommands[i];
            bcommands = DeviceProtocol.buildRequestPacket(strcommands);
            if (mOutputStream != null) {
                Logger.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils2.toHex(bcommands));
                try {
                    mOutputStream.write(bcommands);
                } catch (IOException e) {
                    e.printStackTrace();
                    ClosePort();
                    return readieccard;
                }
            }
            brevdcard = DeviceProtocol.readSerialResponse(serialPort);
            if (DeviceProtocol.isNoCardResponse(brevdcard)) {
                if (mOutputStream != null) {
                    try {
                        mOutputStream.write(DeviceProtocol.writeCommandE);
                    } catch (IOException e) {
                        e.printStackTrace();
                        ClosePort();
                        return readieccard;
                    }
                }
            }
        }
        // The reset is sent before this group's result is judged, and its return value is ignored;
        // on a no-card reply it may itself close the port.
        writeResetCommand();
        strcard = "";
        //将返回数据(去掉前2个字节)转换成16进制形式的String
        for (int dd = 2; dd < brevdcard.length; dd++) {
            strcard += String.format("%02x", brevdcard[dd]);
        }
        // Same 22-character, FF and 9000 checks as the name group, but failures here return -1 and
        // send no reset.
        if (strcard.length() != 22) {
            ClosePort();
            return -1;
        }
        strPhoneNumberLength = strcard.substring(0, 18);
        strtCardState = strcard.substring(18, 22);
        if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(strPhoneNumberLength)) {
            ClosePort();
            return -1;
        }
        if (!"9000".equalsIgnoreCase(strtCardState)) {
            ClosePort();
            return -1;
        }
        ClosePort();
        return 0;
    }

    /*
     * SIM卡预写
     *
     * @param ICCID，预写ICCID号码
     * @param phone，预写的电话号码
     * @return （bool）成功或错误
     * */
    public boolean writeSimCard(String ICCID, String phone) {
        // A script of entries separated by '!', each in the form "command hex,S,,expected status".
        // The last entry is left open so the encoded phone number can be appended to it below.
        String strJson = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF";

        boolean booleanwritecard = false;
        // Fixed prefix placed before the phone number once any "+86" has been removed.
        String strPhoneSrc = "801986";
        String strPreCPhoneNumber = phone.replace("+86", "");
        String strCPhoneNumber = strPhoneSrc + strPreCPhoneNumber;
        // Both branches append "F", so one F is added whatever the length.
        if (strCPhoneNumber.length() % 2 != 0) {
            strCPhoneNumber += "F";
        } else {
            strCPhoneNumber += "F";
        }
        //每两位交换前后顺序
        String s = "";
        // Swaps the two characters of each pair. For phone "13800138000", "801986" plus the number
        // plus "F" is "80198613800138000F", which is 18 characters in 9 pairs and becomes
        // "0891683108108300F0".
        int converttime = strCPhoneNumber.length() / 2;
        for (int cyclenumber = 0; cyclenumber < converttime; cyclenumber++) {
            String t1 = strCPhoneNumber.substring(1, 2);
            String t2 = strCPhoneNumber.substring(0, 1);
            s = s + t1 + t2;
            strCPhoneNumber = strCPhoneNumber.substring(2);
        }
        // The script starts with '!', so splitting leaves an empty first element, which is why the
        // loop starts at 1. The last entry gets s and twelve F's appended and expects 9000.
        String[] splitedJson = (strJson + s + "FFFFFFFFFFFF,S,,9000").split("!");
        byte[] bcard;
        byte[] bcommands;
        byte[] brevdcard;
        for (int i = 1; i < splitedJson.length; i++) {
            String scommendpharse = splitedJson[i];
            String swantget = "";
            String scommends = "";

            //,,后面的字串是要得到的返回数值,对写卡脚本来说只有一个返回值
            int n = scommendpharse.indexOf(",,");
            // The text after ",," is the single expected status; an entry without ",," closes the
            // port and fails the whole write.
            if (-1 == n) {
                Log.d("", "\u5199\u5361\u811a\u672c\u683c\u5f0f\u89e3\u6790\u8fd4\u56de\u5b57\u7b26\u9519\u8bef\uff01");
                ClosePort();
                return booleanwritecard;
            }
            swantget = scommendpharse.substring(n + 2);
            scommendpharse = scommendpharse.substring(0, n);
            swantget = swantget.trim();

            //第一个逗号前面的部分是脚本的指令
            //把scommends做成size = (scommends.length() / 2)的数组
            n = scommendpharse.indexOf(",");
            if (-1 == n) {
                Log.d("", "\u5199\u5361\u811a\u672c\u683c\u5f0f\u89e3\u6790\u811a\u672c\u547d\u4ee4\u9519\u8bef\uff01");
                ClosePort();
                return booleanwritecard;
            }
            scommends = scommendpharse.substring(0, n);
            // Each two hex characters become one byte, so an entry like A0A40000023F00 gives 7
            // bytes; parseInt with radix 16 accepts either case.
            byte[] strcommends = new byte[scommends.length() / 2];
            for (int j = 0, k = 0; j < scommends.length(); j = j + 2, k++) {
                String str = scommends.substring(j, j + 2);
                strcommends[k] = (byte) Integer.parseInt(str, 16);
            }
            Logger.d("SENTER.DEVICE_LOG", "bsendzhiling:" + ByteUtils2.toHex(strcommends));

            bcommands = DeviceProtocol.buildRequestPacket(strcommends);
            if (mOutputStream != null) {
                Logger.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils2.toHex(bcommands));
                try {
                    mOutputStream.write(bcommands);
                } catch (IOException e) {
                    e.printStackTrace();
                    ClosePort();
                    return booleanwritecard;
                }
            }
            brevdcard = DeviceProtocol.readSerialResponse(serialPort);
            // A no-card response sends writeCommandE, but that same response is still checked
            // next.
            if (DeviceProtocol.isNoCardResponse(brevdcard)) {
                if (mOutputStream != null) {
                    try {
                        mOutputStream.write(DeviceProtocol.writeCommandE);
                    } catch (IOException e) {
                        e.printStackTrace();
                        ClosePort();
                        return booleanwritecard;
                    }
                }
            }

            // The status check uses the response minus its first two bytes, as lowercase hex.
            scommends = "";
            //除去前面2个字节后进行比较即可
            //将返回数据转换成16进制形式的String
            for (int dd = 2; dd < brevdcard.length; dd++) {
                scommends += String.format("%02x", brevdcard[dd]);
            }
            //两个逗号后面为期望的返回值,9FXX或者9000
            if ("9FXX".equals(swantget)) {//用通配符9FXX，查看第1个字节是否为9F
                // "9FXX" works as a wildcard: only the first byte, uppercased, must be 9F.
                String swatget = scommends.substring(0, 2);
                swatget = swatget.toUpperCase();
                if (!"9F".equals(swatget)) {//如果开头不是"9F" ，则返回false
                    ClosePort();
                    return booleanwritecard;
                }
            } else {
                // Hex made with %02x contains no spaces, so the split and rejoin leave the string
                // unchanged and equals needs an exact match. For example, "9000" requires the
                // bytes 90 00 and nothing after them.
                String[] arrscommends = scommends.split(" ");
                scommends = "";
                for (int index = 0; index < arrscommends.length; index++) {
                    scommends = scommends + arrscommends[index];
                    scommends = scommends.trim();
                }
                if (!scommends.equals(swantget)) {
                    ClosePort();
                    return booleanwritecard;
                }
            }
        }
        // ICCID step: "809" plus the ICCID is swapped pair by pair. For example, "809" + "1234567"
        // = "8091234567" becomes "0819325476". An odd total length makes substring throw
        // StringIndexOutOfBoundsException on the last pair.
        s = "809" + ICCID;
        strPhoneSrc = s;
        String strICCID = s = "";
        converttime = strPhoneSrc.length();
        for (int cyclenumber = 0; cyclenumber < converttime; cyclenumber = cyclenumber + 2) {
            String t = strPhoneSrc.substring(cyclenumber, cyclenumber + 2);
            String t1 = t.substring(0, 1);
            String t2 = t.substring(1, 2);
            s = s + t2;
            s = s + t1;
        }
        strICCID = s;
        // The swapped value appears twice after a fixed header, and the whole hex string is then
        // turned into bytes the same way as the script commands.
        String commands = "A0F4000012" + strICCID + strICCID;
        Logger.d("SENTER.DEVICE_LOG", "IMSI String:" + commands);
        byte[] bcommands1 = new byte[commands.length() / 2];
        for (int j = 0, k = 0; j < commands.length(); j = j + 2, k++) {
            String str = commands.substring(j, j + 2);
            bcommands1[k] = (byte) Integer.parseInt(str, 16);
        }

        Logger.d("SENTER.DEVICE_LOG", "IMSI bsendzhiling:" + ByteUtils2.toHex(bcommands1));
        bcard = DeviceProtocol.buildRequestPacket(bcommands1);
        if (mOutputStream != null) {
            Logger.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils2.toHex(bcard));
            try {
                mOutputStream.write(bcard);
            } catch (IOException e) {
                e.printStackTrace();
                ClosePort();
                return booleanwritecard;
            }
        }
        brevdcard = DeviceProtocol.readSerialResponse(serialPort);
        if (DeviceProtocol.isNoCardResponse(brevdcard)) {
            if (mOutputStream != null) {
                try {
                    mOutputStream.write(DeviceProtocol.writeCommandE);
                } catch (IOException e) {
                    e.printStackTrace();
                    ClosePort();
                    return booleanwritecard;
                }
            }
        }

        String s1 = "";
        //将返回数据转换成16进制形式的String
        for (int dd = 2; dd < brevdcard.length; dd++) {
            s1 += String.format("%02x", brevdcard[dd]);
        }
        // Succeeds only if the bytes after the two-byte prefix are exactly 90 00; the port is
        // closed on both outcomes.
        if (!s1.equals("9000")) {
            ClosePort();
            return false;
        } else {
            ClosePort();
            return true;
        }
    }


    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Built on this thread's looper; every message falls into default and is ignored.
        looperHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    default:
                        break;
                }
            }
        };
    }
}
