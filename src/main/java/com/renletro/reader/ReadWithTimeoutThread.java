/*
 * Runs one full read on a worker thread for readWithTimeout and stores its code in the shared
 * result array. For one access account, firmware support is checked first, and the device serial
 * is exchanged with the first preferred server for a reader key. The waiting caller is then
 * notified under the same lock it waits on.
 */
package com.renletro.reader;

class ReadWithTimeoutThread extends Thread {

    final OtgCardReader header;
    final int[] result;
    final Object finished;

    ReadWithTimeoutThread(OtgCardReader reader, int[] result, final Object finished) {
        super();
        this.header = reader;
        this.result = result;
        this.finished = finished;
    }

    @Override
    public void run() {
        if((this.header.managerInfo.accessAccount()!=null)&&(this.header.managerInfo.accessAccount()).equals("china_telecom")){
            this.header.supported = this.header.isFirmwareSupported();
            if (this.header.supported) {
                ReaderLog.writeLog("");
                byte[] sendData = this.header.readDeviceSerial();
                if (sendData != null && sendData.length > 0) {
                    ReaderServerInfo info = (ReaderServerInfo) this.header.managerInfo.preferServers().get(0);
                    // A failed exchange returns null, which is still passed to applyKey.
                    byte resultBytes[] = this.header.exchangeWithServer(sendData, info.host(), info.port());
                    this.header.applyKey(resultBytes);
                }

            } else {
                ReaderLog.writeLog("");
            }
        }

        this.result[0] = this.header.readCardWithRetry();

        // The listener is called without a null check.
        this.header.cardListener.onNetDelayChange(this.header.netDelay);

        try {
            synchronized (this.finished) {
                this.finished.notify();
            }
        } catch (Exception e) {
        }
    }
}
