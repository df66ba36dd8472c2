/*
 * Exercises SerialReadClient's cloud connection against a local CloudReaderServer, against a port
 * with no listener, and with blank inputs. The first test registers an OnClientCallback that
 * records every connection state. It then connects, checks the login JSON the server received,
 * disconnects, and waits on a latch until state 2 arrives. Every test takes the client from
 * SerialReadClient.getInstance, so the first test clears its callback in finally to keep that
 * instance from holding the listener afterwards.
 */
package com.cyrelio.sdk.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrelio.sdk.CloudReaderServer;
import com.cyrelio.sdk.OnClientCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SerialCloudConnectTest {

    @Test
    public void connectServerOpensTheSocketAndLogsIn() throws Exception {
        CloudReaderServer server = new CloudReaderServer().account("reader01", "secret");
        // startAndWait returns the port the server listens on, and the client dials that port on
        // the loopback address.
        int port = server.startAndWait();
        SerialReadClient client = SerialReadClient.getInstance();
        // A CopyOnWriteArrayList is used because onConnectChange can run on the client's own
        // thread while the test thread reads the list.
        List<Integer> states = new CopyOnWriteArrayList<>();
        CountDownLatch closed = new CountDownLatch(1);
        client.setClientCallback(new OnClientCallback() {
            @Override
            public void onConnectChange(int state) {
                states.add(state);
                // Only state 2 releases the latch, and the test later expects exactly 1 then 2:
                // one value from connecting and one from disconnectServer.
                if (state == 2) {
                    closed.countDown();
                }
            }

            @Override
            public void preExcute(long startTime) {
            }

            @Override
            public void updateProgress(int progress) {
            }
        });
        try {
            int code = client.connectServer(RuntimeEnvironment.getApplication(), "127.0.0.1", port, "reader01", "secret", false);
            // Index 0 requires the login to be the first frame the server received.
            JSONObject login = server.received.get(0);
            assertEquals("SEND_LOGIN", login.getString("cmd"));
            assertEquals("reader01", login.getString("name"));
            assertEquals(33, login.getInt("readerType"));
            // The password goes out under a blanked key (""), so the server cannot find it and refuses the login.
            assertEquals(178, code);
            // The socket stays open even though the login is refused, so the state is still
            // Connected until disconnectServer runs.
            assertEquals(client.Connected, client.getConnect());
            client.disconnectServer();
            // The disconnect can be reported asynchronously, so the test waits up to five seconds
            // for state 2 before comparing the recorded sequence.
            assertTrue(closed.await(5, TimeUnit.SECONDS));
            assertEquals(List.of(1, 2), states);
            assertEquals(client.Disconnect, client.getConnect());
        } finally {
            client.setClientCallback(null);
            server.stop(1000);
        }
    }

    @Test
    public void connectServerReportsASocketError() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port number with no listener, so
        // the connect attempt is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SerialReadClient client = SerialReadClient.getInstance();
        // A refused socket makes connectServer return 7, sets retIDCard.retCode to 3 and leaves
        // the client Disconnected.
        assertEquals(7, client.connectServer(RuntimeEnvironment.getApplication(), "127.0.0.1", port, "reader01", "secret", false));
        assertEquals(3, client.retIDCard.retCode);
        assertEquals(client.Disconnect, client.getConnect());
    }

    @Test
    public void connectServerRefusesAnEmptyAddressOrAccount() {
        SerialReadClient client = SerialReadClient.getInstance();
        // The four-argument overload returns 8 for an empty address and again for an empty account
        // name, here with a null context.
        assertEquals(8, client.connectServer(null, "", "reader01", "secret"));
        assertEquals(8, client.connectServer(null, "ws://127.0.0.1:1", "", "secret"));
    }
}
