/*
 * Reads a fixed set of card files over a Bluetooth transport into a map keyed by file index, and
 * hands them out one at a time. readFiles runs BluetoothFileReader on the calling thread. The
 * reader holds the mediator's monitor while it sends commands through write and collects replies
 * with DeviceProtocol.readStreamResponse, either one reply per file or page by page, and then
 * calls notify. readFile runs BluetoothFileWaiter, which waits on the same monitor for the entry
 * to appear. The map is static, so all instances share it, and each constructor call replaces it
 * with an empty one.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils2;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocol;
import cn.com.ralvivan.sdkdefault.socket.BluetoothTransport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class BluetoothCardMediator extends BluetoothTransport {
    /**
     * Holds each file body without the two leading reply bytes; volatile covers only the map
     * reference, not the map's contents.
     */
    private static volatile Map<Integer, byte[]> fileCache;

    public BluetoothCardMediator(BluetoothDevice btDev, Handler handler) {
        super(btDev, handler);
        // Because the map is static, building a new mediator discards files cached by any earlier
        // instance.
        fileCache = new HashMap<>();
    }

    /**
     * Returns the cached entry for index after at most four short waits, or throws if none exists.
     * Because readAllFiles keeps the monitor for its whole run, a waiter whose 12 ms timeout
     * lapses mid-read cannot resume until the reader returns.
     */
    public byte[] readFile(int index) throws Exception {
        return (byte[]) new BluetoothFileWaiter(this, fileCache, index).call();
    }


    /**
     * Runs the whole read synchronously and returns false on the first failure; files cached
     * earlier in the same run stay in the map.
     */
    public boolean readFiles() {
        return new BluetoothFileReader(this).readAllFiles();
    }


    /**
     * readAllFiles uses the mediator itself as its lock, and call lets the same read be submitted
     * as a Callable.
     */
    static class BluetoothFileReader implements java.util.concurrent.Callable {
        private BluetoothCardMediator mediator;


        BluetoothFileReader(BluetoothCardMediator mediator) {
            this.mediator = mediator;
        }

        public Boolean readAllFiles() {
            synchronized (mediator) {
                // The debugEnabled flag picks the mode: selectAppCommands returning whole files
                // here, or selectAppPrefixes followed by paged readCardCommand requests in the
                // else branch. Each return path in this method calls notify first.
                if (DeviceProtocol.debugEnabled) {
                    // Each file is returned whole by a single select command
                    int count = DeviceProtocol.bufferSizes.length;
                    int index;
                    for (index = 0; index < count; index++) {
                        int fileLength = DeviceProtocol.bufferSizes[index];
                        byte[] ret;
                        DeviceLog.d("SENTER.DEVICE_LOG", "请求文件hb:" + String.format("%d", index) + "---" + ByteUtils2.toHex(DeviceProtocol.selectAppPrefixes[index]));
                        // A write result of 0xf8 stops the run with false before any reply is
                        // read.
                        if (mediator.write(DeviceProtocol.addLengthHeader(DeviceProtocol.selectAppCommands[index])) == 0xf8) {
                            mediator.notify();
                            return false;
                        }
                        ret = DeviceProtocol.readStreamResponse(mediator);
                        // A no-card reply also ends the run; indexes before this one remain
                        // cached.
                        if (DeviceProtocol.isNoCardResponse(ret)) {
                            mediator.notify();
                            return false;
                        }
                        // The first two response bytes are skipped; the file is the next
                        // fileLength bytes, and a shorter response ends the read without caching
                        // the file.
                        if (ret.length < 2 + fileLength) {
                            mediator.notify();
                            return false;
                        }
                        // Example with a file length of 4 and a 10-byte reply: bytes 2 to 5 are
                        // stored and the trailing four are ignored.
                        fileCache.put(index, Arrays.copyOfRange(ret, 2, 2 + fileLength));
                        DeviceLog.d("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils2.toHex(Arrays.copyOfRange(ret, 2, 2 + fileLength)) + String.format("%d", ret.length));
                    }
                    DeviceLog.d("SENTER.DEVICE_LOG", "ok");
                    mediator.notify();
                    return true;


                } else {
                    // Select each file, then read it page by page
                    int count = DeviceProtocol.bufferSizes.length;
                    // req is the readCardCommand array itself, not a copy, so bytes 2 to 4 are
                    // overwritten in place for every page and keep the last page's values
                    // afterwards.
                    byte[] req = DeviceProtocol.readCardCommand;

                    for (int index = 0; index < count; index++) {
                        DeviceLog.d("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", index) + "---" + ByteUtils2.toHex(DeviceProtocol.selectAppPrefixes[index]));
                        // The select reply is checked only for the no-card case before paging
                        // begins.
                        if (mediator.write(DeviceProtocol.addLengthHeader(DeviceProtocol.selectAppPrefixes[index])) == 0xf8) {
                            mediator.notify();
                            return false;
                        }
                        {
                            byte[] ret = DeviceProtocol.readStreamResponse(mediator);
                            if (DeviceProtocol.isNoCardResponse(ret)) {
                                mediator.notify();
                                return false;
                            }
                        }

                        int fileLength = DeviceProtocol.bufferSizes[index];
                        byte[] fileBuffer = new byte[fileLength];
                        DeviceLog.d("SENTER.DEVICE_LOG", "文件长度:" + fileLength);

                        byte[] ret;

                        // start and i both begin at 0 and advance by the same clamped page step,
                        // so start is always the offset of the page being requested. repeat counts
                        // short replies across all pages of this file, not per page.
                        int start = 0;
                        int i = 0;
                        int repeat = 0;
                        while (i < fileLength) {

                            int j_len;

                            DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("重试读身份证开始") + String.format("%d", start));

                            // The page offset i goes into req[2] and req[3], taking the two bytes
                            // from shortToBytes in swapped positions.
                            byte[] startnum = ByteUtils2.shortToBytes(i);
                            req[2] = startnum[1];
                            req[3] = startnum[0];
                            int j;
                            // Example with pageSize 250 and a 256-byte file: the first pass asks
                            // for 250 bytes at offset 0 (req[4] = 0xFA, j = 250). The second asks
                            // for 6 bytes at offset 250 (req[4] = 6, j = 256), which ends the
                            // loop.
                            if (i + DeviceProtocol.pageSize > fileLength) {
                                j_len = fileLength - i;
                                req[4] = (byte) (fileLength - i);
                                j = fileLength;
                            } else {
                                // A full page of 250 is sent as 0xFA. Any other pageSize sends
                                // 0x50 in the length byte, while j and j_len still advance by
                                // pageSize.
                                if (DeviceProtocol.pageSize == 250) {
                                    req[4] = (byte) 0xFA;
                                } else {
                                    req[4] = 0x50;
                                }
                                j = i + DeviceProtocol.pageSize;
                                j_len = DeviceProtocol.pageSize;
                            }

                            DeviceLog.d("SENTER.DEVICE_LOG", "请求:" + ByteUtils2.toHex(req));

                            if (mediator.write(DeviceProtocol.addLengthHeader(req)) == 0xf8) {
                                mediator.notify();
                                DeviceLog.d("SENTER.DEVICE_LOG", "c");
                                return false;
                            }
                            ret = DeviceProtocol.readStreamResponse(mediator);
                            if (DeviceProtocol.isNoCardResponse(ret)) {
                                DeviceLog.d("SENTER.DEVICE_LOG", "d");
                                mediator.notify();
                                return false;
                            }

                            // A page is accepted only when readLength reports at least j_len plus
                            // the two leading bytes that arraycopy skips. If repeat is already
                            // above 2, the fourth short reply for this file returns false.
                            // Otherwise continue leaves i unchanged, so the same page is requested
                            // again.
                            ret = DeviceProtocol.trimToLength(ret);
                            DeviceLog.d("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils2.toHex(ret));
                            if (DeviceProtocol.readLength(ret) < j_len + 2) {
                                // Short response: retry the same page a limited number of times
                                if (repeat > 2) {
                                    mediator.notify();
                                    DeviceLog.d("SENTER.DEVICE_LOG", "retun >2");
                                    return false;
                                }
                                DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("重试读身份证") + String.format("%d", repeat));
                                repeat++;
                                continue;
                            }

                            DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", start, j_len));
                            // Page data starts after the two leading reply bytes and lands at
                            // offset start in fileBuffer.
                            System.arraycopy(ret, 2, fileBuffer, start, j_len);
                            int end = start + j_len;
                            if (start + DeviceProtocol.pageSize > fileLength) {
                                start = fileLength;
                            } else {
                                start = start + DeviceProtocol.pageSize;
                            }


                            // The file is cached only once its last page lands, so a run aborted
                            // partway through leaves no entry for this index.
                            if (j == fileLength) {
                                fileCache.put(index, fileBuffer);
                                DeviceLog.d("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils2.toHex(fileBuffer) + String.format("%d", fileBuffer.length));
                            }

                            i = j;
                        }
                    }

                    DeviceLog.d("SENTER.DEVICE_LOG", "ok");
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
    public class BluetoothFileWaiter implements Callable<Object> {
        private Map<Integer, byte[]> cache;
        private int fileIndex;
        private BluetoothCardMediator mediator;
        /**
         * Counts completed timed waits and is never reset, so a second call on the same instance
         * starts from the count left by the first.
         */
        int attempts = 0;

        BluetoothFileWaiter(BluetoothCardMediator mediator, Map<Integer, byte[]> cache, int fileIndex) {
            this.cache = cache;
            this.fileIndex = fileIndex;
            this.mediator = mediator;
        }

        @Override
        public Object call() throws Exception {
            synchronized (mediator) {
                // An entry shorter than two bytes counts as absent for waiting. After the loop it
                // is still returned, because only null throws.
                while (cache.get(fileIndex) == null || cache.get(fileIndex).length < 2) {

                    try {
                        // Waiting releases the mediator's monitor, so a reader needing that lock
                        // can fill the cache and notify during the wait.
                        mediator.wait(12);
                        // Four completed waits end the loop, about 48 ms when the monitor is free.
                        attempts++;
                        if (attempts >= 4)
                            break;
                    } catch (InterruptedException e) {
                        // An interrupt skips the attempts increment, so it does not count toward
                        // the limit and the loop waits again.
                        DeviceLog.d("SENTER.NFC_CARD_LOG", "Interrupted!");
                    }


                }
                if (cache.get(fileIndex) == null) {
                    throw new Exception("NFC卡读取失败!");
                }
            }
            return cache.get(fileIndex);
        }

    }


}
