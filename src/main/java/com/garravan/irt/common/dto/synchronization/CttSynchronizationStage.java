/*
 * Holds four outcomes: the request starts now or waits in the queue, or it is dropped because a
 * running or waiting request already covers it.
 */
package com.garravan.irt.common.dto.synchronization;

/**
 * Outcome of joining a new synchronization request with the running and waiting ones of its agent.
 */
public enum CttSynchronizationStage {
    READY_TO_START,
    COVERED_BY_ANOTHER_RUNNING_SYNCHRONIZATION,
    ADDED_TO_WAITING_QUEUE,
    COVERED_BY_ANOTHER_WAITING_SYNCHRONIZATION
}
