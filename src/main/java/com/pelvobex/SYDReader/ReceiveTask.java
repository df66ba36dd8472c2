/*
 * Receives one frame from the reader over the link chosen by helper.connectionMode, unwraps it
 * with PacketCodec.parseFrame, and dispatches on payload byte 1. Command 1 is re-encoded with the
 * device id and session key, sent to the server, and reported as progress. Command 6 with subtype
 * 1 either forwards the card data through CommandBuilder.exchangeWithPayload or records a failure.
 * Any exception reports -11 and closes the server connection. Each run() handles exactly one
 * frame.
 */
package com.pelvobex.SYDReader;

import java.io.IOException;

final class ReceiveTask implements Runnable {
    final SYDReaderHelper helper;

    ReceiveTask(SYDReaderHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        try {
            byte[] recvPayload = new byte[4096];
            byte[] rawData = new byte[4096];
            int[] rawDataLen = new int[1];
            // If connectionMode is not 1, 2 or 3, dataLength stays 0. parseFrame then rejects the
            // frame because rawData[0] is 0, not 4, and err_tip(-7) follows.
            int dataLength = 0;

            // 根据连接模式接收数据
            if (helper.connectionMode == 2) {
                dataLength = helper.usbHost.recvServer(rawData, 6000);
            } else if (helper.connectionMode == 1) {
                dataLength = helper.bluetoothClient.recvRfid(rawData, 10000);
                DebugLog.info("\u84dd\u7259\u6570\u636e\u6574\u7406\u540e", "\u84dd\u7259\u6570\u636e\u6574\u7406\u540e");
                HexUtil.logHex(rawData, dataLength, "\u84dd\u7259\u6570\u636e\u6574\u7406\u540e", 'i');
                if (DebugLog.debugEnabled) {
                    System.out.println("\u84dd\u7259\u6570\u636e\u6574\u7406\u540e\u957f\u5ea6" + dataLength);
                }
            } else if (helper.connectionMode == 3) {
                dataLength = helper.uartCommunicator.recvServer(rawData, 3000);
            }

            // 解析数据包
            if (PacketCodec.parseFrame(rawData, dataLength, recvPayload, rawDataLen) == 0) {
                int payloadLen = rawDataLen[0];
                // Payloads shorter than 8 bytes are dropped without any error report.
                if (payloadLen >= 8) {
                    byte cmd = recvPayload[1];

                    switch (cmd) {
                        case 1:
                            // 透传数据
                            byte[] encryptedData = new byte[4096];
                            // Fully qualified to reach the encoder in the protocol package rather
                            // than this package's PacketCodec. Only encryptedLen bytes of its
                            // output are sent.
                            int encryptedLen = com.pelvobex.protocol.PacketCodec.encodePacket(recvPayload, payloadLen, SYDReaderHelper.deviceId,
                                    encryptedData, helper.sessionKey, false);

                            DebugLog.info("GetIdInfoUtil", "\u900f\u4f20\u6570\u636e");
                            helper.serverClient.send(encryptedData, 0, encryptedLen);

                            // Subtype 5 reports progress 82, and in mode 3 it also restarts the
                            // UART receive thread. Any other subtype reports 61.
                            if (recvPayload[2] == 5 && helper.connectionMode == 3) {
                                helper.handle_progress(82);
                                helper.uartCommunicator.startRecvThread_uart();
                            } else if (recvPayload[2] == 5) {
                                helper.handle_progress(82);
                            } else {
                                helper.handle_progress(61);
                            }
                            break;

                        case 6:
                            // 读卡响应
                            helper.handle_progress(41);
                            byte respType = recvPayload[2];
                            if (respType == 1) {
                                // Byte 5 carries the status, and any nonzero value takes the
                                // failure branch.
                                byte statusCode = recvPayload[5];
                                byte[] idBuffer = new byte[2048];

                                if (statusCode == 0) {
                                    // The card data skips the first 6 and last 3 payload bytes. A
                                    // 20-byte payload yields 11 bytes from index 6. With
                                    // payloadLen 8, the length -1 makes arraycopy throw, and the
                                    // outer catch turns that into err_tip(-11).
                                    System.arraycopy(recvPayload, 6, idBuffer, 0, payloadLen - 9);
                                    DebugLog.debug("GetIdInfoUtil", "\u5bfb\u5361\u83b7\u53d6\u5230\u7684\u6570\u636e\u4e3a :");

                                    HexUtil.logHex(idBuffer, payloadLen - 9, "GetIdInfoUtil", 'e');

                                    byte[] cmdBuffer = new byte[4096];
                                    CommandBuilder cardReader = helper.cardReader;
                                    int cmdLen = CommandBuilder.exchangeWithPayload(payloadLen - 9, idBuffer, cmdBuffer, helper.sessionKey);

                                    // A frame shorter than 8 bytes reports -7, and the send below
                                    // still runs.
                                    if (cmdLen < 8) {
                                        helper.err_tip(-7, false);
                                    }

                                    helper.serverClient.send(cmdBuffer, 0, cmdLen);
                                    helper.cancelled = true;
                                } else {
                                    // The result is set before err_tip, so a failed search leaves
                                    // result 10 behind.
                                    helper.result = 10;
                                    helper.err_tip(-4, false);
                                    DebugLog.info("GetIdInfoUtil",
                                            "\u5bfb\u5361\u5931\u8d25\uff0c\u8bf7\u653e\u7f6e\u8eab\u4efd\u8bc1\u540e\u91cd\u8bd5");
                                }
                            } else if (respType == 3) {
                                DebugLog.info("GetIdInfoUtil", "\u5173\u95ed\u5929\u7ebf" + recvPayload[5]);
                            }
                            break;
                    }
                }
            } else {
                helper.err_tip(-7, false);
            }
        } catch (Exception e) {
            helper.err_tip(-11, false);
            try {
                helper.serverClient.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            e.printStackTrace();
        }
    }
}
