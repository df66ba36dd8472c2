/*
 * Runs on the given Looper and turns WebSocket event messages into updates on the shared client,
 * telling open, close, error and incoming text apart by msg.what. Each case writes client fields
 * such as STATE directly, so the handler and client share that state. Those writes happen on the
 * looper's thread in the order the messages arrive. Incoming text goes to
 * client.handleServerMessage, decrypted with the client's AES key first when the port calls for
 * it.
 */
package com.cyrelio.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrelio.sdk.utils.AESSecurity;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;

class SocketMessageHandler extends Handler {
    final KaerReadClient client;

    public SocketMessageHandler(KaerReadClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        String response = "";
        super.handleMessage(msg);
        switch (msg.what) {
            // socket opened: log in and report online
            case 32:
                LogUtils.i("websocket open");
                // loginResultCode is set before sendLogin runs, and STATE is changed only after
                // the login send returns.
                client.loginResultCode = 2;
                client.sendLogin(client.account, client.password);
                client.STATE = 2;
                if (client.clientCallback != null) {
                    client.clientCallback.onConnectChange(1);
                }
                break;
            // socket closed: report offline and stop the worker thread
            case 33:
                client.STATE = 0;
                LogUtils.i("websocket close");
                if (client.clientCallback != null) {
                    client.clientCallback.onConnectChange(2);
                }
                if (client.handlerThread != null) {
                    // quitSafely lets messages already due on the thread's queue finish before its
                    // looper stops. Clearing the field afterwards drops the client's reference to
                    // the stopped thread.
                    client.handlerThread.quitSafely();
                    client.handlerThread = null;
                }
                break;
            // socket error
            case 34:
                client.STATE = 0;
                // The error is reported to the client as an IDCardItem built with code 3, through
                // the same returnData path used for results.
                client.returnData(new IDCardItem(3));
                break;
            // incoming message, encrypted when using port 6891
            case 35:
                try {
                    if (client.serverPort == 6891) {
                        response = AESSecurity.decrypt(msg.obj.toString(), client.aesKey);
                    } else {
                        response = msg.obj.toString();
                    }
                    LogUtils.i("收到数据");

                    client.handleServerMessage(response);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
