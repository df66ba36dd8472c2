/*
 * Implements IPOSCardReader on a POS terminal SDK, using PosCardManager for contactless card
 * detection and APDU exchange and PosPrinter for printing. findIDCard opens the card manager,
 * registers mListener and starts a timed detection; when a card appears, the stored ReaderCallback
 * is fired once and cleared. After that, icCardPowerOn, icCardTransmitApdu or transceive, and
 * icCardPowerOff act on the same manager, and stopFindIDCard unregisters the listener and closes
 * it. init, separately, writes an RF register and opens the first printer if the device reports
 * one.
 */
package sunrise.jiebaopos;

import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;
import com.renletro.util.HexUtil;
import com.renletro.reader.pos.IPOSCardReader;
import com.renletro.reader.ReaderLog;

public class JBPosNFC implements IPOSCardReader {
    String TAG = this.getClass().getName();
    private PosCardManager mPosCardManager;
    /**
     * Only stored by setBankCardCallback and cleared after each detected card.
     */
    private IJBPOSBankCardCallback ijbposBankCardCallback;

    /**
     * Detection timeout in milliseconds for the next findIDCard call. A value of 0 means 60000,
     * and the field is reset to 0 once detection starts.
     */
    private int timeoutMs=0;

    private PosPrinter mPrinter;
    private PosPrinter.Parameters param = null;


    public JBPosNFC(){ }
    public JBPosNFC(PosCardManager mPosCardManager){
        this.mPosCardManager = mPosCardManager;
    }
    private void deviceTurnOff() {
        if (mPrinter != null) {
            mPrinter.setOnEventListener(null);
            mPrinter.release();
            mPrinter = null;
        }
    }


    /**
     * Prints using the parameters read in init. The cache is cleared, and the text and the bitmap
     * are each added only when non-null and non-empty. Without a printer opened by init, the
     * exception is caught and nothing prints.
     */
    private void deviceTurnOn(String textStr , String pictureStr){
        try {
            mPrinter.setParameters(param);
            mPrinter.cleanCache();
            if(textStr!=null && !textStr.equals(""))
                mPrinter.addTextToCurCache(textStr);
            if(pictureStr!=null && !pictureStr.equals("")) {
                mPrinter.addBmpToCurCache(pictureStr);
            }
            mPrinter.print();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * One-shot callback fired by mListener. findICCard passes this field back in, so once a
     * detection has cleared it, findICCard starts detection with no callback.
     */
    NfcAdapter.ReaderCallback nfcCallBack = null;

    @Override
    public void stopFindICCard() {
        stopFindIDCard();
    }

    @Override
    public boolean findICCard() {
        return findIDCard(nfcCallBack);
    }

    /**
     * Catching NoClassDefFoundError lets this run on devices without the SDK classes, logging
     * instead of crashing. deviceTurnOff first releases any printer from an earlier init, so a
     * second call replaces the handle rather than keeping two open.
     */
    @Override
    public void init() {
        try {
            PosAccessoryManager accessoryManager = PosAccessoryManager.getDefault();
            accessoryManager.setRFRegister(0x3E, 0x27, 0);
            deviceTurnOff();
            int number = PosPrinter.getNumberOfPrinters();
            if (number > 0) {
                mPrinter = PosPrinter.open();
                mPrinter.setOnEventListener(mPrintListener);
                param = mPrinter.getParameters();
            }
        } catch (Exception e) {
            Log.d(TAG,"no shengben_pos"+e.toString());
        }catch(NoClassDefFoundError ne){
            Log.d(TAG,"no shengben_pos"+ne.getMessage());
        }
    }

    /**
     * Only logs printer information, cursor moves and errors.
     */
    private PosPrinter.EventListener mPrintListener = new PosPrinter.EventListener() {
        @Override
        public void onInfo(PosPrinter printer, int what, int extra) {
            Log.i(TAG,"onInfo: what= "+what+", extra= "+extra );
        }

        @Override
        public void onCursorChanged(PosPrinter printer, int curx, int cury, int oldx,
                                    int oldy) {
            Log.d(TAG,"onCursorChanged: x= "+curx+", y= "+", lastX= "+", lastY="+oldy);
        }

        @Override
        public void onError(PosPrinter printer, int kind, int id) {
            switch (kind) {
                case 1:
                    Log.e(TAG,"PRINTER_ERROR: PRINTER_ERROR_NO_PAPER");
                    break;
                case 2:
                    Log.e(TAG,"PRINTER_ERROR: PRINTER_ERROR_NO_PAPER");
                    break;
                default:
                    Log.e(TAG,"PRINTER_ERROR: "+kind);
            }
        }
    };

    public void setBankCardCallback(IJBPOSBankCardCallback ijbposBankCardCallback) {
        this.ijbposBankCardCallback = ijbposBankCardCallback;
    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback nfcCallBack) {
        boolean ret = false;
        try {
            mPosCardManager = PosCardManager.getDefault();
            if (mPosCardManager != null) {
                stopFindIDCard();
                int errcode = 0;
                errcode = mPosCardManager.open(7, null);
                if (errcode == 0) {
                    if (nfcCallBack != null) {
                        this.nfcCallBack = nfcCallBack;
                    }
                    mPosCardManager.registerListener(mListener);
                    if (timeoutMs == 0) {
                        timeoutMs = 60000;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("picccard-mode", 1);
                    mPosCardManager.detectCard(bundle, timeoutMs);
                    timeoutMs = 0;
                    ret = true;
                }
            }
        }catch(ExceptionInInitializerError e){
            e.printStackTrace();
            Log.d(TAG,"not shengben_pos");
        }catch(NoClassDefFoundError ne){
            Log.d(TAG,"no shengben_pos");
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private PosCardManager.EventListener mListener = new PosCardManager.EventListener() {

        @Override
        public void onCardDetected(PosCardManager posCardManager, int type) {
            Log.d(TAG,"onCardDetected category=" + type);
            if(nfcCallBack!=null){
                nfcCallBack.onTagDiscovered(null);
            }

            nfcCallBack = null;
            setBankCardCallback(null);
        }

        @Override
        public void onInfo(PosCardManager posCardManager, int what, int extra) {
            Log.d(TAG,"onInfo what=" + what + ", extra= " + extra);
        }

        @Override
        public void onError(PosCardManager posCardManager, int what, int extra) {
            Log.d(TAG,"onError what= " + what + ", extra= " + extra);
        }
    };

    @Override
    public byte[] transceive(byte[] cmd) {
        byte[] ret = null;
        try {
            if (mPosCardManager != null) {
                PosByteArray recvlen = new PosByteArray();
                mPosCardManager.SidCardTransmitCmd(cmd, recvlen);
                int index = 0;
                // The reply is walked as a chain of TLV objects, and only their value fields are
                // concatenated into dest. A total over 3096 bytes makes arraycopy throw, which is
                // caught and gives null.
                PosTlv tlv = new PosTlv(recvlen.buffer, index, recvlen.buffer.length - index);
                byte[] dest = new byte[3096];

                int pos = 0;
                if (tlv != null) {
                    while (tlv.isValidObject()) {
                        byte[] temp = tlv.getData();
                        System.arraycopy(temp, 0, dest, pos, temp.length);
                        pos += tlv.getData().length;
                        tlv.nextObject();
                    }
                }
                byte[] mid = new byte[pos];
                System.arraycopy(dest, 0, mid, 0, mid.length);
                // The returned array is one byte longer than the collected data, and that last
                // byte stays 0.
                ret = new byte[mid.length + 1];
                System.arraycopy(mid, 0, ret, 0, ret.length - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] cmd) {
        byte[] ret = null;
        try {
            if (mPosCardManager != null) {
                PosByteArray recv = new PosByteArray();
                PosByteArray recvlen = new PosByteArray();
                mPosCardManager.transmitApduToCard(cmd, cmd.length, recv,
                        recvlen);
                byte[] tmp = null;
                // The reply data and the recvlen buffer are joined, data first. When no data came
                // back, only recvlen.buffer is returned.
                if (recv.buffer != null) {
                    tmp = new byte[recv.buffer.length + recvlen.buffer.length];
                    System.arraycopy(recv.buffer, 0, tmp, 0, recv.buffer.length);
                    System.arraycopy(recvlen.buffer, 0, tmp, recv.buffer.length, recvlen.buffer.length);
                } else {
                    tmp = recvlen.buffer;
                }
                ret = tmp;
                ReaderLog.writeLog(HexUtil.toHex(tmp, 0, 0, tmp.length));
            }
            else{
                ret = null;
            }
        } catch (Exception e) {
            ReaderLog.writeLog(e.getMessage());
            // ret is set only after the join, so it is logged here only when the failure came
            // later, from the log write.
            if (ret != null) {
                ReaderLog.writeLog(HexUtil.toHex(ret, 0, 0, ret.length));
            }
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean icCardPowerOn() {
        // A resetCard result of 0 counts as success. The manager must already be set by the
        // constructor or by findIDCard.
        return mPosCardManager.resetCard()==0;
    }

    @Override
    public void icCardPowerOff() {
        Bundle bundle = new Bundle();
        // Removal passes picccard-mode as the string "h", while detection used the integer 1.
        bundle.putString("picccard-mode", "h");
        mPosCardManager.removeCard(bundle);
    }
    @Override
    public boolean isConnected() {
        // Reports true always, since no connection state is tracked.
        return true;
    }


    @Override
    public void stopFindIDCard() {
        // Does nothing when no manager has been obtained. findIDCard calls this before opening, so
        // each new detection starts from a closed manager.
        if (mPosCardManager != null) {
            mPosCardManager.unregisterListener(mListener);
            mPosCardManager.close();
        }
    }
}
