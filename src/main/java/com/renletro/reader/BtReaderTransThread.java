/*
 * Runs one card-read transaction on a daemon thread. It opens the card through CardSession,
 * connects a ConnectAttempt with the driver's ManagerInfo, then relays frames between the server
 * and the card until a terminal frame arrives, an error occurs, or driver.finished becomes true.
 * Progress goes to driver.stateListener as codes 10 to 16, and the outcome is left in result,
 * which getResultCode returns. The finally block notifies all waiters on driver.threadLock
 * whatever the outcome, and getNetDelay gives either the timed -92 round trip or the server
 * priority plus 150.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.util.HexUtil;
import com.renletro.frame.CommandFrame;

class BtReaderTransThread extends Thread {
    final ReaderDriver driver;
    /**
     * result starts at -6 and keeps that value if the loop exits because driver.finished became
     * true, or if an exception is thrown before any code is set.
     */
    int result = -6;
    private ConnectAttempt connection;
    private CardSession cardSession;
    /**
     * -1 means no round trip has been timed yet; priority is copied from the server info once, in
     * the constructor.
     */
    private long elapsedMillis = -1L;
    private long priority = -1L;

    public BtReaderTransThread(ReaderDriver device, CardSession session, ConnectAttempt connect) {
        driver = device;
        setName("Reader-Trans");
        priority = connect.getServerInfo().priority();
        setDaemon(true);
        this.cardSession = session;
        connection = connect;
    }

    private void setElapsedMillis(long elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
    }

    /**
     * Fills elapsedMillis lazily: with no timed value, a priority of 50 yields 200, and a priority
     * of -1 leaves it at -1. Once set, the value is returned unchanged on later calls.
     */
    final long getNetDelay() {
        if (elapsedMillis == -1L) {
            if (priority == -1L) {
                elapsedMillis = -1L;
            } else {
                elapsedMillis = (priority + 150L);
            }
        }
        return elapsedMillis;
    }

    int getResultCode() {
        return result;
    }

    public void run() {
        try {
            driver.stateListener.stateChanged(10);
            CommandFrame writeframe = cardSession.openId();
            // The open step must return a status-0 frame with non-empty data, because that frame
            // is the first one sent to the server. Otherwise result is -8 and no connection is
            // attempted.
            if(writeframe == null || writeframe.getStatus()!=0 || writeframe.getData() == null || writeframe.getData().length == 0){
                result = -8;
                ReaderLog.writeLog("打开身份证: 失败");
                return;
            } else {
                ReaderLog.writeLog("打开身份证: 成功");
            }
            int rc = connection.connect(driver.managerInfo);
            ReaderLog.writeLog("connect sam result: " + rc);
            // A positive connect code is passed through as result. A negative one becomes -9 and
            // is reported to driver.callback.serverError. Only 0 starts the relay loop.
            if (rc > 0) {
                result = rc;
            } else if (rc < 0) {
                result = -9;
                driver.callback.serverError(connection.getServerInfo(), 0);
            } else {
                // Each pass sends the current frame to the server and handles the reply; the loop
                // also stops when driver.finished is set, leaving result at its current value.
                while (!driver.finished) {
                    driver.stateListener.stateChanged(11);
                    long start = System.currentTimeMillis();
                    CommandFrame resFrame = connection.transmitFrame(writeframe);
                    if (resFrame != null) {
                        ReaderLog.writeLog("CMD:" + Integer.toHexString(resFrame.getCommand()&0xff) + ","
                                + "SAM resStatus:" + (resFrame == null ? null : resFrame.getStatus()));
                        Log.i("BTReaderDriver", "CMD:" + Integer.toHexString(resFrame.getCommand()&0xff) + ",SAM resStatus:" + resFrame.getStatus());
                    }
                    if (resFrame == null) {
                        result = -3;
                        ReaderLog.writeLog("服务器处理失败：ERR_NET_ERROR");
                        return;
                    }
                    // A server reply with nonzero status or command -1 ends the transaction with
                    // -5, and a null reply ends it with -3.
                    if (resFrame.getStatus() != 0) {
                        result = -5;
                        ReaderLog.writeLog("服务器处理失败：ERR_SAM_ERROR");
                        return;
                    }

                    if (resFrame.getCommand() == -1) {
                        result = -5;
                        return;
                    }

                    // For command -92, the time since sending is recorded as the network delay
                    // before the frame goes to cardSession.authId. The card's reply replaces
                    // resFrame, so the checks below inspect the card's frame rather than the
                    // server's.
                    if (resFrame.getCommand() == -92) {
                        long delay = System.currentTimeMillis() - start;
                        setElapsedMillis(delay);
                        ReaderLog.writeLog("服务器延迟：" + delay + "ms");
                        driver.stateListener.stateChanged(12);
                        ReaderLog.writeLog("服务器处理：STATE_AUTH_ID");
                        resFrame = cardSession.authId(resFrame);
                    }

                    if (resFrame.getCommand() == -91) {
                        driver.stateListener.stateChanged(14);
                        ReaderLog.writeLog("服务器处理：STATE_READ_INFO");
                        resFrame = cardSession.readInfo(resFrame);
                    }
                    // Commands -14, -13 and -12 end the transaction. -14 and -12 are parsed by
                    // driver.parseIdInfo, and -13 stores the data as UTF-8 text in
                    // driver.resultText. A nonzero status in any of them gives -5.
                    if (resFrame.getCommand() == -14) {
                        driver.stateListener.stateChanged(16);
                        if (resFrame.getStatus() == 0) {
                            ReaderLog.writeLog("身份证识别成功");
                            this.driver.parseIdInfo(resFrame);
                            result = 0;
                        } else {
                            ReaderLog.writeLog("身份证识别失败:SAM处理失败");
                            result = -5;
                        }
                        return;
                    }
                    if (resFrame.getCommand() == -13) {
                        driver.stateListener.stateChanged(16);
                        if (resFrame.getStatus() == 0) {
                            ReaderLog.writeLog("身份证识别成功");
                            driver.resultText = new String(resFrame.getData(),"UTF-8");
                            result = 0;
                        } else {
                            ReaderLog.writeLog("身份证识别失败:SAM处理失败");
                            result = -5;
                        }
                        return;
                    }
                    if (resFrame.getCommand() == -12) {
                        driver.stateListener.stateChanged(16);
                        if (resFrame.getStatus() == 0) {
                            ReaderLog.writeLog("身份证识别成功");
                            this.driver.parseIdInfo(resFrame);
                            result = 0;
                        } else {
                            ReaderLog.writeLog("身份证识别失败:SAM处理失败");
                            result = -5;
                        }
                        return;
                    }

                    ReaderLog.writeLog(HexUtil.toHex(resFrame.getData(), 0, 0, resFrame.getData().length));
                    // After the card step, a nonzero status ends the loop with -6; otherwise the
                    // frame becomes the next one sent to the server.
                    if (resFrame == null || resFrame.getStatus() != 0) {
                        result = -6;
                        ReaderLog.writeLog("其他阅读器错误");
                        return;
                    }

                    ReaderLog.writeLog("CMD:" + Integer.toHexString(resFrame.getCommand()&0xff) + ","
                            + "Reader resStatus:" + (resFrame == null ? null : resFrame.getStatus()));
                    Log.i("BTReaderDriver", "CMD:" + Integer.toHexString(resFrame.getCommand()&0xff) + ",Reader resStatus:" + resFrame.getStatus());
                    // States 13 and 15 are reported when the frame about to be forwarded carries
                    // command -92 or -91.
                    if (resFrame.getCommand() == -92) {
                        ReaderLog.writeLog("服务器处理：STATE_AUTH_ID_SAM");
                        driver.stateListener.stateChanged(13);
                    }
                    if (resFrame.getCommand() == -91) {
                        ReaderLog.writeLog("服务器处理：STATE_READ_INFO_SAM");
                        driver.stateListener.stateChanged(15);
                    }
                    writeframe = resFrame;
                }
            }
        } catch (Exception ex) {
            // Exceptions are only printed, so result keeps whatever value it had when the error
            // occurred.
            ex.printStackTrace();
        } finally {
            // Waiters on driver.threadLock are woken on every exit path, including the early
            // returns and exceptions.
            synchronized (driver.threadLock) {
                driver.threadLock.notifyAll();
            }
        }
    }
}
