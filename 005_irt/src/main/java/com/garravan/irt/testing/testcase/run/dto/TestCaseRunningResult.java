/*
 * Holds test run ids and preparation warnings in lists created on first read, so neither getter
 * returns null.
 */
package com.garravan.irt.testing.testcase.run.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Setter;

@Setter
public class TestCaseRunningResult {

    private List<String> testRunIds;
    private List<String> testCasePreparationWarnings;

    /**
     * Lombok supplies only the setters here; these hand-written getters replace null with a stored
     * empty list that callers can add to.
     */
    public List<String> getTestRunIds() {
        if (testRunIds == null) {
            testRunIds = new ArrayList<>();
        }
        return testRunIds;
    }

    public List<String> getTestCasePreparationWarnings() {
        if (testCasePreparationWarnings == null) {
            testCasePreparationWarnings = new ArrayList<>();
        }
        return testCasePreparationWarnings;
    }
}
