/*
 * Drives a USB link to the reader through one of two back ends chosen by the static usbVersion.
 * Value 1 uses the static ReaderApi calls, and value 0 uses an FTDriver serial port opened at
 * 115200 baud. getUsbVersion must run first, and for the serial back end setmFTDriver must supply
 * a driver. Connect then opens the link, clears the 4096-byte receive ring buffer and starts a
 * UsbReadThread. Bytes added with appendRecvByte are taken out one at a time by the recvServer
 * methods, which rebuild frames within a timeout. Failures go through reportError, which sets
 * hasError and posts a message to the handler.
 */
package com.pelvobex.SYDReader;

import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;

import com.pelvobex.reader.ReaderApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.ksksue.driver.serial.FTDriver;

public class UsbHost
{

    boolean connected;
    /**
     * volatile so that a write made by one thread, such as in close or reportError, is seen by
     * others without locking.
     */
    volatile boolean hasError;
    FTDriver serialDriver;
    FileOutputStream logStream;
    private ReentrantReadWriteLock bufferLock;
    int counter;
    /**
     * Ring buffer state: writePos and readPos wrap at 4096, and bufferCount holds the unread byte
     * count from 0 to 4096. All three change only under bufferLock's write lock.
     */
    byte recvBuffer[];
    byte scratchBuffer[];
    int writePos;
    private int readPos;
    int bufferCount;
    ReceiveCallback listener;
    private Handler handler;
    final int baudRate = 115200;
    private File logFile;
    /**
     * Static, so every UsbHost shares one back-end choice. It is -1 until getUsbVersion runs, and
     * for any value other than 0 or 1, Connect and send only report an error.
     */
    static int usbVersion = -1;

    public UsbHost()
    {
        logStream = null;
        hasError = false;
        recvBuffer = new byte[4096];
        scratchBuffer = new byte[5];
        counter = 0;
        bufferLock = new ReentrantReadWriteLock();
        listener = null;
        handler = null;
        serialDriver = null;
        connected = false;
        // The log file is opened once here, which truncates any earlier content; if opening fails,
        // the error is printed and logStream stays null.
        logFile = new File((new StringBuilder()).append(Environment.getExternalStorageDirectory()).append("/minilog.txt").toString());
        try
        {
            logStream = new FileOutputStream(logFile);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    static void clearError(UsbHost host)
    {
        host.hasError = false;
    }

    // Appends one received byte to the ring buffer, dropping it when the buffer is full
    static void appendRecvByte(UsbHost host, byte b)
    {
        host.bufferLock.writeLock().lock();
        if (host.bufferCount >= 4096)
        {
            DebugLog.verbose("UsbHost", "\u84dd\u7259\u63a5\u6536\u7f13\u51b2\u6ea2\u51fa!");
        } else
        {
            host.recvBuffer[host.writePos++] = b;
            // Wrapping keeps writePos within 0..4095, so a write at 4095 moves it to 0. Unread
            // bytes are never overwritten, because the full case was rejected above.
            host.writePos %= 4096;
            host.bufferCount++;
        }
        host.bufferLock.writeLock().unlock();
    }

    private void reportError(String message)
    {
        hasError = true;
        // Message code 7 carries the text as its obj; with no handler set, only the hasError flag
        // records the failure.
        if (handler != null)
            handler.obtainMessage(7, message).sendToTarget();
    }

    /**
     * Takes the oldest byte into out[0] and returns false when the buffer is empty; it takes the
     * write lock.
     */
    private boolean readByte(byte out[])
    {
        boolean taken = false;
        bufferLock.writeLock().lock();
        if (bufferCount != 0)
        {
            out[0] = recvBuffer[readPos++];
            readPos = readPos % 4096;
            bufferCount = -1 + bufferCount;
            taken = true;
        }
        bufferLock.writeLock().unlock();
        return taken;
    }

    /**
     * Empties the buffer by resetting the counters; old bytes stay in the array but can't be
     * reached while bufferCount is 0.
     */
    void resetBuffer()
    {
        bufferLock.writeLock().lock();
        writePos = 0;
        readPos = 0;
        bufferCount = 0;
        bufferLock.writeLock().unlock();
    }

    public boolean Connect()
    {
        boolean opened = false;
        try
        {
            if (usbVersion == 1)
            {
                // A link that is already open only has its buffer cleared and returns true, so no
                // second UsbReadThread is started.
                if (ReaderApi.isOpen())
                {
                    DebugLog.info("UsbHost", "\u5F53\u524D\u5DF2\u7ECF\u5EFA\u7ACB\u8FDE\u63A5");
                    resetBuffer();
                    return true;
                } 
                if (ReaderApi.open() == false)
                {
                    reportError("usb\u8FDE\u63A5\u5931\u8D25,\u8BF7\u68C0\u67E5\u8BBE\u5907\u540E\u91CD\u8BD5!");
                    return opened;
                }
            } else
            if (usbVersion == 0)
            {
                if (serialDriver == null)
                {
                    reportError("\u7A0B\u5E8F\u51FA\u9519,mSerial = null");
                    return opened;
                }
                // Same early return as the ReaderApi branch; the driver is reused as it is.
                if (serialDriver.isConnected())
                {
                    DebugLog.info("UsbHost", "\u5F53\u524D\u5DF2\u7ECF\u5EFA\u7ACB\u8FDE\u63A5");
                    resetBuffer();
                    return true;
                }
                if (serialDriver.begin(baudRate) == false)
                {
                    reportError("usb\u8FDE\u63A5\u5931\u8D25,\u8BF7\u68C0\u67E5\u8BBE\u5907\u540E\u91CD\u8BD5!");
                    return opened;
                }
            } else
            {
                reportError("\u7A0B\u5E8F\u51FA\u9519,mSerial = null");
                return opened;
            }
        }
        catch (Exception exception2)
        {
            // Any exception while opening closes the link, which also sets hasError, and then the
            // error is reported.
            exception2.printStackTrace();
            close();
            reportError("\u7A0B\u5E8F\u51FA\u9519,UsbHost.Connect\u53D1\u751F\u5F02\u5E38,\u8BF7\u67E5\u770B\u65E5\u5FD7!");
            return opened;
        }
        try
        {
            // The buffer is cleared before the read thread starts, so frames are not rebuilt from
            // bytes left over from an earlier session.
            resetBuffer();
            (new UsbReadThread(this)).start();
            opened = true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            try
            {
                close();
            }
            catch (Exception exception1)
            {
                exception1.printStackTrace();
            }
            reportError("\u7A0B\u5E8F\u51FA\u9519,UsbHost.Connect\u53D1\u751F\u5F02\u5E38,\u8BF7\u67E5\u770B\u65E5\u5FD7!");
        }
        return opened;
    }

    public void close()
    {
        try
        {
            // hasError is set before any close attempt and stays set until clearError runs;
            // exceptions from the back end are only printed.
            hasError = true;
            if (usbVersion == 1)
            {
                if (ReaderApi.isOpen())
                    ReaderApi.close();
            } else
            if (usbVersion == 0 && serialDriver != null && serialDriver.isConnected())
                serialDriver.end();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public int getUsbVersion()
    {
        // Stores the device type in the static field, so the choice affects every UsbHost and
        // every later Connect, send and close.
        usbVersion = ReaderApi.getDeviceType();
        return usbVersion;
    }

    public FTDriver getmFTDriver()
    {
        return serialDriver;
    }

    public boolean isConnected()
    {
        // Answers from ReaderApi.isOpen() alone, whatever value usbVersion holds.
        return ReaderApi.isOpen();
    }

    public int recvServer(byte frame[], int timeout)
    {
        // Uses the 0x04/0x06 frame format; recvServer_nomal is not reached through this call.
        return recvServer_u12(frame, timeout);
    }

    /**
     * Collects one frame starting at byte 126 and ending at 127 into frame, giving up after timeout
     * milliseconds; returns the frame length, or 0 on timeout.
     */
    public int recvServer_nomal(byte frame[], int timeout)
    {
        // The deadline is checked only between polls, and each empty poll sleeps 500 ms, so a
        // timeout may be noticed up to about 500 ms late.
        long deadline = timeout + SystemClock.uptimeMillis();
        byte oneByte[] = new byte[1];
        byte crcData[] = new byte[4096];
        int inFrame = 0;
        int pos = 0;
        do
        {
            do
            {
                if (deadline < SystemClock.uptimeMillis())
                {
                    DebugLog.info("", "usb\u6570\u636E\u8D85\u65F6...");
                    return 0;
                }
                if (readByte(oneByte))
                    break;
                SystemClock.sleep(500L);
            } while (true);
            // Bytes that arrive before a 0x7E start marker are discarded.
            if (inFrame == 0)
            {
                if (oneByte[0] == 126)
                {
                    DebugLog.debug("UsbHost", "\u63A5\u6536\u5230\u5305\u5934");
                    frame[pos] = oneByte[0];
                    inFrame = 1;
                    pos++;
                }
                continue;
            }
            // A frame that fills the caller's array is dropped, and the search starts again at the
            // next 0x7E.
            if (pos >= frame.length)
            {
                inFrame = 0;
                pos = 0;
                continue;
            }
            int next = pos + 1;
            frame[pos] = oneByte[0];
            if (oneByte[0] == 127)
            {
                DebugLog.debug("UsbHost", "\u63A5\u6536\u5230\u5305\u5C3E");
                // Layout: frame[0] is 0x7E, the length sits little-endian in frame[3..4], the body
                // follows frame[4], a little-endian CRC takes the next two bytes, and then comes
                // 0x7F, so the total is payloadLen + 8. Example: payloadLen 2 gives 10 bytes, with
                // the CRC taken over frame[1..6] and stored at frame[7..8].
                int payloadLen = (0xff & frame[3]) + 256 * (0xff & frame[4]);
                if (next != payloadLen + 8 || payloadLen + 4 > crcData.length)
                {
                    // A 0x7F whose position does not match the length field is kept as body data
                    // and collection goes on; a checksum mismatch below is handled the same way.
                    pos = next;
                    DebugLog.debug("UsbHost", (new StringBuilder()).append("\u957F\u5EA6\u4E0D\u6B63\u786EnTempPos ").append(pos).append("nFrameLen = ").append(payloadLen).toString());
                } else
                {
                    System.arraycopy(frame, 1, crcData, 0, payloadLen + 4);
                    int crc = Crc16.calcCrc(crcData, payloadLen + 4);
                    int frameCrc = (0xff & frame[payloadLen + 5]) + 256 * (0xff & frame[payloadLen + 6]);
                    if (frameCrc == crc)
                    {
                        DebugLog.debug("UsbHost", (new StringBuilder()).append("\u8BA1\u7B97CRC\u6B63\u786E \u957F\u5EA6").append(next).toString());
                        return next;
                    }
                    DebugLog.debug("UsbHost", (new StringBuilder()).append("\u8BA1\u7B97\u5668\u51FA\u6765\u7684crc:").append(crc).append("\u5E27\u4E2D\u7684crc:").append(frameCrc).toString());
                    pos = next;
                }
            } else
            {
                pos = next;
            }
        } while (true);
    }

    public int recvServer_u12(byte frame[], int timeout)
    {
        long deadline = timeout + SystemClock.uptimeMillis();
        byte oneByte[] = new byte[1];
        int inFrame = 0;
        int pos = 0;
        do
        {
            do
            {
                if (deadline < SystemClock.uptimeMillis())
                {
                    DebugLog.info("", "usb\u6570\u636E\u8D85\u65F6...");
                    return 0;
                }
                if (readByte(oneByte))
                    break;
                SystemClock.sleep(500L);
            } while (true);
            // Bytes that arrive before a 0x04 start marker are discarded.
            if (inFrame == 0)
            {
                if (oneByte[0] == 4)
                {
                    DebugLog.debug("UsbHost", "\u63A5\u6536\u5230\u5305\u5934");
                    frame[pos] = oneByte[0];
                    inFrame = 1;
                    pos++;
                }
                continue;
            }
            if (pos >= frame.length)
            {
                inFrame = 0;
                pos = 0;
                continue;
            }
            int next = pos + 1;
            frame[pos] = oneByte[0];
            if (oneByte[0] == 6)
            {
                DebugLog.debug("UsbHost", "\u63A5\u6536\u5230\u5305\u5C3E");
                // A 0x06 in the first three positions can't end a frame, because the length bytes
                // frame[1..2] have not yet arrived.
                if (next > 3)
                {
                    // The total length is payloadLen + 4: start byte, two length bytes, body and
                    // 0x06. Example: payloadLen 3 returns 7, with the end marker at frame[6]. No
                    // checksum is checked here.
                    int payloadLen = (0xff & frame[1]) + 256 * (0xff & frame[2]);
                    if (next != payloadLen + 4)
                    {
                        pos = next;
                        DebugLog.debug("UsbHost", (new StringBuilder()).append("\u957F\u5EA6\u4E0D\u6B63\u786EnTempPos ").append(pos).append("nFrameLen = ").append(payloadLen).toString());
                    } else
                    {
                        return next;
                    }
                } else
                {
                    pos = next;
                }
            } else
            {
                pos = next;
            }
        } while (true);
    }

    public boolean send(byte data[], int offset, int length)
    {
        boolean ok;
        try
        {
            // The copy starting at offset is what the device is sent and what is logged.
            byte packet[] = new byte[length];
            System.arraycopy(data, offset, packet, 0, length);
            // Success requires the back end to report exactly length bytes written; a short or
            // negative count goes to reportError and returns false.
            if (usbVersion == 1)
            {
                if (ReaderApi.isOpen())
                {
                    int sent = ReaderApi.sendTimed(packet, length);
                    if (sent >= 0)
                    {
                        if (sent == length)
                        {
                            ok = true;
                            HexUtil.logHex(packet, length, "usb\u53D1\u9001", 'v');
                        } else
                        {
                            reportError((new StringBuilder()).append("USB\u53D1\u9001\u9519\u8BEF:\u53D1\u9001\u4E86-").append(sent).append(",\u5B9E\u9645\u4E0A\u6709-").append(length).toString());
                            ok = false;
                        }
                    } else
                    {
                        reportError((new StringBuilder()).append("USB\u53D1\u9001\u9519\u8BEF,\u8FD4\u56DE\u503C:").append(sent).toString());
                        ok = false;
                    }
                } else
                {
                    reportError("USB\u53D1\u9001\u9519\u8BEF:USB\u94FE\u63A5\u5DF2\u7ECF\u65AD\u5F00");
                    ok = false;
                }
            } else
            if (usbVersion == 0)
                if (serialDriver != null && serialDriver.isConnected())
                {
                    int written = serialDriver.write(packet, length);
                    if (written >= 0)
                    {
                        if (written == length)
                        {
                            ok = true;
                            HexUtil.logHex(packet, length, "usb\u53D1\u9001", 'v');
                        } else
                        {
                            reportError((new StringBuilder()).append("USB\u53D1\u9001\u9519\u8BEF:\u53D1\u9001\u4E86-").append(written).append(",\u5B9E\u9645\u4E0A\u6709-").append(length).toString());
                            ok = false;
                        }
                    } else
                    {
                        reportError((new StringBuilder()).append("USB\u53D1\u9001\u9519\u8BEF,\u8FD4\u56DE\u503C:").append(written).toString());
                        ok = false;
                    }
                } else
                if (serialDriver == null)
                {
                    reportError("\u7A0B\u5E8F\u51FA\u9519,mSerial = null");
                    ok = false;
                } else
                {
                    reportError("USB\u53D1\u9001\u9519\u8BEF:USB\u94FE\u63A5\u5DF2\u7ECF\u65AD\u5F00");
                    ok = false;
                }
            else
            {
                reportError("\u7A0B\u5E8F\u51FA\u9519,mSerial = null");
                ok = false;
            }
        }
        catch (Exception exception)
        {
            // An exception, such as offset plus length going past the end of data, returns false
            // without calling reportError, so hasError is left unchanged.
            exception.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Must be called before Connect when usbVersion is 0; otherwise Connect reports a null driver.
     */
    public void setmFTDriver(FTDriver driver)
    {
        serialDriver = driver;
    }

    public void setmHandler(Handler newHandler)
    {
        handler = newHandler;
    }

    public void setmListener(ReceiveCallback callback)
    {
        listener = callback;
    }
}
