/*
 * Wraps a client and a payload so that running it on a thread starts the client's WebSocket
 * connection with that payload.
 */
package com.cyrelio.sdk;

class ClientCallRunnable implements Runnable {

    final KaerReadClient client;
    final String payload;

    ClientCallRunnable(KaerReadClient client, String payload) {
        this.client = client;
        this.payload = payload;

    }

    @Override
    public void run() {
        client.connectWebSocket(payload);
    }

}
