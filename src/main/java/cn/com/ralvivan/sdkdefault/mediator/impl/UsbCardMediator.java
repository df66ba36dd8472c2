/*
 * Reads the indexed card files over USB, framing each command with DeviceProtocol.padAndFrame and
 * sending it through exchange, and caches each file in a static map keyed by index. readFiles runs
 * UsbFileReader on the calling thread under the mediator's monitor. When debugEnabled is false,
 * each file is selected and fetched in pageSize pages; otherwise one selectAppCommands exchange
 * returns the whole file. readFile runs UsbFileWaiter, which waits on the same monitor for the
 * entry.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils2;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocol;
import cn.com.ralvivan.sdkdefault.socket.UsbReader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class UsbCardMediator extends UsbReader {
    /**
     * Shared by every instance; volatile covers the reference only, not the map's contents.
     */
    private static volatile Map<Integer, byte[]> fileCache;

    public UsbCardMediator(UsbManager manager, UsbDevice usbDev) {
        super(manager, usbDev);
        // Each new mediator replaces the shared map, dropping files any earlier instance cached.
        fileCache = new HashMap<>();
    }

    /**
     * Returns the cached file after at most four 12 ms waits, or throws if the entry is absent.
     */
    public byte[] readFile(int index) throws Exception {
        return (byte[]) new UsbFileWaiter(this, fileCache, index).call();
    }


    /**
     * Runs synchronously and returns false on the first failed page or file, leaving earlier files
     * cached.
     */
    public boolean readFiles() {
        return new UsbFileReader(this).readAllFiles();
    }


    /**
     * readAllFiles holds the mediator's monitor for its whole run, so a waiter cannot reacquire it
     * until the read finishes.
     */
    static class UsbFileReader implements java.util.concurrent.Callable {
        private UsbCardMediator mediator;


        UsbFileReader(UsbCardMediator mediator) {
            this.mediator = mediator;
        }

        public Boolean readAllFiles() {
            synchronized (mediator) {
                // The two branches mirror the Bluetooth reader, but the flag test is inverted:
                // here the false case does paged reads.
                if (!DeviceProtocol.debugEnabled) {
                    // Select each file, then read it page by page
                    int count = DeviceProtocol.bufferSizes.length;
                    int i;
                    int index;
                    // req is the readCardCommand array itself, so the page offset and length bytes
                    // are written into it in place.
                    byte[] req = DeviceProtocol.readCardCommand;
                    for (index = 0; index < count; index++) {
                            DeviceLog.d("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", index) + "---" + ByteUtils2.toHex(DeviceProtocol.selectAppPrefixes[index]));
                        // The select reply is only logged; paging starts whatever it contains.
                        byte[] ret = mediator.exchange(DeviceProtocol.padAndFrame(DeviceProtocol.selectAppPrefixes[index]));
                        DeviceLog.d("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", index) + "---" + ByteUtils2.toHex(ret));
                        DeviceLog.d("SENTER.DEVICE_LOG", "返回:" + ByteUtils2.toHex(ret));
                        int fileLength1 = DeviceProtocol.bufferSizes[index];
                        byte[] fileBuffer = new byte[fileLength1];   //整体文件
                        DeviceLog.d("SENTER.DEVICE_LOG", "文件长度:" + fileLength1);
                        int start = 0;
                        i = 0;
                        int repeat = 0;
                        while (i < fileLength1) {
                            int j_len;
                            int j;
                            DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("重试读身份证开始") + String.format("%d", start));

                            // The offset i is stored in req[2] and req[3] with the two bytes from
                            // shortToBytes swapped in position.
                            byte[] startnum = ByteUtils2.shortToBytes(i);
                            req[2] = startnum[1];
                            req[3] = startnum[0];
                            // Example with pageSize 250 and a 600-byte file: pages at offsets 0
                            // and 250 ask for 250 bytes each (req[4] = 0xFA). The page at 500 asks
                            // for 100 (req[4] = 100, j = 600), which ends the loop.
                            if (i + DeviceProtocol.pageSize > fileLength1) {
                                j_len = fileLength1 - i;
                                req[4] = (byte) (fileLength1 - i);
                                j = fileLength1;
                            } else {
                                // Only a pageSize of 250 is sent as 0xFA; every other full page
                                // sends 0x50, while j and j_len use pageSize.
                                if (DeviceProtocol.pageSize == 250) {
                                    req[4] = (byte) 0xFA;
                                } else {
                                    req[4] = 0x50;
                                }
                                j = i + DeviceProtocol.pageSize;
                                j_len = DeviceProtocol.pageSize;
                            }

                            DeviceLog.d("SENTER.DEVICE_LOG", "请求:" + ByteUtils2.toHex(req));

                            ret = mediator.exchange(DeviceProtocol.padAndFrame(req));
                            DeviceLog.d("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils2.toHex(ret));
                            // A null reply or one without j_len plus two bytes fails the page.
                            // repeat counts failures across the whole file, and with repeat > 2
                            // the fourth one returns false without calling notify. Otherwise
                            // continue requests the same page again.
                            if ((ret == null || ret.length < j_len + 2)) {
                                // Missing or short response: retry the same page a limited number of times
                                if (repeat > 2) {
                                    DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));
                                    return false;
                                }
                                DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("重试读身份证") + String.format("%d", repeat));
                                repeat++;
                                continue;
                            }

                            DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", start, j_len));
                            // The first two response bytes are a header; the length check above
                            // counts them, so copyOfRange or arraycopy has the j_len + 2 it needs.
                            System.arraycopy(ret, 2, fileBuffer, start, j_len);//去掉包头2位
                            DeviceLog.d("SENTER.DEVICE_LOG", "请求返回3:" + ByteUtils2.toHex(Arrays.copyOfRange(fileBuffer, start, start + j_len)));

                            if (start + DeviceProtocol.pageSize > fileLength1) {
                                start = fileLength1;
                            } else {
                                start = start + DeviceProtocol.pageSize;
                            }


                            DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("j=%d", j));

                            // Caching happens only after the last page, so a file abandoned midway
                            // has no entry.
                            if (j == fileLength1) {
                                fileCache.put(index, fileBuffer);
                                DeviceLog.d("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils2.toHex(fileBuffer) + String.format("%d", fileBuffer.length));
                            }
                            i = j;
                        }


                    }

                    // notify runs only on the two successful returns; failure paths return without
                    // it.
                    mediator.notify();
                    return true;


                } else {
                    // Each file is returned whole by a single select command
                    int count = DeviceProtocol.bufferSizes.length;
                    int index;
                    {

                        for (index = 0; index < count; index++) {

                            int fileLength = DeviceProtocol.bufferSizes[index];

                            DeviceLog.d("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", index) + "---" + ByteUtils2.toHex(DeviceProtocol.selectAppPrefixes[index]));

                            byte[] ret;

                            // A null reply, or one shorter than the two leading bytes plus the
                            // file length, returns false without caching or notifying.
                            ret = mediator.exchange(DeviceProtocol.padAndFrame(DeviceProtocol.selectAppCommands[index]));
                            // A null or short response ends the read without caching the file.
                            if (ret == null || ret.length < 2 + fileLength) {
                                DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));
                                return false;
                            }
                            // Example with a file length of 4 and an 8-byte reply: bytes 2 to 5
                            // are stored and the last two are ignored.
                            fileCache.put(index, Arrays.copyOfRange(ret, 2, 2 + fileLength));

                            DeviceLog.d("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils2.toHex(Arrays.copyOfRange(ret, 2, 2 + fileLength)) + String.format("%d", ret.length));
                        }
                    }


                    mediator.notify();
                    return true;
                }
            }
        }//readAllFiles

        @Override
        public Object call() {
            return readAllFiles();
        }
    }


    /**
     * Waits briefly for a file to appear in the cache and returns it.
     */
    public class UsbFileWaiter implements Callable<Object> {
        /**
         * Counts completed 12 ms waits and is never reset between calls on the same instance.
         */
        int attempts = 0;
        private Map<Integer, byte[]> cache;
        private int fileIndex;
        private UsbCardMediator mediator;

        UsbFileWaiter(UsbCardMediator mediator, Map<Integer, byte[]> cache, int fileIndex) {
            this.cache = cache;
            this.fileIndex = fileIndex;
            this.mediator = mediator;
        }

        @Override
        public Object call() throws Exception {
            synchronized (mediator) {
                // Waits at most four waits of 12 ms on the mediator's monitor; an
                // entry under two bytes is treated as missing.
                while (cache.get(fileIndex) == null || cache.get(fileIndex).length < 2) {

                    try {
                        // Waiting releases the monitor, so a reader that needs it can run
                        // meanwhile.
                        mediator.wait(12);
                        attempts++;
                        if (attempts >= 4)
                            break;
                    } catch (InterruptedException e) {
                        // An interrupt skips the attempts increment, so it does not use up one of
                        // the four waits.
                        DeviceLog.d("SENTER.NFC_CARD_LOG", "Interrupted!");
                    }
                }
                // Only null throws; a present entry shorter than two bytes is still returned.
                if (cache.get(fileIndex) == null) {
                    throw new Exception("NFC卡读取失败!");
                }
            }
            return cache.get(fileIndex);
        }

    }


}
