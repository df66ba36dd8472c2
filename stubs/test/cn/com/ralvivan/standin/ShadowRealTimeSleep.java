/*
 * Test shadow: SystemClock.sleep waits in real time, so the readers' polling loops
 * (SystemClock.sleep(250) up to a timeout) give the reader threads real time to answer.
 */
package cn.com.ralvivan.standin;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowRealTimeSleep extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Unlike Android, an interrupt cuts the sleep short here.
			Thread.currentThread().interrupt();
		}
	}
}
