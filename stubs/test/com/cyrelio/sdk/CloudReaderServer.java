/*
 * Stand-in for the vendor's cloud ID-card service (WebSocket server with its secure modules, SAMV),
 * which cannot be reached here. Runs on 127.0.0.1 (a free port) with Java-WebSocket's server class
 * and speaks the SDK's plain-text JSON with the field names of JSONKeys$Client:
 *  SEND_LOGIN: checks name/pwd against the accounts given, RESP_LOGIN with resultCode 0 and a
 *    sessionToken, or resultCode 178;
 *  SEND_GETSAMVSERVER: assigns a secure module, RESP_GETSAMVSERVER with deviceToken and deviceMac;
 *  SEND_MESSAGE BINDSAMV / UNBINDSAMV: binds (answers with a new samvID) or frees the module;
 *  SEND_MESSAGE PREREAD: taken in; any other type relays msg.data to the secure module and sends
 *    back its answer, the next frame given with relay() (none given: no answer);
 *  SEND_READRESULT: RESP_READRESULT with a uuid and timeTag.
 * Every message received is kept in received.
 */
package com.cyrelio.sdk;

import net.iharder.Base64;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class CloudReaderServer extends WebSocketServer {
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Queue<String> moduleFrames = new ConcurrentLinkedQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicLong nextSamv = new AtomicLong(1);
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public CloudReaderServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    public CloudReaderServer account(String name, String password) {
        accounts.put(name, password);
        return this;
    }

    public CloudReaderServer relay(byte[] moduleFrame) {
        moduleFrames.add(Base64.encodeBytes(moduleFrame));
        return this;
    }

    /** Starts the server and returns its port. */
    public int startAndWait() throws InterruptedException {
        start();
        started.await(5, TimeUnit.SECONDS);
        return getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JSONObject in = new JSONObject(text);
            received.add(in);
            JSONObject out = new JSONObject();
            switch (in.optString(JSONKeys$Client.CMD)) {
                case "SEND_LOGIN":
                    String pwd = in.optString(JSONKeys$Client.PWD, null);
                    boolean ok = pwd != null && pwd.equals(accounts.get(in.optString(JSONKeys$Client.NAME)));
                    out.put(JSONKeys$Client.CMD, "RESP_LOGIN").put(JSONKeys$Client.RESULTCODE, ok ? 0 : 178);
                    if (ok) {
                        out.put(JSONKeys$Client.SESSIONTOKEN, UUID.randomUUID().toString());
                    }
                    break;
                case "SEND_GETSAMVSERVER":
                    out.put(JSONKeys$Client.CMD, "RESP_GETSAMVSERVER").put(JSONKeys$Client.RESULTCODE, 0)
                            .put(JSONKeys$Client.DEVICETOKEN, UUID.randomUUID().toString())
                            .put(JSONKeys$Client.DEVICEMAC, "00:11:22:33:44:55");
                    break;
                case "SEND_MESSAGE":
                    JSONObject msg = in.getJSONObject(JSONKeys$Client.MSG);
                    String type = msg.optString(JSONKeys$Client.TYPE);
                    JSONObject reply = new JSONObject().put(JSONKeys$Client.TYPE, type);
                    if ("BINDSAMV".equals(type)) {
                        reply.put(JSONKeys$Client.SAMVID, nextSamv.getAndIncrement());
                    } else if ("PREREAD".equals(type)) {
                        return;
                    } else if (!"UNBINDSAMV".equals(type)) {
                        String frame = moduleFrames.poll();
                        if (frame == null) {
                            return;
                        }
                        reply.put(JSONKeys$Client.DATA, frame);
                    }
                    out.put(JSONKeys$Client.CMD, "SEND_MESSAGE").put(JSONKeys$Client.MSG, reply);
                    break;
                case "SEND_READRESULT":
                    out.put(JSONKeys$Client.CMD, "RESP_READRESULT").put(JSONKeys$Client.UUID, UUID.randomUUID().toString())
                            .put(JSONKeys$Client.TIMETAG, String.valueOf(System.currentTimeMillis()));
                    break;
                default:
                    return;
            }
            conn.send(out.toString());
        } catch (JSONException e) {
            // not a message of this protocol: ignored
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
