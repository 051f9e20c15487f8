/*
 * Kinds of received message.
 */
package com.garravan.irt.testing.messagehandler.dto;

import com.garravan.irt.common.model.RecordingRequest;

public enum ReceivedMessageType {
    RECORDED_MESSAGE,
    TESTING_RESULT,
    BASELINE_TESTCASE_TESTING_RESULT;

    /**
     * Null input throws IllegalArgumentException. A request with a test run id gives
     * BASELINE_TESTCASE_TESTING_RESULT, and one without gives RECORDED_MESSAGE. TESTING_RESULT is
     * never returned here.
     */
    public static ReceivedMessageType resolveType(RecordingRequest recordingRequest) {
        if (recordingRequest == null) {
            throw new IllegalArgumentException("Recording request must be not null");
        }

        return recordingRequest.getTestRunId() != null ? BASELINE_TESTCASE_TESTING_RESULT :
            RECORDED_MESSAGE;
    }
}
