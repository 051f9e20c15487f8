/*
 * For one processed message log, finds the first in-progress test run whose id equals the test run
 * id carried in the message's correlation id, and records the outcome of polling that message for
 * that run. The loop also settles the test runs it passes over: runs marked for cancellation are
 * turned into finished CANCELED, and runs that have reached their required count are turned into
 * finished COMPLETED. For the matching run, it builds a root message entry, hands the actual
 * polling to CpiIFlowMessagesPollingService, and writes the root entry and ATTACHED entries for
 * the dependent logs into the shared IMap. Polling errors are caught and become a FAILED entry, so
 * the method still returns normally.
 */
package com.garravan.irt.testing.polling.cpi.iflow;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.polling.cpi.dto.RegressionTestCorrelationId;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequestStatus;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequestStatusAndMessage;
import com.garravan.irt.testing.polling.model.TestRunPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;
import com.hazelcast.map.IMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class CpiIFlowTestRunPollingService {

    /**
     * Does the real message polling and payload download; any exception it throws is caught in
     * pollMessagesForTestRun and turned into a FAILED status.
     */
    private final CpiIFlowMessagesPollingService cpiIFlowMessagesPollingService;

    /**
     * Walks the test run requests in list order and changes their state as it goes. It returns
     * true once one run has taken the message, whatever the polling outcome, and false if no
     * in-progress run matched. Status changes made to runs it skipped remain even when it returns
     * false.
     */
    public boolean findMatchingTestRunAndDownloadPayloads(Agent agent,
                                                          IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                          IntegrationObject firstIFlowIntegrationObject,
                                                          Map<String, TrackedObject> iflowTrackedObjectMap,
                                                          IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
                                                          RequestContext requestContext,
                                                          MessageProcessingLog messageProcessingLog,
                                                          MessageProcessingLogRun messageProcessingLogRun,
                                                          Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap,
                                                          RegressionTestCorrelationId regressionTestCorrelationId,
                                                          List<MessageProcessingLog> dependentMessageProcessingLogs) {

        for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
            TestRun testRun = testRunPollingRequest.getTestRun();
            // Only IN_PROGRESS runs can take a message. A NEED_TO_CANCEL run is finished here, so
            // cancellation takes effect when a message is checked. Other statuses, such as
            // INITIAL, are skipped and left unchanged.
            if (!WsPollingStatus.IN_PROGRESS.equals(testRunPollingRequest.getStatus())) {
                if (WsPollingStatus.NEED_TO_CANCEL.equals(testRunPollingRequest.getStatus())) {
                    testRunPollingRequest.setFinished(true);
                    testRunPollingRequest.setStatus(WsPollingStatus.CANCELED);
                    integrationObjectPollingRequest.logProgress(
                            "Polling for test run %s canceled by request".formatted(testRun.getId())
                    );
                }
                continue;
            }
            // The quota is checked before the correlation, so a full run is closed even when this
            // message belongs to another run. For example, with 3 required and 3 polled the run
            // becomes COMPLETED. With 0 required it completes the first time it is checked.
            if (testRunPollingRequest.getCountOfPolledMessagesOrGroups() >= testRunPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()) {
                testRunPollingRequest.setFinished(true);
                testRunPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                integrationObjectPollingRequest.logProgress(
                        "Polling for test run %s completed, requested amount of message groups are polled".formatted(testRun.getId())
                );
                continue;
            }
            // The test run id must be non-null, because equals is called on it. Messages whose
            // correlation names another run only produce a debug log here.
            if (!testRun.getId().equals(regressionTestCorrelationId.getTestRunId())) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: is not related to test run %s".formatted(messageProcessingLog.getMessageGuid(), testRun.getId())
                );
                continue;
            }

            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                    "Message %s: is related to test run %s".formatted(messageProcessingLog.getMessageGuid(), testRun.getId())
            );

            // The root entry is created with the flag set to true, IN_PROGRESS status, the id of
            // the run passed in, and the log start time. Dependent entries below use false and
            // ATTACHED.
            MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                    messageProcessingLog.getMessageGuid(),
                    integrationObjectPollingRequest.getIntegrationObject().getId(),
                    true,
                    testRun.getId(),
                    MessageEntryPollingRequestStatus.IN_PROGRESS,
                    messageProcessingLogRun.getId(),
                    messageProcessingLog.getLogStart(),
                    requestContext.getRuntimeLocationId()
            );

            MessageEntryPollingRequestStatusAndMessage messageEntryPollingRequestStatusAndMessage = pollMessagesForTestRun(
                    agent,
                    testRunPollingRequest,
                    messageProcessingLog,
                    messageIdToMessageProcessingLogMap,
                    messageProcessingLogRun.getRunSteps(),
                    integrationObjectPollingRequest,
                    firstIFlowIntegrationObject,
                    messageEntryPollingRequest,
                    iflowTrackedObjectMap,
                    requestContext,
                    regressionTestCorrelationId
            );

            // The initial IN_PROGRESS status is replaced by the result of polling. This is
            // COMPLETED with no message, or FAILED with the error text.
            messageEntryPollingRequest.setStatus(messageEntryPollingRequestStatusAndMessage.getMessageEntryPollingRequestStatus());
            messageEntryPollingRequest.setAdditionalMessage(messageEntryPollingRequestStatusAndMessage.getMessage());

            // Status and message are set before the put, so the entry stored in the shared map,
            // keyed by message GUID, already carries the outcome. A later put with the same GUID
            // replaces it.
            messageEntryPollingRequestsMap.put(messageProcessingLog.getMessageGuid(), messageEntryPollingRequest);

            // Each dependent log gets an ATTACHED entry under the same test run. Its run id is the
            // id of its first run, or null when its runs are null or empty.
            for (MessageProcessingLog dependingMessageProcessingLog : dependentMessageProcessingLogs) {
                MessageEntryPollingRequest dependingMessageEntryPollingRequest = MessageEntryPollingRequest.create(
                        dependingMessageProcessingLog.getMessageGuid(),
                        integrationObjectPollingRequest.getIntegrationObject().getId(),
                        false,
                        testRun.getId(),
                        MessageEntryPollingRequestStatus.ATTACHED,
                        CollectionUtils.isNotEmpty(dependingMessageProcessingLog.getRuns()) ?
                                dependingMessageProcessingLog.getRuns().get(0).getId() : null,
                        dependingMessageProcessingLog.getLogStart(),
                        requestContext.getRuntimeLocationId()
                );
                messageEntryPollingRequestsMap.put(dependingMessageProcessingLog.getMessageGuid(), dependingMessageEntryPollingRequest);
            }

            // Only the root entry's downloaded payloads are counted; dependent entries do not
            // affect whether the message counts as processed or skipped.
            int countOfSuccessfullyDownloadedPayloads = MessageEntryPollingRequest.getCountOfSuccessfullyDownloadedPayloads(Collections.singletonList(messageEntryPollingRequest));

            if (countOfSuccessfullyDownloadedPayloads > 0) {
                integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: processed for test run %s. %d payloads were downloaded".formatted(
                                messageProcessingLog.getMessageGuid(),
                                testRun.getId(),
                                countOfSuccessfullyDownloadedPayloads
                        ));
            } else {
                // A FAILED poll usually downloads nothing, so it ends up here. The entry is kept
                // in the skipped list for later reporting.
                integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(messageEntryPollingRequest);
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: matches test run %s but skipped because no payloads were downloaded".formatted(
                                messageProcessingLog.getMessageGuid(), testRun.getId()
                        )
                );
            }
            // Later test runs in the list are not examined in this call, so their cancel or
            // complete transitions wait for another message.
            return true;
        }
        return false;
    }

    /**
     * Calls the delegate with TESTING_RESULT type, the correlation's inbound message id and this
     * message's GUID. It returns COMPLETED with a null message if the call completes. Any
     * Exception instead gives FAILED with text such as "Error occurred during polling messages for
     * test run 42: IllegalStateException: boom", where the suffix comes from
     * ExceptionUtils.getMessage.
     */
    private MessageEntryPollingRequestStatusAndMessage pollMessagesForTestRun(Agent agent,
                                                                              TestRunPollingRequest testRunPollingRequest,
                                                                              MessageProcessingLog messageProcessingLog,
                                                                              Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap,
                                                                              List<MessageProcessingLogRunStep> recordedRunSteps,
                                                                              IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                              IntegrationObject firstIFlowIntegrationObject,
                                                                              MessageEntryPollingRequest messageEntryPollingRequest,
                                                                              Map<String, TrackedObject> iflowTrackedObjectMap,
                                                                              RequestContext requestContext,
                                                                              RegressionTestCorrelationId regressionTestCorrelationId) {
        try {
            cpiIFlowMessagesPollingService.pollMessages(
                    agent,
                    testRunPollingRequest,
                    ReceivedMessageType.TESTING_RESULT,
                    regressionTestCorrelationId.getInboundMessageId(),
                    messageProcessingLog.getMessageGuid(),
                    messageIdToMessageProcessingLogMap,
                    recordedRunSteps,
                    integrationObjectPollingRequest,
                    firstIFlowIntegrationObject,
                    messageEntryPollingRequest,
                    iflowTrackedObjectMap,
                    requestContext
            );
            return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.COMPLETED, null);
        } catch (Exception ex) {
            String errorMessagePart = "Error occurred during polling messages for test run %s".formatted(testRunPollingRequest.getTestRun().getId());
            // The full stack trace goes only to the application log; the progress log gets only
            // the combined text.
            log.error(errorMessagePart, ex);
            MessageEntryPollingRequestStatusAndMessage resultInfo = new MessageEntryPollingRequestStatusAndMessage(
                    MessageEntryPollingRequestStatus.FAILED,
                    "%s: %s".formatted(errorMessagePart, ExceptionUtils.getMessage(ex)));
            integrationObjectPollingRequest.logProgress(null, resultInfo.getMessage());
            return resultInfo;
        }
    }
}
