/*
 * Runs a card-read transaction for an OtgCardReader on a daemon thread, relaying frames between a
 * server ConnectAttempt and the card over a TransportLink. It connects first, then opens the card,
 * either with a 0x90 frame through transceive or, when manager.supported is true, through
 * Reader.read_cmcc0. It then loops, sending each card frame to the server and passing each server
 * reply back to the card. Outcomes go into manager.result and progress codes 10 to 16 go to
 * manager.stateListener. On every exit, all waiters on manager.sessionLock are notified.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.bluetooth.Reader;
import com.renletro.util.HexUtil;
import com.renletro.frame.CommandFrame;

import java.io.IOException;

class OtgReaderTransThread extends Thread {
    final OtgCardReader manager;
    private long elapsedMillis;
    private long baseDelay;
    private TransportLink driver;
    private ConnectAttempt connection;

    public OtgReaderTransThread(OtgCardReader manager, TransportLink driver, ConnectAttempt connect) {
        this.manager = manager;
        setName("Reader-Trans");
        setDaemon(true);
        this.driver = driver;
        connection = connect;
    }

    private void setElapsedMillis(long elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
    }

    /**
     * Returns the timed -92 round trip once it has been set. When elapsedMillis is -1 it
     * substitutes baseDelay plus 150, so 40 becomes 190, and it stays -1 when baseDelay is -1.
     */
    final long getElapsedMillis() {
        if (this.elapsedMillis == -1L) {
            if (this.baseDelay == -1L) {
                this.elapsedMillis = -1L;
            } else {
                this.elapsedMillis = (this.baseDelay + 150L);
            }
        }
        return this.elapsedMillis;
    }

    /**
     * The outcome lives on the manager, so this reads manager.result rather than a field of the
     * thread.
     */
    int getResult() {
        return this.manager.result;
    }

    @Override
    public void run() {
        try {
            int rc = connection.connect(manager.managerInfo);
            ReaderLog.writeLog("connect sam result: " + rc);
            // Any positive connect code becomes -11. A negative one becomes -9 and is reported
            // through manager.readerService.serverError. Only 0 continues.
            if (rc > 0) {
                manager.result = -11;
            } else if (rc < 0) {
                manager.result = -9;
                manager.readerService.serverError(connection.getServerInfo(), 0);
            } else {
                // decodeListener is optional; when it is set, it receives the host and port of the
                // server that connected.
                if (manager.decodeListener != null)
                    manager.decodeListener.getThisServer(connection.getServerInfo().host(),
                            connection.getServerInfo().port());
                manager.stateListener.stateChanged(10);
                CommandFrame writeframe = null;
                // Without supported, the card is opened by transceiving a frame with command 0x90
                // and param 0. With supported, the bytes from Reader.read_cmcc0 are wrapped in a
                // new frame.
                if(!manager.supported){
                    // 拼包
                    CommandFrame frame = new CommandFrame();
                    frame.setCommand((byte)0x90).setParam((byte) 0x00);
                    // 发送
                    writeframe = driver.transceive(frame);
                }else{
                    // 拼包
                    CommandFrame frame = new CommandFrame();
                    frame.setData(Reader.read_cmcc0(driver));
                    writeframe = frame;
                }
                // The open counts as successful only for a status-0 frame whose data is neither
                // empty nor exactly 2 bytes long. Any other result sets -8 and logs either the
                // frame data or a null marker.
                if(writeframe != null && writeframe.getStatus() == 0 && writeframe.getData() != null && writeframe.getData().length != 0 && writeframe.getData().length != 2) {
                    System.out.println("打开身份证: 成功");
                    ReaderLog.writeLog("打开身份证: 成功");
                    int i = 0;
                    // The loop runs at most 21 passes, with i going from 0 through 20. If no
                    // terminal frame arrives by then, it breaks out and leaves manager.result
                    // unchanged.
                    while (true) {
                        if (i <= 20) {
                            i++;
                            manager.stateListener.stateChanged(11);
                            long start = System.currentTimeMillis();
                            CommandFrame resFrame = connection.transmitFrame(writeframe);
                            if (resFrame != null) {
                                ReaderLog.writeLog("CMD:" + Integer.toHexString(resFrame.getCommand()&0xff) + ","
                                        + "SAM resStatus:" + (resFrame == null ? null : resFrame.getStatus()));
                                Log.i("OTGReaderDrvier", "CMD:" + Integer.toHexString(resFrame.getCommand()&0xff) + ",SAM resStatus:" + resFrame.getStatus() + ",pkgLen:" + resFrame.getLength());
                            }
                            if (resFrame == null) {
                                manager.result = -3;
                                ReaderLog.writeLog("服务器处理失败：ERR_NET_ERROR");
                                return;
                            }
                            // A nonzero server status or command -1 ends the transaction with -5,
                            // and a null reply ends it with -3.
                            if (resFrame.getStatus() != 0) {
                                manager.result = -5;
                                ReaderLog.writeLog("服务器处理失败：ERR_SAM_ERROR");
                                return;
                            }
                            if (resFrame.getCommand() == -1) {
                                manager.result = -5;
                                return;
                            }
                            if (resFrame.getCommand() == -92) {
                                manager.stateListener.stateChanged(12);
                                ReaderLog.writeLog("服务器处理：STATE_AUTH_ID");
                            }
                            if (resFrame.getCommand() == -91) {
                                manager.stateListener.stateChanged(14);
                                ReaderLog.writeLog("服务器处理：STATE_READ_INFO");
                            }
                            // Commands -14, -13 and -12 end the transaction. -14 and -12 go to
                            // manager.parseIdCard, and -13 stores the data as UTF-8 text in
                            // manager.lastMessage.
                            if (resFrame.getCommand() == -14) {
                                ReaderLog.writeLog("身份证识别成功");
                                manager.stateListener.stateChanged(16);
                                if (resFrame.getStatus() == 0) {
                                    this.manager.parseIdCard(resFrame);
                                    manager.result = 0;
                                } else {
                                    manager.result = -5;
                                }
                                return;
                            }
                            if (resFrame.getCommand() == -13) {
                                manager.stateListener.stateChanged(16);
                                if (resFrame.getStatus() == 0) {
                                    ReaderLog.writeLog("身份证识别成功");
                                    manager.lastMessage = new String(resFrame.getData(), "UTF-8");
                                    manager.result = 0;
                                    // After a -13 success with supported set, a 5-byte command is
                                    // sent to the reader, unless readerSerial is empty or equals
                                    // X-SR ignoring case.
                                    if (this.manager.supported && !manager.readerSerial.equals("") && !manager.readerSerial.equalsIgnoreCase("X-SR")){
                                        // 向阅读器发送蓝牙指令
                                        byte[] paramBytes = new byte[]{(byte) 0x0b, (byte) 0x00, (byte) 0x00, (byte) 0x05, (byte) 0x00};
                                        driver.send_cmd_to_reader(paramBytes);
                                    }
                                } else {
                                    ReaderLog.writeLog("身份证识别失败:SAM处理失败");
                                    manager.result = -5;
                                }
                                return;
                            }
                            if (resFrame.getCommand() == -12) {
                                manager.stateListener.stateChanged(16);
                                if (resFrame.getStatus() == 0) {
                                    ReaderLog.writeLog("身份证识别成功");
                                    this.manager.parseIdCard(resFrame);
                                    manager.result = 0;
                                } else {
                                    ReaderLog.writeLog("身份证识别失败:SAM处理失败");
                                    manager.result = -5;
                                }
                                return;
                            }
                            // Only without supported is the server frame transceived to the card
                            // here. With supported, the card exchange happens below through
                            // read_cmcc2 or read_cmcc3, which replace the frame's data in place.
                            if(!manager.supported) {
                                resFrame = driver.transceive(resFrame);
                                ReaderLog.writeLog("CMD:" + Integer.toHexString(resFrame.getCommand()&0xff) + ","
                                        + "Reader resStatus:" + (resFrame == null ? null : resFrame.getStatus()));
                                Log.i("OTGReaderDrvier", "CMD:" + Integer.toHexString(resFrame.getCommand()&0xff) + ",Reader resStatus:" + resFrame.getStatus() + ",pkgLen:" + resFrame.getLength());
                                if (resFrame == null || resFrame.getStatus() != 0) {
                                    manager.result = -6;
                                    ReaderLog.writeLog("其他阅读器错误");
                                    return;
                                }
                            }
                            // The delay is timed only on the -92 step, and it covers both the
                            // server round trip and the card exchange since start.
                            if (resFrame.getCommand() == -92) {
                                if(this.manager.supported){
                                    resFrame.setData(Reader.read_cmcc2(driver,resFrame.getData()));
                                }
                                setElapsedMillis(System.currentTimeMillis() - start);
                                ReaderLog.writeLog("服务器处理：STATE_AUTH_ID_SAM");
                                manager.stateListener.stateChanged(13);
                            }
                            if (resFrame.getCommand() == -91) {
                                if(this.manager.supported){
                                    resFrame.setData(Reader.read_cmcc3(driver,resFrame.getData()));
                                }
                                ReaderLog.writeLog("服务器处理：STATE_READ_INFO_SAM");
                                manager.stateListener.stateChanged(15);
                            }
                            // The card's frame, or the server frame with card data substituted,
                            // becomes the next frame sent to the server.
                            writeframe = resFrame;
                        } else {
                            break;
                        }
                    }
                }
                else {
                    manager.result = -8;
                    System.out.println("打开身份证: 失败");
                    ReaderLog.writeLog("打开身份证: 失败");
                    if ((writeframe != null) && (writeframe.getData().length > 0)) {
                        Log.e("OTGReaderDrvier", HexUtil.toHex(writeframe.getData(), 0, 0, writeframe.getData().length));
                        ReaderLog.writeLog(new String(writeframe.getData()));
                    }
                    else{
                        Log.e("OTGReaderDrvier","OPENID REUTN NULL");
                        ReaderLog.writeLog("OPENID REUTN NULL");
                    }
                }
            }
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            manager.result = -6;
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            manager.result = -6;
            return;
        } finally {
            // Waiters on manager.sessionLock are notified on every exit, including the early
            // returns inside the loop.
            synchronized (this.manager.sessionLock) {
                manager.sessionLock.notifyAll();
            }
        }
    }
}
