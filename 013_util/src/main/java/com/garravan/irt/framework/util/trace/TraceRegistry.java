/*
 * Holds traces in a process-wide store keyed by trace id. The store is a static Caffeine cache
 * that evicts entries by approximate memory weight and drops each one twelve hours after it was
 * written. getTrace returns null for unknown, evicted or expired ids.
 */
package com.garravan.irt.framework.util.trace;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

public class TraceRegistry {

    private static final int MAX_CACHE_SIZE_MB = 50;
    private static final int EXPIRATION_PERIOD_IN_HOURS = 12;

    /**
     * The limit is 52,428,800 weight units. A trace with a 1,000-char message and a 9,000-char
     * stack trace weighs 20,000; the key and other fields count nothing.
     */
    private static final Cache<String, Trace> TRACES =  Caffeine.newBuilder()
            .maximumWeight(MAX_CACHE_SIZE_MB * 1024 * 1024)
            .weigher((String key, Trace value) ->
                    weight(value.message()) +
                    weight(value.stackTrace())
            )
            .expireAfterWrite(EXPIRATION_PERIOD_IN_HOURS, TimeUnit.HOURS)
            .build();

    public static Trace getTrace(String traceId) {
        return TRACES.getIfPresent(traceId);
    }

    public static void putTrace(String traceId, Trace trace) {
        TRACES.put(traceId, trace);
    }

    // approximate size in bytes, two bytes per char
    private static int weight(String string) {
        return string == null ? 0 : string.length() * 2;
    }
}
