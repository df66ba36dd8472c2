/*
 * Handles one platform reply: it receives a packet from the server link, decodes its TLV units,
 * and then records a pre-occupation, forwards a reader command, fills in the identity card from a
 * module-04 result, or reports an error. The active USB, Bluetooth or UART link carries any
 * forwarded command. There is no return value; outcomes land in shared helper fields (step,
 * readState, sessionKey, identityCard, result) and in err_tip calls.
 */
package com.pelvobex.SYDReader;

// 卡片响应任务 - 处理平台返回的数据并转发给读卡器
final class CardResponseTask implements Runnable {
    /**
     * Shared reader state; the task reads its links and writes its progress fields.
     */
    final SYDReaderHelper helper;

    CardResponseTask(SYDReaderHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        try {
            byte[] responseBuffer = new byte[4096];
            // Receives up to 4096 bytes; responseLen sizes the exact copy below, so the decoder
            // never sees the unused tail of the buffer.
            int responseLen = helper.serverClient.recFromServer(responseBuffer);

            byte[] responseData = new byte[responseLen];
            System.arraycopy(responseBuffer, 0, responseData, 0, responseLen);
            CardData cardData = com.pelvobex.protocol.PacketCodec.decodePacket(responseData);
            TlvStore tlvStore = cardData.getStore();

            // Unit 0201 carries the status; without it the reply cannot be judged, so the session
            // ends with step 4.
            if (!tlvStore.containsTag("0201")) {
                helper.err_tip(-7, false);
                DebugLog.error("0201(0)", "缺少必要的回应单元");
                helper.step = 4;
                return;
            }

            byte[] tag0201Data = tlvStore.getValue("0201");
            // The first four bytes of 0201 form the status: zero selects the command path, and any
            // other value is a failure report handled further down.
            helper.protocolVersion = HexUtil.bytesToInt(new byte[]{tag0201Data[0], tag0201Data[1], tag0201Data[2], tag0201Data[3]});

            if (helper.protocolVersion == 0) {
                // Status pair 00/11 is ignored outright, leaving sessionKey and step unchanged.
                if (cardData.getFirstValue().equals("00") && cardData.getSecondValue().equals("11")) {
                    return;
                }
                // Kept so CommandBuilder.exchange can use it once the module-04 result arrives.
                helper.sessionKey = cardData.getThirdValue();
                // 01/01 marks a successful pre-occupation, and both readState and step move to 2.
                if (cardData.getFirstValue().equals("01") && cardData.getSecondValue().equals("01")) {
                    SYDReaderHelper.readState = 2;
                    helper.step = 2;
                    DebugLog.info("", "预占成功");
                    return;
                } else if (tlvStore.containsTag("0102") || tlvStore.containsTag("0101")) {
                    byte[] commandData;
                    // 0102 takes priority when both command units are present.
                    if (tlvStore.containsTag("0102")) {
                        commandData = tlvStore.getValue("0102");
                    } else {
                        commandData = tlvStore.getValue("0101");
                    }
                    int commandLen = commandData.length;
                    byte[] command = new byte[4096];
                    // Commands under 8 bytes or over 4096 are dropped silently, because command[5]
                    // and the fixed buffer need that range.
                    if (commandLen < 8 || commandLen > command.length) {
                        return;
                    }
                    System.arraycopy(commandData, 0, command, 0, commandLen);
                    int frameLen;
                    // command[1] selects the module: 2 passes the command through to the reader, 4
                    // carries the card result, and any other value is ignored.
                    switch (command[1]) {
                        case 2:
                            byte[] readerCommand = new byte[4096];
                            frameLen = PacketCodec.buildFrame(command, commandLen, readerCommand);
                            // connectionMode picks the link: 2 USB, 1 Bluetooth, 3 UART. A failed
                            // USB or Bluetooth send reports -6 and closes that link, while the
                            // UART send result is not checked.
                            if (helper.connectionMode == 2) {
                                if (helper.usbHost != null && !helper.usbHost.send(readerCommand, 0, frameLen)) {
                                    helper.err_tip(-6, false);
                                    helper.usbHost.close();
                                }
                            } else if (helper.connectionMode == 1) {
                                if (helper.bluetoothClient != null && !helper.bluetoothClient.send(readerCommand, 0, frameLen)) {
                                    helper.err_tip(-6, false);
                                    helper.bluetoothClient.closeDevice();
                                }
                            } else if (helper.connectionMode == 3 && helper.uartCommunicator != null) {
                                helper.uartCommunicator.send(readerCommand, 0, frameLen);
                            }
                            break;
                        case 4:
                            // Byte 5 is the module's result flag: 1 reports -7, 0 is success, and
                            // other values fall through to a silent return.
                            if (command[5] == 1) {
                                DebugLog.error("", "----------模块号04,返回错误----------");
                                helper.err_tip(-7, false);
                                return;
                            } else if (command[5] == 0) {
                                helper.handle_progress(95);
                                // Parsed fields are copied into the helper's card; the photo goes
                                // into a new array, so avatar does not share idCardInfo2's buffer.
                                IdCardInfo2 idCardInfo2 = IdCardInfo2.parseCard(command);
                                helper.identityCard.address = idCardInfo2.address;
                                helper.identityCard.authority = idCardInfo2.issuer;
                                helper.identityCard.avatar = new byte[idCardInfo2.photo.length];
                                System.arraycopy(idCardInfo2.photo, 0, helper.identityCard.avatar, 0, idCardInfo2.photo.length);
                                helper.identityCard.birth = helper.formatBirth(idCardInfo2.birthDate);
                                helper.identityCard.cardNo = idCardInfo2.idNumber;
                                helper.identityCard.ethnicity = idCardInfo2.nation;
                                helper.identityCard.name = idCardInfo2.name;
                                helper.identityCard.period = helper.formatPeriod(idCardInfo2.validPeriod);
                                helper.identityCard.sex = idCardInfo2.gender;
                                helper.identityCard.mStCode = 0;
                                byte[] exchangeCommand = new byte[4096];
                                CommandBuilder commandBuilder = helper.cardReader;
                                // Builds the exchange command from the saved sessionKey and sends
                                // it over the link chosen by connectionMode.
                                int exchangeLen = CommandBuilder.exchange(exchangeCommand, helper.sessionKey);
                                if (helper.connectionMode == 2) {
                                    helper.usbHost.send(exchangeCommand, 0, exchangeLen);
                                } else if (helper.connectionMode == 1) {
                                    helper.bluetoothClient.send(exchangeCommand, 0, exchangeLen);
                                } else if (helper.connectionMode == 3) {
                                    DebugLog.error("GetIdInfoUtil", "当前发送数据为 :");
                                    HexUtil.logHex(exchangeCommand, exchangeLen, "GetIdInfoUtil", 'e');
                                    helper.uartCommunicator.send(exchangeCommand, 0, exchangeLen);
                                }
                                // result = 1 marks a completed read before the helper is closed.
                                helper.result = 1;
                                helper.close();
                            }
                            return;
                    }
                    return;
                } else {
                    // A reply with neither pre-occupation nor a command unit is reported as an
                    // illegal command, and step is left as it was.
                    helper.err_tip(-5, false);
                    DebugLog.info("", "平台返回命令非法");
                    return;
                }
            }

            // A failure status with no message bytes: progress of 82 or more (for example 90)
            // reports -5, and anything lower (for example 50) reports -12.
            if (tag0201Data.length <= 4) {
                if (helper.progress >= 82) {
                    helper.err_tip(-5, false);
                    helper.step = 4;
                    return;
                } else {
                    helper.err_tip(-12, false);
                    helper.step = 4;
                    return;
                }
            }

            try {
                // Byte 4 is an unsigned message length from 0 to 255; for 0x0A the GBK text is
                // bytes 5 to 14. A 0201 shorter than that makes arraycopy throw, which reaches the
                // catch below with the same -7.
                int msgLen = tag0201Data[4] & 0xFF;
                byte[] msgBytes = new byte[msgLen];
                System.arraycopy(tag0201Data, 5, msgBytes, 0, msgLen);
                String errorMsg = new String(msgBytes, "GBK");
                DebugLog.error("0201(1)", errorMsg);
                helper.err_tip(-7, false);
            } catch (Exception e) {
                helper.err_tip(-7, false);
                DebugLog.error("0201(2)", "交易失败,未知失败信息" + e.getMessage());
                e.printStackTrace();
            }
            // Both message paths end the session with step 4.
            helper.step = 4;
        } catch (Exception e) {
            // Any other failure, such as a receive or decode exception, reports -6 without
            // touching step.
            helper.err_tip(-6, false);
            e.printStackTrace();
        }
    }
}
