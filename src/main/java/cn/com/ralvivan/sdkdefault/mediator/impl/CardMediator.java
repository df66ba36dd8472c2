/*
 * Reads the indexed card files through NfcBReader's transceive, caching each whole file in a
 * static map and recording a ReadState. readFiles runs FileReader on the calling thread.
 * FileReader holds the mediator's monitor while it selects each file with a selectAppPrefixes
 * command and fetches it in 250-byte pages through transceive2, which retries a null reply once.
 * readFile runs CardDataWaiter, which waits on the same monitor for the entry and throws if none
 * appears. Page data is taken from offset 0 of each reply.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils2;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocol;
import cn.com.ralvivan.sdkdefault.socket.NfcBReader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class CardMediator extends NfcBReader {
    /**
     * Within this class, this is set to CARD_LOST on failed transfers and to READ_OK once every
     * file is cached.
     */
    private ReadState cardState;

    public void setCardState(ReadState cardState) {
        this.cardState = cardState;
    }

    private volatile Map<Integer, byte[]> cache = new HashMap<Integer, byte[]>();
    /**
     * Static, so all instances share one map, and each constructor call replaces it with an empty
     * one.
     */
    private static volatile Map<Integer, byte[]> fileCache;

    public CardMediator() {
        super();
        fileCache = new HashMap<>();
    }

    /**
     * Returns the cached file, waiting at most two 12 ms waits on this object's monitor, and
     * throws if the entry is missing or the wait is interrupted.
     */
    public byte[] readFile(int index) throws Exception {
        return (byte[]) new CardDataWaiter(this, fileCache, index).call();
    }

    /**
     * Sends a command to the card, retrying once; marks the card as lost if both attempts fail.
     */
    synchronized public byte[] transceive2(byte[] data) {
        // Synchronized on this mediator, the same monitor FileReader holds, so calls made from
        // inside readAllFiles re-enter it without blocking.
        byte[] ret = transceive(data);

        // Only a null reply triggers the second attempt; a short non-null reply is returned as is
        // for the caller to check.
        if (ret == null) {
            ret = transceive(data);
        }
        if (ret != null) {
            DeviceLog.d("SENTER.DEVICE_LOG", "卡返回正常");
        } else {
            DeviceLog.d("SENTER.DEVICE_LOG", "卡返回失败");
            setCardState(ReadState.CARD_LOST);
        }
        return ret;
    }

    public boolean readFiles() {
        return new FileReader(this).readAllFiles();
    }


    /**
     * The timed waits only matter if the waiter takes the monitor before FileReader. Once the
     * reader holds it, a lapsed wait resumes only after readAllFiles returns.
     */
    class CardDataWaiter implements Callable<Object> {
        private Map<Integer, byte[]> cache;
        private int fileIndex;
        private CardMediator mediator;
        int attempts = 0;

        CardDataWaiter(CardMediator mediator, Map<Integer, byte[]> cache, int fileIndex) {
            this.cache = cache;
            this.fileIndex = fileIndex;
            this.mediator = mediator;


        }

        @Override
        public Object call() throws Exception {
            synchronized (mediator) {
                while (cache.get(fileIndex) == null || cache.get(fileIndex).length < 2) {

                    try {
                        DeviceLog.d("SENTER.NFC_CARD_LOG", "没拿到数据 等待12ms 次数" + String.valueOf(fileIndex));
                        mediator.wait(12);
                        attempts++;
                        // Two waits of 12 ms at most before giving up; an interrupt ends the wait
                        // at once with an exception.
                        if (attempts >= 2) {
                            DeviceLog.d("SENTER.NFC_CARD_LOG", "没拿到数据  超2次退出" + String.valueOf(fileIndex));
                            break;
                        }

                    } catch (InterruptedException e) {
                        DeviceLog.d("SENTER.NFC_CARD_LOG", "Interrupted!");
                        throw new Exception("NFC卡读取失败!");
                    }

                }

                // Only a missing entry throws; an entry under two bytes that is present after the
                // loop is still returned.
                if (cache.get(fileIndex) == null) {
                    throw new Exception("NFC卡读取失败!");
                }
            }
            return cache.get(fileIndex);
        }
    }

    /**
     * FileReader and transceive2 set CARD_LOST and READ_OK; ID_OK and VALID_OK are not assigned in
     * this class.
     */
    public enum ReadState {
        ID_OK, CARD_LOST, VALID_OK,READ_OK
    }

    static class FileReader implements Callable {
        private CardMediator mediator;


        FileReader(CardMediator mediator) {
            this.mediator = mediator;
        }

        public Boolean readAllFiles() {
            synchronized (mediator) {
                {
                    byte[] ret;
                    int count = DeviceProtocol.bufferSizes.length;
                    // req aliases readCardCommand, so each page overwrites bytes 2 to 4 of that
                    // shared array.
                    byte[] req = DeviceProtocol.readCardCommand;


                    for (int index = 0; index < count; index++) {

                        // The select reply is only logged and reading starts regardless; a null
                        // reply has already set CARD_LOST inside transceive2.
                        ret = mediator.transceive2(DeviceProtocol.selectAppPrefixes[index]);
                        DeviceLog.d("SENTER.DEVICE_LOG","请求文件:" + String.format("%d", index) + "---" + ByteUtils2.toHex(DeviceProtocol.selectAppPrefixes[index]));

                        DeviceLog.d("SENTER.DEVICE_LOG", "返回:" + ByteUtils2.toHex(ret));
                        int fileLength = DeviceProtocol.bufferSizes[index];
                        byte[] fileBuffer = new byte[fileLength];   //整体文件
                        DeviceLog.d("SENTER.DEVICE_LOG", "文件长度:" + fileLength);

                        int start = 0;
                        int i = 0;
                        int repeat = 0;
                        while (i < fileLength) {
                            int j_len;

                            DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("读身份证开始") + String.format("%d", start));

                            byte[] startnum = ByteUtils2.shortToBytes(i);
                            req[2] = startnum[1];
                            req[3] = startnum[0];
                            int j;
                            // Example with a 300-byte file: the first page asks for 250 bytes at
                            // offset 0 (req[4] = 0xFA, j = 250). The second asks for 50 bytes at
                            // offset 250 (req[4] = 50, j = 300), which ends the loop.
                            if (i + 250 > fileLength) {
                                j_len = fileLength - i;
                                req[4] = (byte) (fileLength - i);
                                j = fileLength;
                            } else {
                                req[4] = (byte) 0xFA;  //0xFA=250
                                j = i + 250;
                                j_len = 250;
                            }

                            DeviceLog.d("SENTER.DEVICE_LOG", "请求:" + ByteUtils2.toHex(req));
                            ret = mediator.transceive2(req);
                            DeviceLog.d("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils2.toHex(ret));

                            // A page needs at least j_len reply bytes, copied from offset 0.
                            // Because repeat is per file and the limit is repeat > 1, the third
                            // failure sets CARD_LOST and returns false without calling notify.
                            // Each failure may already include two transceive attempts.
                            if ((ret == null || ret.length < j_len)) {
                                // Missing or short response: retry the same page a limited number of times
                                if (repeat > 1) {
                                    DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));
                                    mediator.setCardState(ReadState.CARD_LOST);
                                    return false;
                                }
                                DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("重试读身份证") + String.format("%d", repeat));
                                repeat++;
                                continue;
                            }

                            DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", start, j_len));
                            System.arraycopy(ret, 0, fileBuffer, start, j_len);

                            int end = start + j_len;
                            if (start + 250 > fileLength) {
                                start = fileLength;
                            } else {
                                start = start + 250;
                            }


                            DeviceLog.d("SENTER.NFC_CARD_LOG", String.format("j=%d", j));
                            // Only the last page stores the file, so an aborted file leaves no
                            // entry.
                            if (j == fileLength) {
                                fileCache.put(index, fileBuffer);
                                DeviceLog.d("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils2.toHex(fileBuffer) + String.format("%d", fileBuffer.length));
                            }


                            i = j;
                        }


                    }
                    // READ_OK and notify are reached only after every index has been read to its
                    // last page.
                    mediator.setCardState(ReadState.READ_OK);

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
}
