/*
 * Lets the user search for nearby Bluetooth devices and send the file from MobileAppInfo.getApk()
 * to one of them. The constructor builds a BluetoothTool and a background HandlerThread; onCreate
 * wires the buttons and the device list and may start a search straight away. searchDeviceListener
 * appends unseen devices to deviceList and refreshes the adapter on the UI thread, while a
 * progress dialog stays up until the search finishes or fails. Tapping a device asks for
 * confirmation before sending, result codes are set on success and failure, and the list survives
 * configuration changes.
 */
package com.sylaza.mobile.common.bluetooth.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaza.mobile.R;
import com.sylaza.mobile.app.MobileAppInfo;
import com.sylaza.mobile.common.bluetooth.listener.OnSearchDeviceListener;
import com.sylaza.mobile.common.bluetooth.util.BluetoothTool;
import com.sylaza.mobile.ui.helper.HintHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用蓝牙分享应用的Activity
 */
public class ShareByBluetoothActivity extends Activity {

    // UI相关
    private Button searchBtn;
    private Button exitBtn;
    private ListView deviceListView;
    /**
     * Created once and reused for every search; findDevices shows it and closeDialog dismisses it.
     */
    private ProgressDialog mProgressDialog;
    private List<BluetoothDevice> deviceList;

    // 系统相关
    private boolean initState;// 初始状态;
    private BluetoothTool tool;
    /**
     * Runs on its own HandlerThread, so waiting for a busy tool never blocks the UI thread;
     * onDestroy quits its looper.
     */
    private Handler bluetoothHandler;

    /**
     * A BluetoothTool failure here is only printed and leaves tool null; initState records whether
     * Bluetooth was on at construction, which onDestroy checks before switching it off.
     */
    public ShareByBluetoothActivity() {
        HandlerThread handlerThread = new HandlerThread("bluetoothHandler");
        handlerThread.start();
        bluetoothHandler = new Handler(handlerThread.getLooper());
        try {
            tool = new BluetoothTool(this);
            initState = tool.isEnabled();// 获取初始状态
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is attached only now, so a failed Bluetooth set-up is shown and ends the screen here.
        if (tool == null) {
            Toast.makeText(getApplicationContext(), "蓝牙初始化出错!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.share_apk_activity);
        // 搜索设备
        searchBtn = (Button) findViewById(R.id.search);
        exitBtn = (Button) findViewById(R.id.exit);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first lets devices from an earlier search be found and listed again
                // instead of being skipped as duplicates.
                deviceList.clear();
                findDevices();
            }
        });
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 蓝牙设备列表初始化
        if (deviceList == null) {
            // A fresh instance starts empty; after a configuration change it takes the list
            // retained by onRetainNonConfigurationInstance, so earlier results stay on screen.
            if (getLastNonConfigurationInstance() == null) {
                deviceList = new ArrayList<BluetoothDevice>();
            } else {
                deviceList = (List<BluetoothDevice>) getLastNonConfigurationInstance();
            }
        }
        // 初始化列表适配器
        deviceListView = (ListView) findViewById(R.id.deviceListView);
        deviceListView.setAdapter(new DeviceListAdapter(this, deviceList, R.layout.share_apk_device_list_item));
        deviceListView.setOnItemClickListener(deviceListViewItemClickListener);
        // With no devices yet a tip is shown, and a search starts unless the intent's autosearch
        // extra is false; a restored non-empty list skips both.
        if (deviceList.size() == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sa_tip), Toast.LENGTH_LONG).show();// 加入提示
            if (getIntent().getBooleanExtra("autosearch", true) && deviceList.size() == 0) {
                findDevices();
            }
        }
    }

    /**
     * Shows the progress dialog and starts a search, setting 991 as the result; any exception
     * closes the dialog, sets 992 and shows an alert.
     */
    private void findDevices() {
        try {
            initDialog(getResources().getString(R.string.sa_searching)).show();
            // A busy tool is polled every 500 ms on the background thread rather than failing: if
            // it frees up after 1.2 s, the loop sleeps three times and then searches.
            if (tool.isBusy()) {
                // The tool is captured because onDestroy sets the field to null; the tool != null
                // check below then skips the search if the activity was destroyed while waiting.
                final BluetoothTool busyTool = tool;
                bluetoothHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (busyTool.isBusy()) {
                                Thread.sleep(500);
                            }
                        } catch (InterruptedException e) {
                        }
                        if (tool != null) {
                            busyTool.searchDevice(searchDeviceListener, true);
                        }
                    }
                });
            } else {
                tool.searchDevice(searchDeviceListener, true);
            }
            setResult(991);
        } catch (Exception e) {
            closeDialog();
            setResult(992);
            HintHelper.alert(this, "搜索蓝牙设备异常:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * runOnUiThread moves the adapter refresh onto the UI thread whichever thread delivers
     * onFound, since list views are updated only there.
     */
    private void updateDeviceList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((BaseAdapter) deviceListView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    private ProgressDialog initDialog(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(msg);
        return mProgressDialog;
    }

    private void closeDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Builds a yes/no confirmation; the negative button has no listener, so it only dismisses the
     * dialog.
     */
    private AlertDialog.Builder initAlertDialog(String msg, DialogInterface.OnClickListener dialogListener) {
        return new AlertDialog.Builder(this).setTitle("确认").setMessage(msg).setPositiveButton("是", dialogListener).setNegativeButton("否",
                null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press finishes the activity, and the event is still passed to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bluetooth is switched off only if it is on now but was off when the activity was
        // constructed, restoring that starting state.
        if (tool != null && tool.isEnabled() && !initState) {
            tool.closeBluetooth();
        }
        tool = null;
        // Ends the background thread; tool was nulled just before, so a search still waiting on a
        // busy tool is skipped.
        bluetoothHandler.getLooper().quit();
        bluetoothHandler = null;
    }

    @Override
    @Deprecated
    public Object onRetainNonConfigurationInstance() {
        return (Object) deviceList;
    }

    /*************************** 以下是相关监听器 ********************************/
    /**
     * 蓝牙设备列表item点击事件监听器
     */
    AdapterView.OnItemClickListener deviceListViewItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter returns BluetoothDevice items; the device is final so the confirmation
            // callback can send to it later.
            final BluetoothDevice device = (BluetoothDevice) parent.getItemAtPosition(position);
            initAlertDialog(getResources().getString(R.string.sa_confirm_share), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        MobileAppInfo mAppInfo = MobileAppInfo.getInstance(ShareByBluetoothActivity.this);
                        // The send is started from the dialog callback; 981 marks a call that
                        // returned normally, 982 one that threw, which also shows an alert.
                        tool.sendFile(mAppInfo.getApk(), device);
                        setResult(981);
                    } catch (Exception e) {
                        setResult(982);
                        HintHelper.alert(ShareByBluetoothActivity.this, "文件分享异常:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }).show();
        }
    };

    OnSearchDeviceListener searchDeviceListener = new OnSearchDeviceListener() {
        @Override
        public boolean onFound(BluetoothDevice device) {
            // contains compares with equals, so a device reported more than once in one search is
            // listed only once.
            if (!deviceList.contains(device)) {
                deviceList.add(device);
                updateDeviceList();
            }
            return false;
        }

        @Override
        public void onFinished() {
            // Only the dialog closes when the search ends; the found devices stay listed.
            closeDialog();
        }
    };

    /***************************** 以下是内部类定义 ********************************/
    /**
     * 蓝牙设备列表适配器
     */
    public static class DeviceListAdapter extends BaseAdapter {

        /**
         * The activity's list itself, not a copy, so notifyDataSetChanged alone shows new devices.
         */
        private List<BluetoothDevice> mDeviceList;
        private Activity mActivity;
        private int mLayoutId;

        public DeviceListAdapter(Activity activity, List<BluetoothDevice> deviceList, int layoutId) {
            mDeviceList = deviceList;
            mActivity = activity;
            mLayoutId = layoutId;
        }

        public int getCount() {
            return mDeviceList.size();
        }

        public Object getItem(int position) {
            return mDeviceList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            BluetoothDevice bluetoothDevice = mDeviceList.get(position);
            // A recycled row view is reused and only new rows are inflated; both text views are
            // rewritten every time so no stale data shows.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(mLayoutId, null);
            }
            TextView mDeviceNameTV = (TextView) convertView.findViewById(R.id.deviceNameTV);
            TextView mMacAddressTV = (TextView) convertView.findViewById(R.id.macAddressTV);
            mDeviceNameTV.setText(bluetoothDevice.getName());
            mMacAddressTV.setText(bluetoothDevice.getAddress());
            return convertView;
        }
    }
}
