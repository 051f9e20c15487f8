/*
 * Recognises regression-test correlation ids on CPI message processing logs and checks whether the
 * regression test they point to is still waiting for a result. A log's correlation id is parsed
 * into a RegressionTestCorrelationId, the null checks run on that object, and the last check asks
 * the DAO for matching test run results.
 */
package com.garravan.irt.testing.polling.cpi;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.polling.cpi.dto.RegressionTestCorrelationId;

import java.util.Collections;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CpiRegressionTestCorrelationUtilsService {

    private final TestRunResultDao testRunResultDao;

    /**
     * Returns null unless the id starts with one of the two prefixes; callers must handle that
     * null.
     */
    public RegressionTestCorrelationId tryParseRegressionTestCorrelationId(MessageProcessingLog messageProcessingLog) {
        String correlationId = messageProcessingLog.getCorrelationId();
        if (!StringUtils.isEmpty(correlationId) && (correlationId.startsWith("IRT|") || correlationId.startsWith("IRT_conf|"))) {
            // StringUtils.split collapses adjacent separators, so "IRT|m1|r1" and "IRT||m1|r1"
            // both yield the tokens IRT, m1, r1.
            String[] splittedCorrelationId = StringUtils.split(correlationId, "|");
            // Token 0 is the prefix and is dropped; tokens 1 and 2 go to the DTO together with the
            // full id. At least three tokens are needed here.
            return new RegressionTestCorrelationId(correlationId, splittedCorrelationId[1], splittedCorrelationId[2]);
        }
        return null;
    }

    public boolean checkIfInboundMessageIdAndTestRunIdAreNotNull(RegressionTestCorrelationId regressionTestCorrelationId) {
        return regressionTestCorrelationId != null && regressionTestCorrelationId.getInboundMessageId() != null && regressionTestCorrelationId.getTestRunId() != null;
    }

    /**
     * Repeats the null checks of the method above, then searches the organization's test run
     * results for that inbound message id and test run.
     */
    public boolean checkIfInboundMessageIdAndTestRunIdAreNotNullAndRegressionTestExists(RegressionTestCorrelationId regressionTestCorrelationId,
                                                                                        String organizationId) {
        if (regressionTestCorrelationId != null && regressionTestCorrelationId.getInboundMessageId() != null && regressionTestCorrelationId.getTestRunId() != null) {
            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            testRunResultSearchCriteria.setInboundMessageId(regressionTestCorrelationId.getInboundMessageId());
            testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(regressionTestCorrelationId.getTestRunId()));
            Set<TestRunResultStatus> actualTestRunResultStatuses =
                Utils.getValuesSet(testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false), TestRunResult::getResultStatus);
            // True only when at least one matching result has status NOT_RECEIVED; an empty search
            // result gives false.
            return actualTestRunResultStatuses.contains(TestRunResultStatus.NOT_RECEIVED);
        }
        return false;
    }
}
