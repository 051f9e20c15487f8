/*
 * Lists the states a message entry polling request can take, from distribution and suitability
 * checks through progress to final outcomes.
 */
package com.garravan.irt.testing.polling.model;

public enum MessageEntryPollingRequestStatus {

    NOT_DISTRIBUTED,
    DISTRIBUTED_TO_RECORDING_REQUEST,
    DISTRIBUTED_TO_TEST_RUN,
    NOT_SUITABLE_FOR_RECORDING_REQUESTS,
    NOT_SUITABLE_FOR_TEST_RUNS,
    NOT_SUITABLE_FOR_THIS_TEST_RUN,
    IN_PROGRESS,
    FAILED,
    SOME_PAYLOADS_NOT_LOADED,
    PROCESSED_EARLIER,
    COMPLETED,
    ATTACHED,
    SKIPPED
}
