package com.pelvobex.testing;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric shadow of android.os.SystemClock that follows real time: uptimeMillis counts real
 * milliseconds and sleep really sleeps. The reader SDK polls SystemClock for its timeouts from
 * worker threads; with Robolectric's virtual clock every sleep would advance the deadline at once.
 * Use with @Config(shadows = RealTimeClock.class).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealTimeClock extends ShadowPausedSystemClock {
    private static final long START = System.nanoTime();

    @Implementation
    protected static long uptimeMillis() {
        return 100_000L + (System.nanoTime() - START) / 1_000_000L;
    }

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
