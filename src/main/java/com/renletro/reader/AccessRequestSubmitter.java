/*
 * Builds an access command, sends it over a RequestChannel and returns the server's result code.
 * The command carries the manager's credentials, with the password encrypted under the manager's
 * hex key, along with device and terminal details from Build and one priority entry per server
 * known to the ReaderManagerService manager. When the code is 0, the ACCESS_ID from the reply is
 * stored on the channel. The two-argument submitRequest ignores its command argument and delegates
 * to the one-argument form.
 */
package com.renletro.reader;

import android.os.Build;

import com.renletro.channel.RequestChannel;
import com.renletro.channel.RequestHandler;
import com.renletro.util.HexUtil;
import com.renletro.crypto.CipherUtils;
import com.renletro.frame.AccessCommand;
import com.renletro.frame.CommandFrame;
import com.renletro.server.ServerEntry;
import com.renletro.server.ServerInfoList;

import java.util.List;

public class AccessRequestSubmitter implements RequestHandler {
    private ReaderServerInfo serverInfo;
    private ManagerInfo managerInfo;

    public AccessRequestSubmitter(ManagerInfo info, ReaderServerInfo server) {
        managerInfo = null;
        managerInfo = info;
        serverInfo = server;
    }

    /**
     * Returns 0 without sending anything when authorise() is false. Otherwise it returns the
     * reply's result code, or -3 when the reply is missing, is not an AccessCommand, or any step
     * throws.
     */
    public int submitRequest(RequestChannel channel) {
        int rc = 0;
        if (managerInfo.authorise()) {
            try {
                AccessCommand command = new AccessCommand();
                String seq = GuidUtils.getInstance().getCurrentId();
                // delays gets one entry per known server, holding its host under IP and its
                // priority under DELAY, and the whole list is sent as SERVER_NET_DELAY.
                ServerInfoList delays = new ServerInfoList();
                List<ReaderServerInfo> servers = ReaderManagerService.getManager().servers();
                ReaderServerInfo[] serverarray = new ReaderServerInfo[servers.size()];
                servers.toArray(serverarray);
                if (serverarray != null) {
                    for (ReaderServerInfo server : serverarray) {
                        ServerEntry entry = new ServerEntry();
                        entry.put("IP", server.host());
                        entry.put("DELAY", Integer.valueOf(server.priority()));
                        delays.add(entry);
                    }
                }
                CipherUtils cipher = new CipherUtils();
                // Spaces are stripped from the key before hex decoding, so a key of "0A 1B"
                // becomes the two bytes 0x0A and 0x1B. The encrypted password bytes are then
                // hex-encoded for ACCESS_PASSWORD.
                byte[] buffer = cipher.encrypt(this.managerInfo.accessPassword().getBytes(), HexUtil.hexToBytes(this.managerInfo.key().replaceAll(" ", "")));
                String value = HexUtil.toHex(buffer, 0, 0, buffer.length);
                // SEQUENCE takes the current id from GuidUtils, and NET_DELAY is this submitter's
                // own server priority. TERMINAL_VERSION falls back to an empty string when the
                // release is null, and the frame's command byte is set to 0.
                command.put("ACCESS_ACCOUNT", this.managerInfo.accessAccount())
                        .put("ACCESS_PASSWORD", value)
                        .put("DEVICE_SN", this.managerInfo.deviceSn())
                        .put("DEVICE_CONNECT_METHOD", Integer.valueOf(this.managerInfo.connectMethod()))
                        .put("BUSINESS_DATA", this.managerInfo.datas())
                        .put("SEQUENCE", seq).put("SERVER_NET_DELAY", delays)
                        .put("NET_DELAY", Integer.valueOf(this.serverInfo.priority()))
                        .put("TERMINAL", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("TERMINAL_VERSION", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE)
                        .put("DRIVER_VERSION", this.managerInfo.driverVersion())
                        .put("IDENTITY", this.managerInfo.identity())
                        .put("DECRYPT_PHOTO", this.managerInfo.isDecryptPhoto())
                        .put("TOKEN", this.managerInfo.token())
                        .put("REDIS_SERVER", this.managerInfo.redisServer())
                        .put("APP_ID", this.managerInfo.appid())
                        .put("API_VERSION", this.managerInfo.apiVersion())
                        .put("FACTORY_NAME", this.managerInfo.getFactoryName())
                        .put("HARDWARE_VERSION", this.managerInfo.getHardwareVersion())
                        .put("HARDWARE_MODEL", this.managerInfo.getHardwareModel())
                        .put("PRODUCTION_DATE", this.managerInfo.getProductionDate())
                        .put("READER_SN", this.managerInfo.getReaderSN())
                        .setCommand((byte) 0);
                channel.send(command);
                // The reply is read from the same channel right after sending, and only an
                // AccessCommand reply is treated as a response.
                CommandFrame respFrame = channel.receive();
                if ((respFrame == null) || (!(respFrame instanceof AccessCommand))) {
                    rc = -3;
                } else {
                    AccessCommand resp = (AccessCommand) respFrame;
                    if (resp.getResultCode().intValue() == 0) {
                        // ACCESS_ID is stored on the channel only when the result code is 0; any
                        // other code leaves the channel fields as they were.
                        channel.putField("ACCESS_ID", resp.get("ACCESS_ID"));
                    }
                    rc = resp.getResultCode().intValue();
                }
            } catch (Exception ex) {
                // Any exception, whether from encryption, hex decoding or the channel, ends in -3,
                // the same code as a missing reply.
                ex.printStackTrace();
                rc = -3;
            }
        }
        return rc;
    }

    @Override
    public int submitRequest(RequestChannel requestChannel, AccessCommand accessCommand) {
        return this.submitRequest(requestChannel);
    }

}
