/*
 * Reconnects to the server on its own thread and sends one fixed 8-byte request wrapped with the
 * device ID and current session ID. It first reports progress 90, so a later message-less failure
 * in ResponseParser reports -5. Connection failure or any exception records -11, and an exception
 * also closes the new connection.
 */
package com.pelvobex.nfc;

import com.pelvobex.SYDReader.SocketClient;
import com.pelvobex.protocol.PacketCodec;

import java.io.IOException;

final class ServerConnectTask
implements Runnable
{
    final SYDnfcReaderHelper owner;

    ServerConnectTask(SYDnfcReaderHelper helper)
    {
        owner = helper;
    }

    @Override
    public final void run()
    {
        try
        {
            byte data[] = new byte[100];
            byte sendbuf[] = new byte[512];
            owner.handle_progress(90);
            // A fresh socket replaces the owner's connection, so later sends and ResponseParser
            // reads use it.
            owner.connection = new SocketClient(owner);
            owner.connection.setHandler(owner.handler);
            boolean result = owner.connect_server();
            if(!result)
            {
                owner.err_tip(-11, true);
            } else
            {
                data[0] = 126;
                data[1] = 5;
                data[2] = 2;
                data[3] = 0;
                data[4] = 0;
                data[5] = 37;
                data[6] = -46;
                data[7] = 127;
                // The body is wrapped with the owner's current session ID and the flag false,
                // where the reservation in readCardWithIntent passes true.
                int sendlen = PacketCodec.encodePacket(data, 8, SYDnfcReaderHelper.deviceId, sendbuf, owner.sessionId, false);
                owner.connection.send(sendbuf, 0, sendlen);
            }
        }
        catch(Exception e)
        {
            // After recording -11, the new connection is closed so that no further replies arrive
            // on it.
            owner.err_tip(-11, false);
            try
            {
                owner.connection.close();
            }
            catch(IOException e1)
            {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }
}
