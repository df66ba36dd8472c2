/*
 * Handles one server reply on its own thread, started by the helper each time server data arrives.
 * It reads the raw reply from the owner's connection and decodes it into a card-data record with a
 * tag-value store. It then updates the owner's shared fields, which the polling loop in
 * readCardWithIntent watches. A nonzero result in tag 0201 records an error and sets state 4, and
 * a reservation acknowledgement sets state 2. A relayed frame of type 2 goes to the card through
 * sendNfc, while a type-4 frame with status 0 fills the identity card, sets nfcStatus to 1 and
 * closes the connection.
 */
package com.pelvobex.nfc;

import com.pelvobex.SYDReader.CardData;
import com.pelvobex.SYDReader.DebugLog;
import com.pelvobex.SYDReader.HexUtil;
import com.pelvobex.SYDReader.IdCardInfo2;
import com.pelvobex.SYDReader.IdentityCardZ;
import com.pelvobex.SYDReader.NfcBReader;
import com.pelvobex.SYDReader.SYDReaderHelper;
import com.pelvobex.SYDReader.TlvStore;
import com.pelvobex.protocol.PacketCodec;

import java.io.IOException;

/**
 * Holds only the helper whose connection, state and result fields it reads and writes; each
 * instance parses exactly one reply.
 */
final class ResponseParser
implements Runnable
{
    final SYDnfcReaderHelper owner;

    ResponseParser(SYDnfcReaderHelper helper)
    {
        owner = helper;
    }

    @Override
    public final void run()
    {
        try
        {
            byte buffer[] = new byte[4096];
            int length = owner.connection.recFromServer(buffer);
            byte data[] = new byte[length];
            // The copy trims the read buffer to the count recFromServer returned, so decodePacket
            // sees only the received bytes and no trailing zeros.
            System.arraycopy(buffer, 0, data, 0, length);
            CardData card = PacketCodec.decodePacket(data);
            TlvStore store = card.getStore();
            // Tag 0201 carries the result code, so a reply without it counts as an error: code -7
            // and state 4, which the read loop turns into a new reservation attempt.
            if(!store.containsTag("0201"))
            {
                owner.err_tip(-7, true);
                DebugLog.error("0201(0)", "\u7F3A\u5C11\u5FC5\u8981\u7684\u56DE\u5E94\u5355\u5143");
                owner.state = 4;
            } else
            {
                byte result[] = store.getValue("0201");
                // The first four bytes form the result code kept on the owner; a value shorter
                // than four bytes throws here and ends up in the generic handler below (state 5,
                // code -6).
                owner.resultCode = HexUtil.bytesToInt(new byte[] {result[0], result[1], result[2], result[3]});
                if(owner.resultCode != 0)
                {
                    // Bytes after the code hold a one-byte length followed by that many GBK bytes
                    // of message, e.g. result[4] = 3 copies bytes 5 to 7; if the length exceeds
                    // what follows, arraycopy throws and the catch still reports -7.
                    if(result.length > 4)
                    {
                        try
                        {
                            int messageLen = result[4] & 255;
                            byte message[] = new byte[messageLen];
                            System.arraycopy(result, 5, message, 0, messageLen);
                            DebugLog.error("0201(1)", new String(message, "GBK"));
                            owner.err_tip(-7, false);
                        }
                        catch(Exception e)
                        {
                            owner.err_tip(-7, false);
                            DebugLog.error("0201(2)", "\u4EA4\u6613\u5931\u8D25,\u672A\u77E5\u5931\u8D25\u4FE1\u606F" + e.getMessage());
                            e.printStackTrace();
                        }
                        owner.state = 4;
                    } else
                    {
                        // With no message, the error code depends on how far the read got:
                        // progress at or above 82 (such as the 90 reported by ServerConnectTask)
                        // gives -5, while the 8 or 15 set by readCardWithIntent gives -12.
                        if(owner.progress >= 82)
                        {
                            owner.err_tip(-5, false);
                        } else
                        {
                            owner.err_tip(-12, false);
                        }
                        owner.state = 4;
                    }
                } else
                if(!card.getFirstValue().equals("00") || !card.getSecondValue().equals("11"))
                {
                    // The server's session ID is kept so that later packets, including those built
                    // by ServerConnectTask, carry it.
                    owner.sessionId = card.getThirdValue();
                    // A "01"/"01" reply acknowledges the reservation; state 2 lets the inner loop
                    // of readCardWithIntent go on to send the read request.
                    if(card.getFirstValue().equals("01") && card.getSecondValue().equals("01"))
                    {
                        owner.state = 2;
                        SYDReaderHelper.readState = 2;
                        DebugLog.info("", "\u9884\u5360\u6210\u529F");
                    } else
                    if(!store.containsTag("0102") && !store.containsTag("0101"))
                    {
                        owner.err_tip(-5, false);
                        DebugLog.info("", "\u5E73\u53F0\u8FD4\u56DE\u547D\u4EE4\u975E\u6CD5");
                    } else
                    {
                        byte payload[];
                        if(store.containsTag("0102"))
                        {
                            payload = store.getValue("0102");
                        } else
                        {
                            payload = store.getValue("0101");
                        }
                        int payloadLen = payload.length;
                        byte frame[] = new byte[4096];
                        System.arraycopy(payload, 0, frame, 0, payloadLen);
                        // Payloads shorter than 8 bytes are dropped without touching state; byte 1
                        // of the frame selects the action.
                        if(payloadLen >= 8)
                        {
                            switch(frame[1])
                            {
                            case 2:
                            {
                                byte out[] = new byte[4096];
                                System.arraycopy(frame, 0, out, 0, payloadLen);
                                // Type 2 forwards the whole frame to sendNfc, which exchanges the
                                // command with the card and queues the card's answer for the
                                // server; a false result ends the session with state 5 and -7.
                                if(!owner.sendNfc(out, 0, payloadLen))
                                {
                                    owner.state = 5;
                                    owner.err_tip(-7, true);
                                }
                                break;
                            }

                            case 4:
                                // Type 4 carries the final outcome in byte 5: 1 records -7 without
                                // changing state, 0 means card data follows, and any other value
                                // does nothing.
                                if(frame[5] == 1)
                                {
                                    DebugLog.error("", "----------\u6A21\u5757\u53F704,\u8FD4\u56DE\u9519\u8BEF----------");
                                    owner.err_tip(-7, false);
                                } else
                                if(frame[5] == 0)
                                {
                                    owner.handle_progress(95);
                                    // The parsed fields are copied into a new identity card, the
                                    // photo into a fresh array, and the birth date and validity
                                    // period are reformatted by the owner's formatBirth and
                                    // formatPeriod.
                                    IdCardInfo2 info = IdCardInfo2.parseCard(frame);
                                    owner.identityCard = new IdentityCardZ();
                                    owner.identityCard.address = info.address;
                                    owner.identityCard.authority = info.issuer;
                                    owner.identityCard.avatar = new byte[info.photo.length];
                                    System.arraycopy(info.photo, 0, owner.identityCard.avatar, 0, info.photo.length);
                                    owner.identityCard.birth = owner.formatBirth(info.birthDate);
                                    owner.identityCard.cardNo = info.idNumber;
                                    owner.identityCard.ethnicity = info.nation;
                                    owner.identityCard.name = info.name;
                                    owner.identityCard.period = owner.formatPeriod(info.validPeriod);
                                    owner.identityCard.sex = info.gender;
                                    owner.identityCard.mStCode = 0;
                                    // The session key is copied into dn only when it has been set.
                                    if(NfcBReader.sessionKey != null)
                                    {
                                        owner.identityCard.dn = NfcBReader.sessionKey;
                                        DebugLog.error("nfcpro", "mIdentityCard.dn" + owner.identityCard.dn);
                                    }
                                    // identityCard is assigned before this volatile write, so the
                                    // read loop that observes nfcStatus 1 also observes the filled
                                    // card and returns it.
                                    owner.nfcStatus = 1;
                                    SYDReaderHelper.readState = 3;
                                    // If close throws, the IOException handler sets state 5 and
                                    // -7, but nfcStatus is already 1, so the read loop still
                                    // returns the filled card.
                                    owner.connection.close();
                                }
                                break;

                            default:
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch(IOException e)
        {
            // Failures reading the reply or sending to the card end the session: state 5 stops the
            // polling loop, which returns with code -7.
            DebugLog.info("", " nfc \u5F02\u5E38\u8D85\u65F62222...");
            owner.state = 5;
            owner.err_tip(-7, true);
            e.printStackTrace();
        }
        catch(Exception e)
        {
            // Any other exception, such as a short or malformed reply, also ends the session, with
            // code -6.
            owner.state = 5;
            owner.err_tip(-6, false);
            e.printStackTrace();
        }
    }
}
