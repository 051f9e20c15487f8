/*
 * One helper that sleeps and turns interruption into a restored interrupt flag instead of a
 * checked exception.
 */
package com.garravan.irt.common.util.retry;

import java.util.concurrent.TimeUnit;

/**
 * Helpers for retrying remote lookups.
 */
public final class RetryUtils {

    private RetryUtils() {
    }

    /**
     * Pauses the current thread before a retry. An interruption ends the pause early and keeps
     * the thread's interrupted flag set, so the caller's next blocking call sees it.
     */
    public static void sleep(long duration, TimeUnit timeUnit) {
        try {
            // A duration of zero or less returns at once.
            timeUnit.sleep(duration);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

}
