/*
 * Keeps one RFCOMM connection to a chosen remote device. setDevice picks the device and pairs it
 * if it is unbonded. connectDevice or connectPhone then opens the socket and starts a reader
 * thread, and send writes commands. Incoming bytes enter a 4096-byte ring buffer through the
 * static writeToBuffer and leave through recv or recvRfid, with bufferLock guarding the shared
 * indexes. procBlueRfid pairs a send with a wait for a framed reply. setDevice must run before any
 * connect or address query, because remoteDevice is null until then.
 */
package com.pelvobex.SYDReader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BluetoothClient {

    /**
     * 蓝牙操作日志开关
     */
    public static final boolean LOG_ON_OFF = false;

    /**
     * 二代证内容同步包
     */
    private static final byte[] syncPattern = new byte[]{'U', 'U', 'U', 'U', 'U',
            'U', 'U', 'U'};

    /**
     * Ring buffer slot for the next incoming byte. It wraps to 0 after 4095, and bufferLock guards
     * it together with readIndex and bufferedCount.
     */
    int writeIndex;
    //蓝牙适配器
    public BluetoothAdapter mBlueAdapter = BluetoothAdapter.getDefaultAdapter();
    // 上下文对象
    private Context context = null;
    // 蓝牙搜索监听
    BluetoothListener listener = null;

    public final String DEVICE_REQUEST_PAIRING = "android.bluetooth.device.action.PAIRING_REQUEST";

    // 连接状态
    boolean connected = false;
    // 检查设备是否存在
    private boolean deviceExists = false;
    // 远程蓝牙设备
    private BluetoothDevice remoteDevice = null;
    // 蓝牙插口
    private BluetoothSocket socket = null;
    // 接收错误通知的Handler
    Handler handler = null;

    // 输出流
    private OutputStream outputStream = null;
    // 输入流
    InputStream inputStream = null;
    // 异常信息
    private String errorMsg = "";

    /**
     * closeDevice and onConnectionLost set this flag true, and only resetClosing clears it.
     */
    boolean closing = false;
    /**
     * Capacity of the receive ring buffer. bufferedCount never exceeds it, because writeToBuffer
     * drops bytes once it is reached.
     */
    final static int recvBufferSize = 4096;
    byte[] recvBuffer = new byte[recvBufferSize];
    int bufferedCount;

    // 端口接收缓冲区
    byte[] rxFrame = new byte[11];
    // 接收缓存的读取位置
    private int readIndex;

    int rxCount = 0;
    /**
     * Only the write lock is ever taken, even for reads, because readFromBuffer also moves
     * readIndex and bufferedCount.
     */
    ReentrantReadWriteLock bufferLock = new ReentrantReadWriteLock();
    boolean running = false;

    // 通信所用变量
    private int recLen = 0;

    /**
     * Data callback given to the constructor or setmListener. This class only stores and returns
     * it.
     */
    ReceiveCallback dataListener;

    /**
     * 构造函数
     */
    public BluetoothClient() {
    }

    /**
     * 构造函数，设置数据回调
     */
    public BluetoothClient(ReceiveCallback listener) {
        this.dataListener = listener;
    }


    /**
     * 蓝牙发现回调
     */
    private final BroadcastReceiver discoveryReceiver =
            new BluetoothStateReceiver(this);

    /**
     * 启动蓝牙数据接收线程
     */
    private void startReceiveThread() {
        Log.v("BluetoothClient", "启动蓝牙数据接收线程...");
        // A new reader thread starts on each successful connect. It is handed this client rather
        // than the streams themselves.
        new BluetoothReadThread(this).start();
    }

    /**
     * 将来自蓝牙的一个字节存入内部缓存, 缓存满时丢弃
     */
    static void writeToBuffer(BluetoothClient client, byte data) {
        // A full buffer drops the incoming byte instead of overwriting: with 4096 bytes buffered,
        // the 4097th is logged and lost and the oldest data stays readable. writeIndex wraps
        // modulo 4096, so a write at index 4095 moves it to 0. The lock is released on both
        // branches.
        client.bufferLock.writeLock().lock();
        if (client.bufferedCount >= recvBufferSize) {
            Log.e("BluetoothClient", "蓝牙接收缓冲溢出!");
            client.bufferLock.writeLock().unlock();
        } else {
            client.recvBuffer[client.writeIndex++] = data;
            client.writeIndex %= recvBufferSize;
            client.bufferedCount++;
            client.bufferLock.writeLock().unlock();
        }
    }

    /**
     * 从内部缓存中获取来自蓝牙的数据
     */
    private boolean readFromBuffer(byte[] buffer) {
        // Copies one byte into buffer[0] and returns true, or returns false at once when nothing
        // is buffered. It never blocks, so callers such as recvRfid must poll.
        boolean result = false;
        bufferLock.writeLock().lock();
        if (bufferedCount == 0) {
            bufferLock.writeLock().unlock();
        } else {
            buffer[0] = recvBuffer[readIndex++];
            readIndex %= recvBufferSize;
            bufferedCount--;
            bufferLock.writeLock().unlock();

            result = true;
        }

        return result;
    }

    static void resetClosing(BluetoothClient client) {
        client.closing = false;
    }

    /**
     * 蓝牙连接断开时通知Handler并关闭连接
     */
    static void onConnectionLost(BluetoothClient client) {
        // The link is marked down before notifying. The message carries what = -6 and the sixth
        // entries of the ConsantHelper error number and description arrays. The socket is closed
        // here only when a handler has been set.
        client.closing = true;
        client.connected = false;
        if (client.handler != null) {
            Message message = client.handler.obtainMessage();
            message.what = -6;
            message.arg1 = ConsantHelper.ERROR_NUM[5];
            message.obj = ConsantHelper.ERROR_DESC[5];
            client.handler.sendMessage(message);
            client.closeDevice();
        }
    }

    /**
     * 取消蓝牙发现回调
     */
    public void cancelDiscovery() {
        // context is set only by startDiscovery, so before that call this only stops an active
        // scan. unregisterReceiver removes every filter registered for discoveryReceiver in a
        // single call.
        if (context != null) {
            context.unregisterReceiver(discoveryReceiver);
        }
        if (mBlueAdapter.isDiscovering()) {
            mBlueAdapter.cancelDiscovery();
        }
    }

    /**
     * 断开蓝牙设备
     */
    public void closeDevice() {
        // Does nothing when no socket exists. Each stream and the socket close in their own try
        // block, so a failure on one still lets the others close. Each field is nulled afterwards
        // so a later call does not close it again.
        if (socket != null) {

            closing = true;

            try {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // connected drops only inside this branch, so with a null socket the flag is left as
            // it was.
            connected = false;
        }
    }

    /**
     * 连接指定的蓝牙设备
     *
     * @return 连接结果
     */
    public boolean connectDevice() {
        // Needs setDevice to have run first. Otherwise remoteDevice is null, and the resulting
        // exception is caught and reported as a connect failure that returns false.
        boolean result = true;
        try {
            // 取消搜索蓝牙设备，减少蓝牙连接的时间
            if (mBlueAdapter.isDiscovering()) {

                Log.i("BluetoothClient", "取消搜索蓝牙!");
                mBlueAdapter.cancelDiscovery();
            }


            Log.v("BluetoothClient", "开始连接蓝牙...");
            // 连接蓝牙设备
            socket = this.remoteDevice.createRfcommSocketToServiceRecord(UUID
                    .fromString("00001101-0000-1000-8000-00805F9B34FB"));
            socket.connect();
            // connected is set before the streams are fetched. If fetching them throws,
            // closeDevice in the catch clears it again.
            connected = true;
            Log.i("BluetoothClient", "蓝牙连接成功!");

            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            // Empties the ring buffer before the reader starts, so bytes left from a previous
            // connection are not read as replies to new commands.
            rxbuf_clear();
            // 启动数据接收线程
            startReceiveThread();
        } catch (Exception ex) {
            ex.printStackTrace();
            closeDevice();
            errorMsg = "蓝牙连接失败, 错误信息: " + ex.toString();
            Log.e("BluetoothClient", errorMsg);
            result = false;
        }
        return result;
    }

    /**
     * 连接指定的蓝牙设备
     *
     * @return 连接结果
     */
    public boolean connectPhone() {
        // Follows the same steps as connectDevice, but the ring buffer is not cleared and failures
        // are split. A connect error whose message contains the timeout text returns false without
        // closeDevice, so the socket field stays set. Other connect errors, and stream or thread
        // errors after connecting, close the device. errorMsg holds the raw exception message with
        // no prefix.
        boolean result = true;
        try {
            // 取消搜索蓝牙设备，减少蓝牙连接的时间
            if (mBlueAdapter.isDiscovering()) {
                Log.i("BluetoothClient", "取消搜索蓝牙!");
                mBlueAdapter.cancelDiscovery();
            }

            Log.v("BluetoothClient", "开始连接蓝牙...");
            // 连接蓝牙设备

            socket = this.remoteDevice.createRfcommSocketToServiceRecord(UUID
                    .fromString("00001101-0000-1000-8000-00805F9B34FB"));
            socket.connect();
            connected = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            errorMsg = ex.getMessage();
            // TextUtils.isEmpty guards against a null message, since getMessage may return null.
            if (!TextUtils.isEmpty(errorMsg) && (errorMsg.contains("socket might closed or timeout"))) {
                return  false;
            }
            closeDevice();
            return false;
        }
        try {
            Log.i("BluetoothClient", "蓝牙连接成功!");

            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            // 启动数据接收线程
            startReceiveThread();
        } catch (Exception ex) {
            ex.printStackTrace();
            closeDevice();
            result = false;
        }
        return result;
    }

    public boolean equalsMac(String blueMac) {
        // Compares the stored address to blueMac exactly, so a difference in letter case counts as
        // a mismatch.
        return this.remoteDevice.getAddress().equals(blueMac);
    }

    /**
     * 获取蓝牙可用状态
     *
     * @return true-蓝牙可用; false-蓝牙不可用
     */
    public boolean getBluetoothEnabled() {
        return mBlueAdapter.isEnabled();
    }

    /**
     * 获取设备的MAC地址
     *
     * @return 蓝牙设备的MAC地址
     */
    public String getDeviceMac() {
        return this.remoteDevice.getAddress();
    }

    /**
     * 获取设备名称
     *
     * @return 蓝牙设备名称
     */
    public String getDeviceName() {
        return (this.remoteDevice).getName();
    }

    /**
     * 获取蓝牙错误信息
     *
     * @return 当前最新的蓝牙错误信息
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    public BluetoothSocket getmBlueSocket() {
        return socket;
    }

    public ReceiveCallback getmListener() {
        return dataListener;
    }

    public int getmRec_len() {
        return recLen;
    }

    /**
     * 获取蓝牙连接状态
     *
     * @return true-已连接; false-连接断开
     */
    public boolean isConnected() {
        return this.connected;
    }

    /**
     * 查询设备是否存在
     *
     * @return true-设备存在; false-设备不存在
     */
    public boolean isDeviceExist() {
        return deviceExists;
    }

    /**
     * 处理蓝牙RFID命令
     *
     * @param txFrame    发送的命令数据
     * @param rxFrame    接收的应答数据
     * @param timeoutset 设置的超时时间(ms)
     * @return 接收的应答数据的实际长度
     */
    public int procBlueRfid(byte[] txFrame, byte[] rxFrame, int timeoutset) {
        // Returns -1 when sending fails or anything throws, 0 when no full frame arrives before
        // the timeout, and otherwise the frame length from recvRfid.
        int count = -1;
        try {
            // 发送的数据
            if (send(txFrame)) {
                count = recvRfid(rxFrame, timeoutset);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * 重连蓝牙
     *
     * @return 重连的结果
     */
    public boolean reconnect() {
        try {
            Log.v("BluetoothClient", "蓝牙正在重连...");
            // Closes any old socket and waits 500 ms before connecting again. connectDevice also
            // clears the ring buffer and starts another reader thread.
            closeDevice();
            SystemClock.sleep(500);
            if (connectDevice()) {
                Log.i("BluetoothClient", "蓝牙重连成功!");
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errorMsg = "蓝牙重连失败!";
            Log.e("BluetoothClient", errorMsg);
        }
        return false;
    }

    /**
     * 接收数据(蓝牙返回的数据)
     *
     * @param buffer 存储接收的数据
     * @return true-接收成功; false-接收失败
     */
    public boolean recv(byte[] buffer) {
        return readFromBuffer(buffer);
    }

    /**
     * 接收蓝牙RFID数据
     *
     * @param inRxbuf    接收的应答数据
     * @param nTimeOutMs 设置的超时时间(ms)
     * @return 接收的应答数据的实际长度, 超时返回0
     */
    public int recvRfid(byte[] inRxbuf, int nTimeOutMs) {
        // State 0 skips bytes until the start byte 0x04. State 1 stores every byte and checks the
        // frame at each 0x06: bytes 1 and 2 hold a little-endian length, and the whole frame must
        // be length + 4 bytes. Example: 04 03 00 A1 A2 A3 06 gives nFrameLen 3 and nTempPos 7, so
        // 7 is returned. On a mismatch, or on a 0x06 within the first three bytes, the byte is
        // kept as data and collection continues.
        int nState = 0;
        int nTempPos = 0, nFrameLen = 0;
        byte[] btData = new byte[1];

        long now = SystemClock.uptimeMillis();
        long endTime = now + nTimeOutMs;
        // The deadline is fixed once, so nTimeOutMs bounds the whole frame rather than the gap
        // between bytes. An empty buffer is polled every 1 ms.
        while (endTime >= SystemClock.uptimeMillis()) {


            if (readFromBuffer(btData)) {

                if (nState == 0) {
                    if (btData[0] == 0x04) {
                        Log.w("BluetoothClient", "接收到包头");
                        inRxbuf[nTempPos++] = btData[0];
                        nState = 1;
                    }
                } else {
                    inRxbuf[nTempPos++] = btData[0];
                    if (btData[0] == 0x06) {
                        Log.w("BluetoothClient", "接收到包尾");
                        if (nTempPos > 3) {
                            nFrameLen = (int) (inRxbuf[1] & 0xFF) + (int) ((inRxbuf[2] & 0xFF) << 8);
                            if (nTempPos != nFrameLen + 4) {
                                Log.w("BluetoothClient", "长度不正确" + "nTempPos " + nTempPos
                                        + "nFrameLen = " + nFrameLen);
                                nState = 1;
                            } else {
                                return nTempPos;
                            }
                        }
                    }
                }
            } else {
                SystemClock.sleep(1);
            }

        }


        String str = "接收蓝牙RFID数据超时...";
        Log.i("", str);
        // 0 signals a timeout. Any partial frame already copied stays in inRxbuf.
        return 0;
    }

    /**
     * 清空蓝牙接收缓存
     */
    public void rxbuf_clear() {
        // Resetting the indexes under the write lock discards buffered bytes without touching the
        // array contents.
        bufferLock.writeLock().lock();

        writeIndex = 0;
        readIndex = 0;
        bufferedCount = 0;

        bufferLock.writeLock().unlock();
    }

    /**
     * 蓝牙发送数据
     *
     * @param buffer 要发送的数据
     * @return true-发送成功; false-发送失败
     */
    public boolean send(byte[] buffer) {
        return send(buffer, 0, buffer.length);
    }

    /**
     * 蓝牙发送数据
     *
     * @param buffer 要发送的数据
     * @param pos    起始位
     * @param len    发送的长度
     * @return true-发送成功; false-发送失败
     */
    public boolean send(byte[] buffer, int pos, int len) {
        boolean result = false;
        try {
            // When not connected, one reconnect is tried first. If it fails, nothing is written,
            // false is returned and errorMsg keeps what connectDevice recorded.
            if ((connected) || (reconnect())) {
                Log.i("蓝牙发送", "蓝牙发送");

                HexUtil.logHex(buffer, len, "蓝牙发送", 'v');
                outputStream.write(buffer, pos, len);
                outputStream.flush();
                Log.i("BluetoothClient", "蓝牙数据发送成功!");
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any write error drops the connection, so the next send tries to reconnect.
            closeDevice();
            errorMsg = "蓝牙发送失败, 错误信息: " + ex.toString();
        }
        return result;
    }

    /**
     * 设置蓝牙可用状态
     *
     * @param isEnable 设置值
     *                 true-蓝牙可用
     *                 false-蓝牙不可用
     */
    public void setBluetoothEnabled(boolean isEnable) {
        // enable and disable only request the change, so getBluetoothEnabled may not reflect it at
        // once.
        if (isEnable) {
            mBlueAdapter.enable();
        } else {
            mBlueAdapter.disable();
        }
    }

    /**
     * 设置蓝牙设备, 未配对时先进行配对
     *
     * @param context   上下文对象
     * @param macString 蓝牙设备的MAC地址
     * @return 0-成功; -2-配对失败
     */
    public int setDevice(Context context, String macString) {
        // getRemoteDevice throws on a malformed address, and this method does not catch it.
        mBlueAdapter = BluetoothAdapter.getDefaultAdapter();

        this.remoteDevice = mBlueAdapter.getRemoteDevice(macString);

        Log.e("BluetoothClient", "getBondState() " + remoteDevice.getBondState());
        // Only an unbonded device is paired. A device that is bonded or still bonding is accepted
        // as it is, and 0 is returned.
        if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            Log.e("BluetoothClient", "蓝牙需要配对......");
            // Reset so that only an outcome recorded after this pairing attempt counts.
            bondSucceeded = false;
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(bondReceiver, filter);
            Method createBond;
            try {
                // createBond is called through reflection. Every reflection failure unregisters
                // the receiver, sets deviceExists false and returns -2.
                createBond = BluetoothDevice.class.getMethod("createBond");
                createBond.invoke(remoteDevice);

            } catch (NoSuchMethodException e) {
                e.printStackTrace();

                context.unregisterReceiver(bondReceiver);
                deviceExists = false;
                return -2;
            } catch (IllegalAccessException e) {
                e.printStackTrace();

                context.unregisterReceiver(bondReceiver);
                deviceExists = false;
                return -2;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();

                context.unregisterReceiver(bondReceiver);
                deviceExists = false;
                return -2;
            } catch (InvocationTargetException e) {
                e.printStackTrace();

                context.unregisterReceiver(bondReceiver);
                deviceExists = false;
                return -2;
            }

            try {
                // Blocks the calling thread with no timeout until bondSemaphore has a permit. The
                // semaphore starts at 0, so only a release made elsewhere, or one left over, wakes
                // it.
                bondSemaphore.acquire();

                // 清空旧的通知
                while (true) {
                    if (bondSemaphore.tryAcquire()) {
                        continue;
                    } else {
                        break;
                    }
                }

                context.unregisterReceiver(bondReceiver);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // bondSucceeded is read only after the wait, so it must be set before the permit is
            // released.
            if (bondSucceeded == false) {
                deviceExists = false;
                return -2;
            }
        }
        Log.e("BluetoothClient", "蓝牙无需配对。。。");
        deviceExists = true;
        return 0;
    }

    public void setmBlueSocket(BluetoothSocket socket) {
        this.socket = socket;
    }

    public void setmHandler(Handler handler) {
        this.handler = handler;
    }

    public void setmListener(ReceiveCallback listener) {
        this.dataListener = listener;
    }

    public void setmRec_len(int mRec_len) {
        this.recLen = mRec_len;
    }

    /**
     * 开始搜索蓝牙
     *
     * @param context
     * @param listener
     */
    public void startDiscovery(Context context, BluetoothListener listener) {
        this.context = context;
        this.listener = listener;

        // register the Bluetooth adapter state receiver
        IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // One receiver instance is registered three times, once per action, so it gets state,
        // found and finished broadcasts.
        this.context.registerReceiver(discoveryReceiver, stateFilter);

        // register the discovery receiver
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.context.registerReceiver(discoveryReceiver, foundFilter);

        // register the finished receiver
        IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.context.registerReceiver(discoveryReceiver, finishedFilter);

        // 开始查找
        mBlueAdapter.startDiscovery();
    }

    /**
     * Starts with no permits, so the acquire in setDevice waits for a release.
     */
    Semaphore bondSemaphore = new Semaphore(0);
    // 配对是否成功
    boolean bondSucceeded = false;

    /**
     * 蓝牙配对回调
     */
    private final BroadcastReceiver bondReceiver = new BluetoothBondReceiver(this);

}
