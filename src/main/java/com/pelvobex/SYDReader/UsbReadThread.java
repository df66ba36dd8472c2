/*
 * Reads the USB link in a loop and rebuilds sync frames from the byte stream. A frame is eight
 * 0x55 bytes, a 0x04, a little-endian length, the body and a 0x06, matching
 * PacketCodec.encodeSyncFrame. Each complete frame, from its 0x04 through its 0x06, is appended to
 * the host's receive buffer and the listener is notified. Partial-frame state is kept in locals
 * and in host.connected, host.counter and host.scratchBuffer; the loop runs until host.hasError is
 * set or an exception ends it.
 */
package com.pelvobex.SYDReader;

import android.os.SystemClock;

import com.pelvobex.reader.ReaderApi;

// USB读卡线程 - 从USB设备持续读取数据
final class UsbReadThread extends Thread {
    final UsbHost host;

    UsbReadThread(UsbHost usbHost) {
        host = usbHost;
    }

    @Override
    public final void run() {
        // readData holds one frame starting at its 0x04 byte, so frames are capped at 4096 bytes.
        byte[] readData = new byte[4 * 1024];
        byte[] buff = new byte[3 * 1024];
        int readLength;
        // Clears host state so no partial frame from an earlier run is carried over.
        host.resetBuffer();
        UsbHost.clearError(host);
        host.counter = 0;

        int readLen = 0;
        int writeIndex = 0;
        int headCount = 0;

        while (!host.hasError) {
            try {
                // usbVersion 1 reads through ReaderApi and 0 through the serial driver; any other
                // value only idles.
                if (UsbHost.usbVersion == 1) {
                    readLength = ReaderApi.send(buff);
                } else if (UsbHost.usbVersion == 0) {
                    readLength = host.serialDriver.read(buff);
                } else {
                    SystemClock.sleep(10L);
                    continue;
                }

                if (readLength <= 0) {
                    SystemClock.sleep(10L);
                    continue;
                }

                HexUtil.logHex(buff, readLength, "Usb接收", 'v');
                // A counter of 1 or 2 means the previous chunk ended inside the 0x04 and length
                // bytes, so this chunk first supplies the rest of the length.
                if (host.counter > 0 && host.counter < 3) {
                    if (host.counter + readLength < 3) {
                        System.arraycopy(buff, 0, host.scratchBuffer, host.counter, readLength);
                        readData[writeIndex] = host.scratchBuffer[host.counter];
                        host.counter += readLength;
                        writeIndex++;
                        continue;
                    } else {
                        if (host.counter == 2) {
                            readLen = (buff[0] << 8) + (host.scratchBuffer[1] & 0xFF);
                        } else {
                            readLen = ((buff[(2 - host.counter)] & 0xFF) << 8) + (buff[(1 - host.counter)] & 0xFF);
                        }
                        host.counter = 0;
                    }
                }

                for (int i = 0; i < readLength; i++) {
                    // headCount counts consecutive 0x55 bytes and any other byte resets it, except
                    // a 0x04 after eight of them, which drops any frame in progress so the check
                    // below starts a new one.
                    if (buff[i] == 0x55) {
                        headCount++;
                    } else if (headCount == 8 && buff[i] == (byte) 0x04) {
                        host.connected = false;
                    } else {
                        headCount = 0;
                    }

                    if (buff[i] == (byte) 0x04 && headCount == 8) {
                        headCount = 0;
                        if (!host.connected) {
                            // With fewer than 3 bytes after the 0x04, the length is split across
                            // reads; the pieces wait in scratchBuffer until the next read.
                            if (readLength - i < 3) {
                                System.arraycopy(buff, i, host.scratchBuffer, host.counter, readLength - i);
                                host.counter = readLength - i;
                                System.arraycopy(buff, i, readData, 0, host.counter);
                                writeIndex = 0 + host.counter;
                                host.connected = true;
                                break;
                            }
                            // Little-endian length: 0x04 0x05 0x00 gives readLen 5.
                            readLen = ((buff[(i + 2)] & 0xFF) << 8) + ((buff[i + 1]) & 0xFF);
                            host.connected = true;
                            writeIndex = 0;
                        }
                    } else if (buff[i] == (byte) 0x06 && host.connected && readLen + 3 == writeIndex && writeIndex < readData.length) {
                        host.connected = false;
                        readData[writeIndex] = buff[i];
                        writeIndex++;

                        // 过滤 0603 帧
                        if (readData[7] == (byte) 0x06 && readData[8] == (byte) 0x03) {
                            // Offsets 7 and 8 count from the 0x04; such frames never reach the
                            // receive buffer or the listener.
                            host.counter = 0;
                            System.out.println("过滤 0603");
                            writeIndex = 0;
                            continue;
                        }

                        // The frame is copied out only once it is complete, so the listener never
                        // sees a partial frame.
                        for (int j = 0; j < writeIndex; j++) {
                            UsbHost.appendRecvByte(host, readData[j]);
                        }
                        host.counter = 0;
                        if (host.listener != null) {
                            host.listener.OnRecUsbData();
                        }
                        writeIndex = 0;
                    }

                    if (host.connected) {
                        // A frame that would overflow readData is abandoned, and scanning waits
                        // for the next sync header.
                        if (writeIndex >= readData.length) {
                            host.connected = false;
                            writeIndex = 0;
                            continue;
                        }
                        readData[writeIndex] = buff[i];
                        writeIndex++;
                    }
                }
            } catch (Exception e) {
                // Any read or copy exception ends the thread for good.
                e.printStackTrace();
                return;
            }
        }
    }
}
