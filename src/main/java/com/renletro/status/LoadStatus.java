/*
 * Keeps the most recent transaction's status Intent in one process-wide instance and clears it on
 * a timer. Timer.schedule starts a fresh daemon java.util.Timer that counts its runs and calls
 * setData(null) on the last one.
 */
package com.renletro.status;

import android.content.Intent;

/** 最近一次交易的状态数据；getTimer().schedule 设定其保留时间，到时清除 */
public final class LoadStatus {
	private static final LoadStatus instance = new LoadStatus();
	private Intent data;
	private final Timer timer = new Timer();

	public static LoadStatus getInstance() {
		return instance;
	}

	public synchronized void setData(Intent data) {
		this.data = data;
	}

	public Timer getTimer() {
		return timer;
	}

	public class Timer {
		private java.util.Timer timer;

		/** delay 毫秒后起，每 period 毫秒一次，共 times 次；最后一次时清除状态数据 */
		public synchronized void schedule(long delay, long period, final int times) {
			// Cancelling the previous timer means only the latest schedule call can clear the
			// data.
			if (timer != null)
				timer.cancel();
			// Passing true makes the timer thread a daemon, so it does not keep the process alive.
			timer = new java.util.Timer(true);
			timer.schedule(new java.util.TimerTask() {
				int count;

				@Override
				public void run() {
					// Example: with times 3 the data is cleared on the third run. With times 0 or
					// less it is cleared on the first run, because count is already 1 after the
					// increment.
					if (++count >= times) {
						setData(null);
						cancel();
					}
				}
			}, delay, period);
		}
	}
}
