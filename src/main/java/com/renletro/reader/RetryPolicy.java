/*
 * tryAgain is true up to and including maxTimes; with maxTimes 3, tryAgain(3) is true and
 * tryAgain(4) is false.
 */
package com.renletro.reader;

/** 最多尝试 maxTimes 次 */
public class RetryPolicy {
	private final int maxTimes;

	public RetryPolicy(int maxTimes) {
		this.maxTimes = maxTimes;
	}

	public boolean tryAgain(int times) {
		return times <= maxTimes;
	}
}
