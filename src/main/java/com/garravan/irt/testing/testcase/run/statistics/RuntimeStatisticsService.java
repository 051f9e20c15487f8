/*
 * Computes live progress for every unfinished test run of an organization with three queries: the
 * unfinished test runs, then their message runs, then their test run results. Each record is
 * matched back to its run by test run id. The statistics map is filled for all runs first, and the
 * two later loops only increment counters in it.
 */
package com.garravan.irt.testing.testcase.run.statistics;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Live progress of the unfinished test runs of an organization: how many inbound messages are to
 * be sent, how many were sent and how many results were received so far.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RuntimeStatisticsService {

    private final TestRunDao testRunDao;
    private final MessageRunDao messageRunDao;
    private final TestRunResultDao testRunResultDao;

    /**
     * @return test run id to its statistics, for every unfinished test run of the organization
     */
    public Map<String, TestRunStatistics> getTestRunStatistics(String organizationId) {
        log.debug("#getTestRunStatistics(String organizationId): {}", organizationId);
        // All three DAO calls below use this fixed false flag.
        boolean batchMode = false;
        Map<String, TestRunStatistics> testRunIdToStatistics = new HashMap<>();

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setStatus(TestRunStatus.UNFINISHED.name());
        List<TestRun> unfinishedTestRuns = testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);
        // With no unfinished runs, the message run and result queries are skipped and an empty map
        // is returned.
        if (unfinishedTestRuns.isEmpty()) {
            return testRunIdToStatistics;
        }
        List<String> testRunIds = Utils.getValuesList(unfinishedTestRuns, TestRun::getId);
        // Every unfinished run gets an entry before counting, so a run with no message runs or
        // results still appears in the result.
        for (String testRunId : testRunIds) {
            TestRunStatistics testRunStatistics = new TestRunStatistics();
            testRunStatistics.setTestRunId(testRunId);
            testRunIdToStatistics.put(testRunId, testRunStatistics);
        }

        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setTestRunIds(testRunIds);
        for (MessageRun messageRun : messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode)) {
            TestRunStatistics testRunStatistics = testRunIdToStatistics.get(messageRun.getTestRunId());
            // Message runs whose test run is not in the map are ignored.
            if (testRunStatistics == null) {
                continue;
            }
            // Every message run counts as a message to send. It counts as sent only when its
            // status is set and is not NOT_SENT; for example, statuses null, NOT_SENT and
            // SENT_WITH_ERROR give 3 to send and 1 sent.
            testRunStatistics.setNumberOfMessagesToSend(testRunStatistics.getNumberOfMessagesToSend() + 1);
            if (messageRun.getRunStatus() != null && messageRun.getRunStatus() != MessageRunStatus.NOT_SENT) {
                testRunStatistics.setNumberOfSentMessages(testRunStatistics.getNumberOfSentMessages() + 1);
            }
        }

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(testRunIds);
        for (TestRunResult testRunResult : testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode)) {
            TestRunStatistics testRunStatistics = testRunIdToStatistics.get(testRunResult.getTestRunId());
            // Expected results stay NOT_RECEIVED until the message arrives.
            if (testRunStatistics != null && testRunResult.getResultStatus() != TestRunResultStatus.NOT_RECEIVED) {
                // Any status other than NOT_RECEIVED counts as received, including a null one.
                testRunStatistics.setNumberOfReceivedMessages(testRunStatistics.getNumberOfReceivedMessages() + 1);
            }
        }
        return testRunIdToStatistics;
    }
}
