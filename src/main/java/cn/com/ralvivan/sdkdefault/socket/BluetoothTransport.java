/*
 * Serial link to a Bluetooth device over an RFCOMM socket that reports connect results to a
 * Handler and offers blocking writes and time-limited reads. open() builds a ConnectTask: its
 * constructor creates the socket in one of three ways chosen by SystemFeature, and its connect()
 * connects the socket and takes its streams. write() and read() only work after that succeeds.
 * read() runs the stream read on a pool thread and waits at most 2000 ms, keeping a read that is
 * still blocked so the next call collects its bytes. close() releases the streams and socket and
 * forgets any kept read.
 */
package cn.com.ralvivan.sdkdefault.socket;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.SystemFeature;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothTransport {
    private BluetoothDevice device;
    /**
     * Gets what 112 with the device name after a successful connect, and what 113 with the device
     * name when socket.connect() throws.
     */
    private final Handler handler;

    // 用于连接蓝牙设备SerialPort的UUID
    private UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket = null; // Socket
    private InputStream inputStream = null; // InputStream
    private OutputStream outputStream = null; // OutputStream
    private int state = 0;

    public BluetoothTransport(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    /**
     * Creates the socket in its constructor and connects it in connect(); as a Callable it could
     * also be submitted to an executor, but open() calls connect() directly on the caller's
     * thread.
     */
    public class ConnectTask implements Callable<Boolean> {

        public Boolean connect() throws IOException {
            // Locks the outer instance, which is the same lock held by the synchronized read(), so
            // a connect never overlaps a read.
            synchronized (BluetoothTransport.this) {
                Boolean bret = false;
                // A null socket means creation failed in the constructor; the result is then false
                // and no Handler message is sent.
                if (socket != null) {
                    DeviceLog.d("SENTER.NFC_CARD_LOG", "open blue ok1");
                    try {
                        socket.connect();
                    } catch (Exception e) {
                        // 连接失败
                        handler.obtainMessage(113, device.getName()).sendToTarget();
                        e.printStackTrace();
                        DeviceLog.d("SENTER.NFC_CARD_LOG", "socket connect err: " + e.getMessage());
                        // Clears the streams and socket, so a retry needs a new ConnectTask, as
                        // open() builds, to get a fresh socket.
                        close();
                        return false;
                    }
                    // The streams are taken only after connect succeeds; before that, write()
                    // returns 248 and read() returns -1.
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    // 连接成功
                    handler.obtainMessage(112, device.getName()).sendToTarget();
                    DeviceLog.d("SENTER.NFC_CARD_LOG", "open blue ok");

                    bret = true;
                }
                return bret;
            }
        }

        @Override
        public Boolean call() throws IOException {
            return connect();
        }

        public ConnectTask() {
            BluetoothSocket tmp = null;
            try {
                // When the reflective path is required, the hidden createInsecureRfcommSocket(int)
                // is called with 6; otherwise SystemFeature decides between a secure and an
                // insecure socket for the serial UUID.
                if (!SystemFeature.isReflectiveSocketRequired()) {
                    if (SystemFeature.isSecureSocketRequired()) {
                        tmp = device.createRfcommSocketToServiceRecord(serviceUuid);
                    } else {
                        tmp = device.createInsecureRfcommSocketToServiceRecord(serviceUuid);
                    }
                } else {
                    try {
                        Method m = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
                        tmp = (BluetoothSocket) m.invoke(device, 6);
                        DeviceLog.d("SENTER.NFC_CARD_LOG", "getMethod() createInsecureRfcommSocket ok");
                    } catch (SecurityException e) {
                        // Any reflection failure leaves tmp null, so socket becomes null and
                        // connect() returns false without trying.
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                DeviceLog.d("SENTER.NFC_CARD_LOG", "create() ok");
            } catch (Exception e) {
                e.printStackTrace();
                DeviceLog.d("SENTER.NFC_CARD_LOG", "create() failed" + e);
            }
            socket = tmp;
        }
    }

    /**
     * Sends and flushes the whole buffer, returning 144 on success and 248 on any exception,
     * including the null stream seen before a successful open or after close.
     */
    public int write(byte[] buffer) {
        try {
            outputStream.write(buffer);
            outputStream.flush();
            DeviceLog.trace("SENTER.NFC_CARD_LOG", "blue btwrite ok");
            return 144;
        } catch (Exception e) {
            DeviceLog.trace("SENTER.NFC_CARD_LOG", "blue btwrite error IOException");
            return 248;
        }

    }

    private int[] holder = new int[1];
    // A read still blocked when its wait ran out, and the buffer it fills: the next read waits on
    // it instead of starting a second one, so the bytes it takes are not lost.
    private Future<Integer> pendingRead;
    private byte[] pendingBuffer;

    /**
     * Reads up to buffer.length bytes into buffer from index 0 in one stream read and returns the
     * count. It returns -1 when there is no socket, the wait times out or the read fails. The
     * offset and count arguments do not shape the read.
     */
    public synchronized int read(final byte[] buffer, final int offset, final int count) {
        int ret = 0;
        // A new pool per call, shut down before returning; a read that hangs past the timeout is
        // kept in pendingRead for the next call.
        ExecutorService exec = Executors.newFixedThreadPool(2);
        // After a timeout the earlier read is still filling its own array, so this call waits on
        // that future and copies its bytes into buffer at the end.
        final byte[] target = pendingRead != null ? pendingBuffer : buffer;
        Future<Integer> future = pendingRead != null ? pendingRead : exec.submit(new Callable<Integer>() {
            public Integer readBytes() throws IOException {
                Integer size = -1;
                if (socket != null) {
                    // inputStream.read returns -1 at end of stream, which read() passes on the
                    // same as its own error value.
                    size = inputStream.read(target, 0, target.length);
                } else {
                    DeviceLog.d("SENTER.NFC_CARD_LOG", "blue read error " + size);
                }
                return size;
            }

            @Override
            public Integer call()
                    throws IOException {
                return readBytes();
            }
        });
        // Cleared before waiting so that only a new timeout below can keep a read for the
        // following call.
        pendingRead = null;
        try {
            ret = future.get(2000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
            DeviceLog.d("SENTER.NFC_CARD_LOG", "blue read error InterruptedException");
            ret = -1;
        } catch (ExecutionException e2) {
            e2.printStackTrace();
            DeviceLog.d("SENTER.NFC_CARD_LOG", "blue read error ExecutionException");
            ret = -1;
        } catch (TimeoutException e2) {
            e2.printStackTrace();
            DeviceLog.d("SENTER.NFC_CARD_LOG", "blue read error TimeoutException");
            ret = -1;
            // The read may still deliver data, so it is kept rather than cancelled; the check
            // before cancel() below relies on pendingRead being set here.
            pendingRead = future;
            pendingBuffer = target;
        } catch (Exception e2) {
            e2.printStackTrace();
            DeviceLog.d("SENTER.NFC_CARD_LOG", "blue read error Exception");
            ret = -1;
        }
        try {
            // When ret is not -1 the future has finished, so this get() returns at once with the
            // same count; skipping it on -1 keeps a hung read from blocking here.
            if (ret != -1) {
                ret = future.get();
            }
        } catch (InterruptedException e) {
            DeviceLog.d("SENTER.NFC_CARD_LOG", "blue future error InterruptedException");
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
            DeviceLog.d("SENTER.NFC_CARD_LOG", "blue future error ExecutionException");
        } catch (Exception e) {
            e.printStackTrace();
            DeviceLog.d("SENTER.NFC_CARD_LOG", "blue future error Exception");
        }
        // Only a collected earlier read has a target different from buffer. Example: a read that
        // timed out later got 10 bytes into its old array; this call returns 10 and copies min(10,
        // buffer.length) bytes to the front of buffer.
        if (ret > 0 && target != buffer) {
            System.arraycopy(target, 0, buffer, 0, Math.min(ret, buffer.length));
        }
        if (pendingRead == null) {
            // Cancelling with interrupt ends a failed read; for a read that has already finished
            // it has no effect.
            future.cancel(true);
        }
        // shutdown() lets a still-running read go on, so its thread ends only when the stream read
        // returns.
        exec.shutdown();
        return ret;
    }



    /**
     * Each call builds a new ConnectTask and so a new socket; an exception while taking the
     * streams is caught here and reported as false.
     */
    public boolean open() {
        boolean ret = false;
        try {
            ret = new ConnectTask().connect();
        } catch (Exception e) {
            e.printStackTrace();
            DeviceLog.d("SENTER.NFC_CARD_LOG", "open err");

        }
        return ret;
    }

    /**
     * Returns true only when an open socket was closed, and false when there was none or a close
     * threw. The kept read is dropped, not cancelled, so the next read() starts a fresh one.
     */
    public boolean close() {
        pendingRead = null;
        try {


            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
                DeviceLog.d("SENTER.DEVICE_LOG", "mInputStream.close");
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
                DeviceLog.d("SENTER.DEVICE_LOG", "mOutputStream.close");
            }
            if (socket != null) {
                socket.close();
                socket = null;
                DeviceLog.d("SENTER.DEVICE_LOG", "mSocket.close");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DeviceLog.d("SENTER.NFC_CARD_LOG", "socket close: error" + e.toString());
        }
        return false;
    }


}
