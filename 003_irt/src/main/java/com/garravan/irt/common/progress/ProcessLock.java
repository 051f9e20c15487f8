/*
 * Static facade that passes every key to one Locker shared by all callers. Callers pair lock(key)
 * with unlock(key) in a finally block, as logProgress does.
 */
package com.garravan.irt.common.progress;

import com.garravan.irt.common.util.lock.Locker;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ProcessLock {

    private static final Locker LOCKER = new Locker();

    public void lock(String key) {
        LOCKER.lock(key);
    }

    public void unlock(String key) {
        LOCKER.unlock(key);
    }

}
