/*
 * Runs a read loop on the shared executor that pulls raw chunks from readRaw and queues copies in
 * receiveBuffer, while send writes synchronously through writeRaw on the caller's thread and
 * receive hands out one queued chunk per call. A state value guarded by lock ties them together:
 * start comes before awaitRunning, and stopping takes requestStop, then something that makes
 * readRaw return, then awaitStopped.
 */
package com.pelvobex.reader.driver;

import com.pelvobex.reader.transport.ExecutorHolder;
import com.pelvobex.reader.transport.MessageQueue;

public abstract class DriverBase implements Driver, Runnable {
    private static final int BUFFER_SIZE = 1024;
    private final Object lock = new Object();
    /**
     * Values used: 0 stopped, 1 stop requested, 2 starting, 3 loop running.
     */
    private volatile int driverState = 0; // 维持driver的开关状态
    private MessageQueue receiveBuffer = new MessageQueue();
    private MessageQueue sendBuffer = new MessageQueue((byte) 0);


    /**
     * 底层驱动，写
     *
     * @return 写入的字节数
     */
    protected abstract int writeRaw(byte[] sendBuffer, int start, int length);

    /**
     * 底层驱动，读
     *
     * @return 读取的字节数，如果存在异常需要关闭连接的，返回-1
     */
    protected abstract int readRaw(byte[] cacheBuffer);

    public final boolean isLoopRunning() {
        return driverState == 3;
    }

    @Override
    public final boolean send(byte[] sendCache, int length) {
        boolean writeSuccess = false;
        // When the read loop is not running, nothing is written and false is returned.
        if (this.isLoopRunning()) {
            int writeSize = 0;
            // 检查接收缓冲区是否有累积的消息，如果有，把它们移到 sendBuffer 队列

            if (receiveBuffer.getSize() > 0) {
                sendBuffer.drainFrom(receiveBuffer);
            }

            // 开始发送当前信息
            while (writeSize < length) {
                // writeRaw may accept fewer bytes than asked; with a 64-byte limit, 150 bytes go
                // out as 64, 64 and 22. A zero or negative result ends the loop and the send
                // reports failure.
                int sz = writeRaw(sendCache, writeSize + 0, length - writeSize);
                if (sz <= 0) {
                    break;
                }
                writeSize += sz;
            }
            writeSuccess = writeSize >= length;
        }
        return writeSuccess;
    }

    @Override
    public final int receive(byte[] cb) {
        int readSize = 0;
        byte[] buffer = (byte[]) receiveBuffer.poll(); // run() 读取到的数据会加到 receiveBuffer 队列里
        if (buffer == null) {
            readSize = 0;
        } else {
            // cb must be at least as long as the queued chunk, otherwise arraycopy throws; an
            // empty queue yields 0 without touching cb.
            System.arraycopy(buffer, 0, cb, 0, buffer.length);
            readSize = buffer.length;
        }

        return readSize;
    }

    protected final void start() {
        synchronized (lock) {
            if (driverState == 3) {
                return;
            }
            // A pending stop request (1) is kept, so the submitted run sees it and exits at once.
            if (driverState != 1) {
                driverState = 2;
            }
        }
        ExecutorHolder.prepare();
        ExecutorHolder.executor().execute(this);
    }

    protected final void requestStop() {
        // The unlocked check skips locking when already stopped; the recheck under lock keeps a
        // run that has just finished from being set back to 1.
        if (driverState != 0) {
            synchronized (lock) {
                if (driverState != 0) {
                    driverState = 1;
                }
            }
        }
    }

    protected final void awaitRunning() {
        int outTime = 0;
        // Polls every 50 ms and gives up after the sleep that brings the total to 550 ms, so the
        // loop may still not be running on return.
        while (driverState != 3) {
            try {
                Thread.sleep(50L);
                outTime += 50;
                if (driverState != 3 && outTime <= 500) {
                    continue;
                }
                break;
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                break;
            }
        }
    }

    protected final void awaitStopped() {
        int outTime;
        synchronized (lock) {
            // Same 50 ms polling as awaitRunning, bounded at about 550 ms.
            if (driverState == 0) {
                return;
            }
            outTime = 0;
        }

        while (!(driverState == 0)) {
            try {
                Thread.sleep(50L);
                outTime += 50;
                if (!(driverState == 0) && outTime <= 500) {
                    continue;
                }
                break;
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                break;
            }
        }
    }

    public void run() {
        synchronized (lock) {
            // Running is entered only if no stop was requested between start and the task actually
            // beginning.
            if (driverState	!= 1) {
                driverState = 3;
            }
        }
        byte[] buf = new byte[BUFFER_SIZE];

        int readSize;
        while (driverState == 3) {
            // A negative read ends the loop; a positive one is copied into an array of exactly
            // that size, since buf is reused on every pass.
            readSize = this.readRaw(buf);
            if (readSize < 0) {
                break;
            }

            if (readSize != 0) {
                if (readSize > 0) {
                    byte[] receiveData = new byte[readSize];
                    System.arraycopy(buf, 0, receiveData, 0, readSize);

                    this.receiveBuffer.offer(receiveData);
                }
                continue;
            }

            // A zero-byte read waits 100 ms before polling again; an interrupt ends the loop.
            try {
                Thread.sleep(100L);
                continue;
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            break;
        }

        if (driverState == 3) {
            synchronized (lock) {
                driverState = 0;
            }
        } else {
            synchronized (lock) {
                driverState = 0;
            }
        }
    }
}
