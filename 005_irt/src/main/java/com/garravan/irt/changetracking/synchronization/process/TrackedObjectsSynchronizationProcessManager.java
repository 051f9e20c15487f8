/*
 * Serializes changes to per-synchronization results kept in the Hazelcast map
 * cttAgentSynchronizationResults by locking the entry for a synchronizationId.
 * processSynchronizationResult waits up to a timeout for that lock, passes the stored result to a
 * callback, adds lock-wait and in-block timing statistics, and writes it back.
 * addWarningToSynchronizationResult takes the same key lock without a timeout to append a warning,
 * so both methods' read-modify-put cycles never interleave for one key.
 */
package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.commons.Callback;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationProcessManager {

    private final HazelcastInstance hazelcastInstance;

    public void processSynchronizationResult(
        String synchronizationId,
        Callback<CttSynchronizationResult> synchronizationResultProcessor,
        long timeout,
        TimeUnit timeUnit,
        String lockTimeoutErrorMessage,
        String interruptedExceptionErrorMessage
    ) {
        try {
            IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
            long startTime = System.nanoTime();
            // If the lock is not obtained within the timeout, nothing is read or changed and only
            // lockTimeoutErrorMessage is logged.
            if (cttAgentSynchronizationResultsMap.tryLock(synchronizationId, timeout, timeUnit)) {
                try {
                    // Lock overhead is the nanoseconds spent waiting in tryLock; startTime is then
                    // reset so block time excludes this wait.
                    long lockOverhead = System.nanoTime() - startTime;
                    startTime = System.nanoTime();
                    // An entry must already exist under synchronizationId, since the result is
                    // used without a null check.
                    CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
                    synchronizationResult.setLockOverhead(synchronizationResult.getLockOverhead() + lockOverhead);
                    synchronizationResult.setLockCount(synchronizationResult.getLockCount() + 1);
                    // Integer division, e.g. 3000 ns total overhead over 2 locks gives 1500.
                    synchronizationResult.setAverageOverheadPerOneLock(synchronizationResult.getLockOverhead() / synchronizationResult.getLockCount());
                    if (lockOverhead > synchronizationResult.getMaxWaitTimeForLock()) {
                        synchronizationResult.setMaxWaitTimeForLock(lockOverhead);
                    }

                    // The callback works on the same object, so its changes are saved by the put
                    // below.
                    synchronizationResultProcessor.apply(synchronizationResult);

                    long timeInSynchronizationBlock = System.nanoTime() - startTime;
                    synchronizationResult.setTotalTimeInSynchronizationBlock(synchronizationResult.getTotalTimeInSynchronizationBlock() + timeInSynchronizationBlock);
                    synchronizationResult.setAverageTimeInSynchronizationBlock(synchronizationResult.getTotalTimeInSynchronizationBlock() / synchronizationResult.getLockCount());
                    if (timeInSynchronizationBlock > synchronizationResult.getMaxTimeInSynchronizationBlock()) {
                        synchronizationResult.setMaxTimeInSynchronizationBlock(timeInSynchronizationBlock);
                    }
                    cttAgentSynchronizationResultsMap.put(synchronizationId, synchronizationResult);
                } finally {
                    // Unlocking in finally keeps the key from staying locked when the callback
                    // throws.
                    cttAgentSynchronizationResultsMap.unlock(synchronizationId);
                }
            } else {
                log.error(lockTimeoutErrorMessage);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag cleared by the interrupted tryLock so callers can still
            // see it.
            Thread.currentThread().interrupt();
            log.error(String.format("%s: %s", interruptedExceptionErrorMessage, ex.getMessage()), ex);
        }
    }

    public void addWarningToSynchronizationResult(String synchronizationId, String errorMessage) {
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        // Blocks until the lock is free, with no timeout.
        cttAgentSynchronizationResultsMap.lock(synchronizationId);
        try {
            CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
            synchronizationResult.getSynchronizationWarnings().add(errorMessage);
            cttAgentSynchronizationResultsMap.put(synchronizationId, synchronizationResult);
        } finally {
            cttAgentSynchronizationResultsMap.unlock(synchronizationId);
        }
    }
}
