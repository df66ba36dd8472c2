/*
 * AsyncTask that sends firmware packets in order on a background thread through sendUpdatePacket,
 * then reports the outcome on the main thread through the client's callbackHandler.
 */
package com.cyrelio.sdk.serial;

import android.os.AsyncTask;

import com.cyrelio.sdk.utils.LogUtils;

import java.util.List;

/**
 * 逐包上传固件（每包 1024 字节，包号从 0 起；最后一包命令 2，其余为 1），
 * 结果交给 checkUpdate 的 handler：4099-升级成功，4100-升级失败（obj 为说明）。
 */
class FirmwareUpdateTask extends AsyncTask<Void, Void, Integer> {
    final SerialReadClient client;
    final List contentList;

    FirmwareUpdateTask(SerialReadClient client, List contentList) {
        this.client = client;
        this.contentList = contentList;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // An empty list yields 2 and sends no packets, so it is reported as a failure.
        int result = contentList.isEmpty() ? 2 : 0;
        // Stops at the first packet whose result is non-zero; e.g. three packets go out with
        // commands 1, 1, 2 when all succeed.
        for (int i = 0; i < contentList.size() && result == 0; i++) {
            int cmd = i == contentList.size() - 1 ? 2 : 1;
            result = client.sendUpdatePacket(cmd, i, (byte[]) contentList.get(i));
            LogUtils.i("update packet " + i + " result " + result);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == 0) {
            client.callbackHandler.obtainMessage(4099, "固件升级成功").sendToTarget();
        } else {
            client.callbackHandler.obtainMessage(4100, "固件升级失败 " + result).sendToTarget();
        }
    }
}
