/*
 * Callback set that a service uses to report cancellation, completion, data, errors, events,
 * progress, lists, key-value messages, result codes and status back to its caller. Each method
 * declares RemoteException, the exception Android raises when a cross-process call fails.
 */
package com.renletro.callback;

import android.content.Intent;
import android.os.RemoteException;

import java.util.List;

public interface ServiceCallback {
    void onCancel() throws RemoteException;

    void onComplete(Intent intent) throws RemoteException;

    void onData(Intent intent) throws RemoteException;

    void onError(Intent intent) throws RemoteException;

    void onEvent(Intent intent) throws RemoteException;

    void onFinish() throws RemoteException;

    void onList(List list) throws RemoteException;

    void onMessage(String key, String value) throws RemoteException;

    void onProgress(Intent intent) throws RemoteException;

    void onResult(int resultCode, Intent data) throws RemoteException;

    void onResultCode(int resultCode, Intent data) throws RemoteException;

    void onStatus(boolean preparing, int code) throws RemoteException;
}
