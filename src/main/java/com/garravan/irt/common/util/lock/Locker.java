/*
 * Maps each key to a ReentrantLock plus a count of lock calls not yet matched by unlock. The map
 * and the counts change only under the map's monitor, while waiting for a key's lock happens
 * outside it, so other keys stay free.
 */
package com.garravan.irt.common.util.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-key locks within this JVM: threads locking the same key run one at a time, other keys are
 * not blocked. Locks are reentrant, every lock(key) must be followed by unlock(key) in the same
 * thread, and a key's lock is dropped once no thread holds or waits for it.
 */
public class Locker {

    private final Map<String, LockEntry> locks = new HashMap<>();

    public void lock(String key) {
        LockEntry entry;
        synchronized (locks) {
            // The count rises before blocking, so the holder's unlock cannot remove an entry a
            // waiting thread is about to acquire.
            entry = locks.computeIfAbsent(key, k -> new LockEntry());
            entry.users++;
        }
        entry.lock.lock();
    }

    public void unlock(String key) {
        synchronized (locks) {
            LockEntry entry = locks.get(key);
            if (entry == null || !entry.lock.isHeldByCurrentThread()) {
                throw new IllegalMonitorStateException("Lock for key " + key + " is not held by the current thread");
            }
            entry.lock.unlock();
            entry.users--;
            if (entry.users == 0) {
                locks.remove(key);
            }
        }
    }

    private static final class LockEntry {
        private final ReentrantLock lock = new ReentrantLock();
        private int users;
    }

}
