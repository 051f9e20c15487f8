/*
 * Getter-only result holding two maps keyed by agent id: one to test run ids, one to test runs
 * related to mock-data testing.
 */
package com.garravan.irt.testing.testmessagesending.application.dto;

import com.garravan.irt.common.model.TestRun;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@ToString
public class SplitTestRunIdsResult {

    private Map<String, List<String>> agentIdToTestRunIds;

    private Map<String, List<TestRun>> agentIdToTestRunsRelatedToBeWithMockDataTesting;

}
