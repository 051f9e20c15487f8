/*
 * Wraps a call on one map entry in the map's lock for that key: tryLock with a timeout, read the
 * current value, run the function, and unlock in a finally block. The void variant adapts its
 * callback to the function variant with a null default, so all locking lives in one method. A lock
 * failure is logged and never thrown, so callers get either the function's result or the default.
 */
package com.garravan.irt.framework.util;

import com.hazelcast.map.IMap;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs code on one entry of a Hazelcast map while holding the cluster-wide lock of its key, so
 * read-modify-write sequences on the entry do not interleave across threads and cluster members.
 */
@Slf4j
public final class HazelcastUtils {

    /**
     * Private so this class of static helpers is never instantiated.
     */
    private HazelcastUtils() {
    }

    /**
     * Code run with the current value of the key (null if absent) and the map, e.g. to put the
     * changed value back.
     */
    @FunctionalInterface
    public interface CallbackWithTheMapArgument<V> {
        void process(V value, IMap<String, V> synchronizedMap);
    }

    /**
     * Like {@link CallbackWithTheMapArgument}, returning a result.
     */
    @FunctionalInterface
    public interface FunctionWithTheMapArgument<V, R> {
        R apply(V value, IMap<String, V> synchronizedMap);
    }

    /**
     * Locks the key (waiting at most the timeout), runs the callback and unlocks. If the lock is
     * not acquired in time, or the wait is interrupted, the callback does not run and the given
     * message is logged as an error.
     */
    public static <V> void processSynchronizedCallbackWithHazelcastMap(IMap<String, V> map,
                                                                       String key,
                                                                       CallbackWithTheMapArgument<V> callback,
                                                                       long timeout,
                                                                       TimeUnit timeUnit,
                                                                       String lockTimeoutErrorMessage,
                                                                       String interruptedErrorMessage) {
        // Delegates with a function that returns null and a null default, so success and lock
        // failure look the same to the caller and only the log tells them apart.
        processSynchronizedFunctionWithHazelcastMap(
            map,
            key,
            (value, synchronizedMap) -> {
                callback.process(value, synchronizedMap);
                return null;
            },
            timeout,
            timeUnit,
            lockTimeoutErrorMessage,
            interruptedErrorMessage,
            null
        );
    }

    /**
     * Locks the key (waiting at most the timeout), runs the function, unlocks and returns the
     * function's result. If the lock is not acquired in time, or the wait is interrupted, the
     * function does not run, the given message is logged as an error and defaultValue is
     * returned.
     */
    public static <V, R> R processSynchronizedFunctionWithHazelcastMap(IMap<String, V> map,
                                                                       String key,
                                                                       FunctionWithTheMapArgument<V, R> function,
                                                                       long timeout,
                                                                       TimeUnit timeUnit,
                                                                       String lockTimeoutErrorMessage,
                                                                       String interruptedErrorMessage,
                                                                       R defaultValue) {
        boolean locked;
        try {
            // Waits at most the given timeout for the key's lock.
            locked = map.tryLock(key, timeout, timeUnit);
        } catch (InterruptedException ex) {
            // Sets the interrupt flag again, because catching InterruptedException clears it, so
            // code further up the stack still sees the interruption.
            Thread.currentThread().interrupt();
            log.error(interruptedErrorMessage, ex);
            return defaultValue;
        }
        // No lock is held here, so returning early keeps the finally below from unlocking a lock
        // this thread does not own.
        if (!locked) {
            log.error(lockTimeoutErrorMessage);
            return defaultValue;
        }
        try {
            // The value is read only after the lock is taken, so the function sees the current
            // value and a put it makes through the map argument cannot interleave with other
            // callers that lock the same key.
            return function.apply(map.get(key), map);
        } finally {
            // Unlocks even when the function throws; the exception then reaches the caller and the
            // default is not returned.
            map.unlock(key);
        }
    }

}
