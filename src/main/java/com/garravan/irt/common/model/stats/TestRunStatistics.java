/*
 * Progress counters of one running test run, plus a helper that attaches stored counters to loaded
 * test runs by id.
 */
package com.garravan.irt.common.model.stats;

import com.garravan.irt.common.model.TestRun;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Live progress of a running test run.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TestRunStatistics implements Serializable {

    private String testRunId;
    private int numberOfMessagesToSend;
    private int numberOfSentMessages;
    private int numberOfReceivedMessages;

    /**
     * Attaches to each test run the statistics kept under its id; runs without statistics are left
     * unchanged.
     */
    public static void enrichTestRunsWithStatistics(List<TestRun> testRuns, Map<String, TestRunStatistics> testRunIdToStatistics) {
        // A null list or map leaves everything untouched instead of failing.
        if (testRuns == null || testRunIdToStatistics == null) {
            return;
        }
        for (TestRun testRun : testRuns) {
            // Runs are changed in place: with runs r1 and r2 and a map holding only r1, r1 gets
            // its statistics and r2 keeps what it had; a null list element fails at getId.
            TestRunStatistics testRunStatistics = testRunIdToStatistics.get(testRun.getId());
            if (testRunStatistics != null) {
                testRun.setTestRunStatistics(testRunStatistics);
            }
        }
    }
}
