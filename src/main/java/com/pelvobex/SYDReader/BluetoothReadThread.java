/*
 * Runs a receive loop over client.inputStream and cuts the byte stream into frames for the client.
 * A frame is found by a run of exactly eight 0x55 bytes followed by 0x04, and the two bytes after
 * 0x04 give a little-endian length. The frame ends on a 0x06 that arrives once length + 3 bytes
 * have been collected, so a whole frame is length + 4 bytes. Each finished frame is pushed byte by
 * byte through BluetoothClient.writeToBuffer, and then dataListener.OnRecUsbData is called.
 * Parsing state that must survive between reads is kept in client.rxCount, client.rxFrame and
 * client.running. Any exception ends the thread, clears client.connected and calls
 * BluetoothClient.onConnectionLost.
 */
package com.pelvobex.SYDReader;

import android.os.SystemClock;
import android.util.Log;

final class BluetoothReadThread extends Thread
{

    final BluetoothClient client;

    BluetoothReadThread(BluetoothClient client)
    {
        this.client = client;
    }

    @Override
    public final void run()
    {
        // Assembly buffer for one frame; pos is its next free index, and the overflow check below
        // keeps pos within its 4096 bytes.
        byte frame[] = new byte[4096];
        BluetoothClient.resetClosing(client);
        Log.i("BluetoothClient", "\u84DD\u7259\u63A5\u6536\u7EBF\u7A0B\u542F\u52A8\u6210\u529F!");
        byte readBuf[] = new byte[1024];
        // Any partial header left from an earlier run is dropped.
        client.rxCount = 0;
        // Counts consecutive 0x55 bytes and carries over between reads, so a sync run split across
        // two reads is still recognised.
        int syncCount = 0;
        try
        {
            // frameLen and pos also persist across reads, so one frame may span many read calls.
            int frameLen = 0;
            int pos = 0;
            while (true)
            {
                int read = client.inputStream.read(readBuf, 0, 1024);
                // A zero or negative result is retried after a 1 ms pause and does not end the
                // loop.
                if (read <= 0)
                {
                    SystemClock.sleep(1L);
                    continue;
                }
                Log.i("\u84DD\u7259\u63A5\u6536", "\u84DD\u7259\u63A5\u6536");
                HexUtil.logHex(readBuf, read, "\u84DD\u7259\u63A5\u6536", 'i');
                // The frame header was split over reads: complete the length field first
                if (client.rxCount > 0 && client.rxCount < 3)
                {
                    if (client.rxCount + read < 3)
                    {
                        System.arraycopy(readBuf, 0, client.rxFrame, client.rxCount, read);
                        frame[pos] = client.rxFrame[client.rxCount];
                        client.rxCount = client.rxCount + read;
                        pos++;
                        continue;
                    }
                    // Example: with rxCount 1 only the 0x04 is buffered, so readBuf[0] is the low
                    // length byte and readBuf[1] the high one. With rxCount 2 the low byte is
                    // already in rxFrame[1], and readBuf[0] is the high one. Scanning then
                    // restarts at index 0, so these length bytes are appended to frame through the
                    // running branch.
                    frameLen = client.rxCount == 2 ? (readBuf[0] << 8) + (client.rxFrame[1] & 0xff)
                            : ((readBuf[2 - client.rxCount] & 0xff) << 8) + (readBuf[1 - client.rxCount] & 0xff);
                    client.rxCount = 0;
                }
                int idx = 0;
                while (idx < read)
                {
                    // A frame starts after eight 0x55 sync bytes followed by 0x04
                    if (readBuf[idx] == 85)
                    {
                        syncCount++;
                    } else if (syncCount == 8 && readBuf[idx] == 4)
                    {
                        client.running = false;
                    } else
                    {
                        syncCount = 0;
                    }
                    // Only a count of exactly eight matches: a ninth 0x55 raises it to 9, and the
                    // following 0x04 then resets it. A new header seen while a frame is open
                    // abandons that frame, because running was just cleared.
                    if (readBuf[idx] == 4 && syncCount == 8)
                    {
                        syncCount = 0;
                        if (!client.running)
                        {
                            // If fewer than three bytes run from the header to the end of this
                            // read, the length field is incomplete. The header bytes are then
                            // parked in rxFrame, and the top of the loop finishes the length on
                            // the next read.
                            if (read - idx < 3)
                            {
                                System.arraycopy(readBuf, idx, client.rxFrame, client.rxCount, read - idx);
                                client.rxCount = read - idx;
                                System.arraycopy(readBuf, idx, frame, 0, client.rxCount);
                                pos = client.rxCount;
                                client.running = true;
                                break;
                            }
                            frameLen = ((readBuf[idx + 2] & 0xff) << 8) + (readBuf[idx + 1] & 0xff);
                            client.running = true;
                            pos = 0;
                        }
                    } else if (readBuf[idx] == 6 && client.running && frameLen + 3 == pos && pos < frame.length)
                    {
                        // Reached only when a 0x06 arrives with exactly frameLen + 3 bytes already
                        // stored; a 0x06 at any other point is kept as ordinary frame data.
                        // Example: frameLen 5 places the trailer at frame[8] and makes end 9.
                        client.running = false;
                        int end = pos + 1;
                        frame[pos] = readBuf[idx];
                        // A frame whose bytes 7 and 8 are 0x06 and 0x03 is discarded without
                        // reaching the buffer or the listener.
                        if (frame[7] != 6 || frame[8] != 3)
                        {
                            for (int k = 0; k < end; k++)
                            {
                                BluetoothClient.writeToBuffer(client, frame[k]);
                            }
                            client.rxCount = 0;
                            if (client.dataListener != null)
                            {
                                client.dataListener.OnRecUsbData();
                            }
                            pos = 0;
                        } else
                        {
                            client.rxCount = 0;
                            System.out.println("\u8FC7\u6EE4 0603");
                            pos = 0;
                        }
                    }
                    // Because running was cleared at the trailer, this block does not store the
                    // 0x06 a second time.
                    if (client.running)
                    {
                        if (pos >= frame.length)
                        {
                            // Frame does not fit the buffer: drop it and wait for the next header
                            client.running = false;
                            client.rxCount = 0;
                            pos = 0;
                        } else
                        {
                            frame[pos] = readBuf[idx];
                            pos++;
                        }
                    }
                    idx++;
                }
                SystemClock.sleep(1L);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            client.connected = false;
            // Both paths report the lost connection; client.closing only decides which line is
            // logged and whether resetClosing runs first.
            if (client.closing)
            {
                BluetoothClient.resetClosing(client);
                BluetoothClient.onConnectionLost(client);
                Log.i("BluetoothClient", "\u84DD\u7259\u63A5\u6536\u7EBF\u7A0B\u9000\u51FA!");
            } else
            {
                Log.e("BluetoothClient", "\u84DD\u7259\u63A5\u6536\u7EBF\u7A0B\u53D1\u751F\u5F02\u5E38!");
                BluetoothClient.onConnectionLost(client);
            }
        }
    }
}
