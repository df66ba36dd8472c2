/*
 * Subclass of the Java-WebSocket client that forwards connection events to an Android Handler as
 * messages, so callbacks from the library's threads are handled on the handler's thread.
 */
package com.cyrelio.websockets;

import android.os.Handler;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * WebSocket 客户端，事件通过 handler 交给调用者：32-已连接 33-已关闭 34-出错（obj 为异常） 35-收到文本（obj 为文本）。
 */
public class WebSocketClient extends org.java_websocket.client.WebSocketClient {
    private final Handler handler;

    public WebSocketClient(URI serverUri, Handler handler, Map<String, String> httpHeaders) {
        super(serverUri, httpHeaders);
        this.handler = handler;
    }

    /** wss 连接时用这些证书信任管理器校验服务器 */
    public void setTrustManagers(TrustManager[] trustManagers) {
        // For non-wss URIs this does nothing; for wss it should run before connect, since the
        // socket factory is used when the socket is created.
        if ("wss".equals(uri.getScheme())) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, null);
                setSocketFactory(sslContext.getSocketFactory());
            } catch (GeneralSecurityException e) {
                // A failure to build the TLS context is rethrown unchecked instead of being
                // reported through the handler.
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        handler.obtainMessage(32).sendToTarget();
    }

    @Override
    public void onMessage(String message) {
        handler.obtainMessage(35, message).sendToTarget();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Only the reason text is passed on; the close code and the remote flag are dropped.
        handler.obtainMessage(33, reason).sendToTarget();
    }

    @Override
    public void onError(Exception ex) {
        // The exception itself becomes the message obj, so the receiver casts it back.
        handler.obtainMessage(34, ex).sendToTarget();
    }
}
