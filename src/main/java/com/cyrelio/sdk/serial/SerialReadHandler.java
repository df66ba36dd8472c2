/*
 * Handles messages from the update helper: 4097 carries a downloaded file path that is split into
 * chunks and passed to FirmwareUpdateTask; 4098 forwards the failure text to the caller as 4100.
 */
package com.cyrelio.sdk.serial;

import android.os.Handler;
import android.os.Message;

import com.cyrelio.sdk.utils.LogUtils;

import java.util.List;

class SerialReadHandler extends Handler {
    final SerialReadClient client;
    SerialReadHandler(SerialReadClient client) {
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 4097:
                LogUtils.i("升级文件下载成功 ");

                //读取升级文件
                List contentList = client.parseServerUri(msg.obj.toString());
                //开始升级固件
                new FirmwareUpdateTask(client, contentList).execute();
                break;
            case 4098:
                LogUtils.e("升级文件下载失败 ");
                // callbackHandler is set only by checkUpdate, so it must have run before a 4098
                // arrives.
                client.callbackHandler.obtainMessage(4100, msg.obj.toString()).sendToTarget();
                break;
            default:
                break;
        }
    }

}
