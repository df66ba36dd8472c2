/*
 * Wraps the default BluetoothAdapter to search for devices, send files and turn Bluetooth off.
 * searchDevice registers one receiver on the application context that reports found devices and
 * the end of discovery; when asked to, it turns Bluetooth on first and starts discovery once the
 * adapter reports STATE_ON. stopSearch unregisters that receiver and runs before each new search,
 * when a search ends, and in closeBluetooth, so an instance has at most one receiver registered.
 * sendFile queues the file with the system OPP content provider rather than opening a connection
 * itself.
 */
package com.sylaza.mobile.common.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.sylaza.mobile.common.bluetooth.listener.OnSearchDeviceListener;

import java.io.File;

/**
 * 蓝牙工具: 搜索设备, 发送文件, 开关蓝牙
 */
public class BluetoothTool {

    /** 系统蓝牙文件传输(OPP)服务的发送队列 */
    private static final Uri SHARE_URI = Uri.parse("content://com.android.bluetooth.opp/btopp");

    private Context context;
    private BluetoothAdapter adapter;
    /**
     * Receiver of the current search; null when none is registered.
     */
    private BroadcastReceiver searchReceiver;

    /**
     * 只保存context, 构造时不使用它(Activity构造时尚未attach)
     */
    public BluetoothTool(Context context) throws Exception {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        // No default adapter means no Bluetooth support, so construction fails and the other
        // methods never see a null adapter.
        if (adapter == null) {
            throw new Exception("设备不支持蓝牙");
        }
    }

    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    /**
     * 正在打开蓝牙或正在搜索时为忙
     */
    public boolean isBusy() {
        return adapter.getState() == BluetoothAdapter.STATE_TURNING_ON || adapter.isDiscovering();
    }

    /**
     * 搜索设备
     * @param listener 发现设备和搜索结束的回调
     * @param autoOpen 蓝牙关闭时是否先打开蓝牙
     */
    public void searchDevice(final OnSearchDeviceListener listener, boolean autoOpen) {
        // Captured before enabling, so the receiver knows whether it must wait for STATE_ON.
        final boolean opening = !adapter.isEnabled() && autoOpen;
        // Unregisters any earlier search receiver, so its listener gets no more callbacks.
        stopSearch();
        searchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // When the adapter comes on, discovery starts. If starting fails, or the
                    // adapter turns off, the search ends at once with onFinished.
                    if ((state == BluetoothAdapter.STATE_ON && !adapter.startDiscovery())
                            || state == BluetoothAdapter.STATE_OFF) {
                        stopSearch();
                        listener.onFinished();
                    }
                } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A true return from onFound cancels discovery, which then arrives as
                    // ACTION_DISCOVERY_FINISHED and ends the search.
                    if (listener.onFound(device)) {
                        adapter.cancelDiscovery();
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    stopSearch();
                    listener.onFinished();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (opening) {
            // State changes are watched only when this call is turning Bluetooth on.
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
        // stopSearch unregisters from this same application context.
        context.getApplicationContext().registerReceiver(searchReceiver, filter);
        // If enable is accepted but the adapter is not on yet, discovery waits for the STATE_ON
        // broadcast. If enable fails, startDiscovery below fails and ends the search.
        if (opening && adapter.enable() && !adapter.isEnabled()) {
            return;
        }
        // When discovery cannot start, the receiver is removed and onFinished is called
        // synchronously, before searchDevice returns.
        if (!adapter.startDiscovery()) {
            stopSearch();
            listener.onFinished();
        }
    }

    private void stopSearch() {
        if (searchReceiver != null) {
            context.getApplicationContext().unregisterReceiver(searchReceiver);
            searchReceiver = null;
        }
    }

    public void closeBluetooth() {
        stopSearch();
        // The receiver is removed first, so a pending search's listener gets neither the STATE_OFF
        // broadcast nor onFinished.
        adapter.disable();
    }

    /**
     * 交给系统的蓝牙文件传输服务, 发送文件到指定设备
     */
    public void sendFile(File file, BluetoothDevice device) throws Exception {
        if (file == null || !file.exists()) {
            // A null file appears in the message as "null".
            throw new Exception("文件不存在:" + file);
        }
        // Stops any running discovery, which would otherwise compete with the transfer for the
        // radio.
        adapter.cancelDiscovery();
        ContentValues values = new ContentValues();
        // These columns describe one share request: the file URI, the target device's MAC address,
        // direction 0 and the current time.
        values.put("uri", Uri.fromFile(file).toString());
        values.put("destination", device.getAddress());
        values.put("direction", 0);
        values.put("timestamp", System.currentTimeMillis());
        // The insert only queues the request; transfer progress and failures are not reported back
        // here.
        context.getContentResolver().insert(SHARE_URI, values);
    }
}
