/*
 * Holds the shared decision steps of the platform pollers. The two filter methods refresh each
 * polling request's counts from the DAOs and mark it either SKIPPED and finished, or IN_PROGRESS.
 * They return whether any request still needs messages. defineLeftBoundDate then takes the
 * earliest start date over the requests that were not skipped. Polling requests are changed in
 * place, so the status and reason set here are what later steps and readers see.
 */
package com.garravan.irt.testing.polling;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.polling.model.AbstractEntityPollingRequest;
import com.garravan.irt.testing.polling.model.RecordingRequestPollingRequest;
import com.garravan.irt.testing.polling.model.TestRunPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;
import com.hazelcast.core.HazelcastInstance;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Steps shared by the platform pollers: deciding which recording requests and test runs still
 * need messages, and from which date messages are looked up.
 */
public abstract class WsPollingCommonService {

    /**
     * How far back a request with a historic fetch policy looks.
     */
    private static final int HISTORIC_LOOKUP_PERIOD_IN_MINUTES = 60;

    /**
     * Shared with subclasses; the filters use messageDao and testRunResultDao for their counts.
     */
    protected final RecordingRequestDao recordingRequestDao;
    protected final MessageDao messageDao;
    protected final TestRunResultDao testRunResultDao;
    protected final IntegrationObjectPollingCache integrationObjectPollingCache;
    protected final HazelcastInstance hazelcastInstance;

    protected WsPollingCommonService(RecordingRequestDao recordingRequestDao,
                                     MessageDao messageDao,
                                     TestRunResultDao testRunResultDao,
                                     IntegrationObjectPollingCache integrationObjectPollingCache,
                                     HazelcastInstance hazelcastInstance) {
        this.recordingRequestDao = recordingRequestDao;
        this.messageDao = messageDao;
        this.testRunResultDao = testRunResultDao;
        this.integrationObjectPollingCache = integrationObjectPollingCache;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Skips finished recording requests and those that already have all their inbound messages;
     * the others are set IN_PROGRESS with their current received count. Returns whether any
     * request is left to poll.
     */
    protected boolean filterRecordingRequestPollingRequests(List<RecordingRequestPollingRequest> recordingRequestPollingRequests) {
        boolean hasNotSkipped = false;
        for (RecordingRequestPollingRequest pollingRequest : recordingRequestPollingRequests) {
            // Requests already skipped or finished are left untouched and do not make the method
            // return true. An empty list returns false.
            if (WsPollingStatus.isSkippedOrSkippedAsDuplicate(pollingRequest.getStatus()) || pollingRequest.isFinished()) {
                continue;
            }
            RecordingRequest recordingRequest = pollingRequest.getRecordingRequest();
            // One count query per request. The counter list is empty when no inbound message
            // exists, which counts as zero.
            List<Counter> inboundCounts = messageDao.selectInboundCountByRecordingRequestIds(Collections.singletonList(recordingRequest.getId()), false);
            int receivedInboundCount = inboundCounts.isEmpty() ? 0 : inboundCounts.get(0).getCount();
            // The fresh count is written onto the recording request object held by the polling
            // request.
            recordingRequest.setReceivedInboundCount(receivedInboundCount);

            // Only STARTED requests are polled. The state check comes first, so a request that is
            // not started is skipped even when it is short of messages.
            if (recordingRequest.getState() != RecordingStatus.STARTED) {
                skip(pollingRequest, "Recording request is not started");
            } else if (receivedInboundCount >= recordingRequest.getMessageCount()) {
                skip(pollingRequest, "Recording request already has all required messages");
            } else {
                pollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
                hasNotSkipped = true;
            }
        }
        return hasNotSkipped;
    }

    /**
     * Skips test runs without NOT_RECEIVED results; the others are set IN_PROGRESS with their
     * count of results still expected.
     */
    protected boolean filterTestRuns(List<TestRunPollingRequest> testRunPollingRequests, String organizationId) {
        boolean hasNotSkipped = false;
        for (TestRunPollingRequest pollingRequest : testRunPollingRequests) {
            if (WsPollingStatus.isSkippedOrSkippedAsDuplicate(pollingRequest.getStatus()) || pollingRequest.isFinished()) {
                continue;
            }
            TestRun testRun = pollingRequest.getTestRun();
            TestRunResultSearchCriteria criteria = new TestRunResultSearchCriteria(organizationId);
            criteria.setTestRunIds(Collections.singletonList(testRun.getId()));
            criteria.setResultStatus(TestRunResultStatus.NOT_RECEIVED);
            // The count is the size of the list of this run's results still in NOT_RECEIVED
            // status.
            int notReceivedCount = testRunResultDao.searchByCriteria(criteria, false).size();
            testRun.setNotReceivedTestRunResultCount(notReceivedCount);
            // For example, a run with two of five results still NOT_RECEIVED gets count 2 and
            // stays IN_PROGRESS.
            if (notReceivedCount == 0) {
                skip(pollingRequest, "Test run has no results waiting to be received");
            } else {
                pollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
                hasNotSkipped = true;
            }
        }
        return hasNotSkipped;
    }

    /**
     * The earliest start among the requests still polled: a recording request for future messages
     * starts at its creation, the others an hour before; a test run at its run date. Now when
     * none is left.
     */
    protected Date defineLeftBoundDate(List<RecordingRequestPollingRequest> recordingRequestPollingRequests,
                                       List<TestRunPollingRequest> testRunPollingRequests) {
        // Starts at the current time, so the result is never later than now, and with nothing left
        // to poll it is now.
        Date leftBoundDate = new Date();
        for (RecordingRequestPollingRequest pollingRequest : recordingRequestPollingRequests) {
            // Only the skipped status is checked here, so a request that is finished without being
            // skipped still takes part.
            if (WsPollingStatus.isSkippedOrSkippedAsDuplicate(pollingRequest.getStatus())) {
                continue;
            }
            RecordingRequest recordingRequest = pollingRequest.getRecordingRequest();
            Date start = recordingRequest.getCreationDate();
            // Any fetch policy other than FUTURE_MESSAGES looks back 60 minutes. For example,
            // creation at 10:30 gives 09:30; with a test run dated 10:00 and the time now 11:00,
            // the result is 09:30.
            if (recordingRequest.getDeserializedAdditionalData().getFetchPolicy() != FetchPolicyType.FUTURE_MESSAGES) {
                start = DateUtils.addMinutes(start, -HISTORIC_LOOKUP_PERIOD_IN_MINUTES);
            }
            leftBoundDate = earliest(leftBoundDate, start);
        }
        for (TestRunPollingRequest pollingRequest : testRunPollingRequests) {
            if (!WsPollingStatus.isSkippedOrSkippedAsDuplicate(pollingRequest.getStatus())) {
                leftBoundDate = earliest(leftBoundDate, pollingRequest.getTestRun().getRunDate());
            }
        }
        return leftBoundDate;
    }

    private static Date earliest(Date current, Date candidate) {
        // A null candidate is ignored, and equal dates keep the current one.
        return candidate != null && candidate.before(current) ? candidate : current;
    }

    private static void skip(AbstractEntityPollingRequest pollingRequest, String reason) {
        pollingRequest.setStatus(WsPollingStatus.SKIPPED);
        pollingRequest.setReason(reason);
        // Marking the request finished as well keeps later filter passes from examining it again.
        pollingRequest.setFinished(true);
    }
}
