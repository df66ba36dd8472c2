/*
 * While reader.started is true, this thread wakes every 100 ms, cycles timerTick through 0..5 and
 * calls bt.rcvTimeHandle. An interruption is caught inside the loop, so the thread keeps running.
 */
package com.brisara.client;

final class BtReaderTimer extends Thread {
	private BtReaderClient reader;

	BtReaderTimer(BtReaderClient reader) {
		this.reader = reader;
	}

	@Override
	public final void run() {
		this.reader.timerTick = 0;
		while (this.reader.started)
			try {
				sleep(100L);
				this.reader.timerTick += 1;
				if (this.reader.timerTick > 5)
					this.reader.timerTick = 0;
				this.reader.bt.rcvTimeHandle();
			}

		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
