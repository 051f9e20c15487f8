/*
 * Matches one CPI message processing log against the recording requests of an integration-object
 * polling request, downloads its payloads and records the outcome. For each log, the recording
 * requests are walked in order: cancelled or fully polled ones are closed, and the first one that
 * passes the fetch-policy check is used. A MessageEntryPollingRequest for the log, plus one for
 * each dependent log, is written to a shared Hazelcast map keyed by message GUID. If the group
 * already had persisted items, the entities inserted during this poll are deleted so that no group
 * is left partly downloaded. Counters and progress logs on the polling request record each
 * outcome.
 */
package com.garravan.irt.testing.polling.cpi.iflow;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequestStatus;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequestStatusAndMessage;
import com.garravan.irt.testing.polling.model.RecordingRequestPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;
import com.garravan.irt.testing.polling.utils.WsPollingUtils;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiIFlowRecordingRequestPollingService {

    /**
     * Message, message data and blob store DAOs are used only to roll back entities inserted
     * during a poll whose group turned out to have existing items.
     */
    private final MessageDao messageDao;
    private final MessageDataDao messageDataDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Does the actual payload download for a matched log.
     */
    private final CpiIFlowMessagesPollingService cpiIFlowMessagesPollingService;


    /**
     * Returns true as soon as one recording request matches the log, whatever the download
     * outcome. It returns false if none matches. It also updates the status, finished flag and
     * counters of the recording requests it visits.
     */
    public boolean findMatchingRecordingRequestAndDownloadPayloads(Agent agent,
                                                                   IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                   IntegrationObject firstIFlowIntegrationObject,
                                                                   Map<String, TrackedObject> iflowTrackedObjectMap,
                                                                   IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
                                                                   RequestContext requestContext,
                                                                   MessageProcessingLog messageProcessingLog,
                                                                   Date logStartDate,
                                                                   List<String> dependentMessageProcessingLogIds,
                                                                   MessageProcessingLogRun messageProcessingLogRun,
                                                                   Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap,
                                                                   List<MessageProcessingLog> dependentMessageProcessingLogs,
                                                                   boolean batchMode) {
        // The order of the recording request list matters: only the first matching, in-progress
        // request gets the log.
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
            // Any status other than IN_PROGRESS skips the request. Only NEED_TO_CANCEL is turned
            // into CANCELED here; the other statuses are left unchanged.
            if (!WsPollingStatus.IN_PROGRESS.equals(recordingRequestPollingRequest.getStatus())) {
                if (WsPollingStatus.NEED_TO_CANCEL.equals(recordingRequestPollingRequest.getStatus())) {
                    recordingRequestPollingRequest.setFinished(true);
                    recordingRequestPollingRequest.setStatus(WsPollingStatus.CANCELED);
                    integrationObjectPollingRequest.logProgress("Polling for recording request %s canceled by request".formatted(recordingRequest.getId()));
                }
                continue;
            }

            // The quota is checked before matching, so a request that reaches its quota on this
            // log is marked COMPLETED only on a later visit. Example: required 3 and polled 3
            // gives COMPLETED; a required count of 0 completes on the first visit.
            if (recordingRequestPollingRequest.getCountOfPolledMessagesOrGroups() >= recordingRequestPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()) {
                recordingRequestPollingRequest.setFinished(true);
                recordingRequestPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                integrationObjectPollingRequest.logProgress(
                    "Polling for recording request %s completed, requested amount of message groups are polled".formatted(recordingRequest.getId())
                );
                continue;
            }

            // Rejected requests fall through to the next one in the list; the rejection reason is
            // only written to the debug progress log.
            if (recordingRequestCanBeUsedForPolling(
                recordingRequest,
                logStartDate,
                messageProcessingLog.getMessageGuid(),
                dependentMessageProcessingLogIds,
                integrationObjectPollingRequest
            )) {
                // The root entry starts as IN_PROGRESS and takes the log's first run id and its
                // log start. Its real status is set from the polling result below.
                MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                    messageProcessingLog.getMessageGuid(),
                    integrationObjectPollingRequest.getIntegrationObject().getId(),
                    true,
                    recordingRequest.getId(),
                    MessageEntryPollingRequestStatus.IN_PROGRESS,
                    messageProcessingLogRun.getId(),
                    messageProcessingLog.getLogStart(),
                    requestContext.getRuntimeLocationId()
                );

                // Never throws for polling errors, because pollMessagesForRecordingRequest turns
                // any exception into a FAILED status with a message.
                MessageEntryPollingRequestStatusAndMessage messageEntryPollingRequestStatusAndMessage = pollMessagesForRecordingRequest(
                    agent,
                    recordingRequestPollingRequest,
                    messageProcessingLog,
                    messageIdToMessageProcessingLogMap,
                    messageProcessingLogRun.getRunSteps(),
                    integrationObjectPollingRequest,
                    firstIFlowIntegrationObject,
                    messageEntryPollingRequest,
                    iflowTrackedObjectMap,
                    requestContext
                );

                MessageEntryPollingRequestStatus messageEntryPollingRequestStatus = messageEntryPollingRequestStatusAndMessage.getMessageEntryPollingRequestStatus();
                messageEntryPollingRequest.setStatus(messageEntryPollingRequestStatus);
                messageEntryPollingRequest.setAdditionalMessage(messageEntryPollingRequestStatusAndMessage.getMessage());

                // Written only after the status is set, so the shared map never holds the root
                // entry as IN_PROGRESS from this path. IMap.put replaces any earlier entry for the
                // same GUID.
                messageEntryPollingRequestsMap.put(messageProcessingLog.getMessageGuid(), messageEntryPollingRequest);

                // Dependent logs get ATTACHED entries. They are written before the skip decision
                // below, so they stay in the map even when the root entry is skipped.
                for (MessageProcessingLog dependingMessageProcessingLog : dependentMessageProcessingLogs) {
                    // The run id comes from the dependent log's first run, or is null when it has
                    // no runs.
                    MessageEntryPollingRequest dependingMessageEntryPollingRequest = MessageEntryPollingRequest.create(
                        dependingMessageProcessingLog.getMessageGuid(),
                        integrationObjectPollingRequest.getIntegrationObject().getId(),
                        false,
                        recordingRequest.getId(),
                        MessageEntryPollingRequestStatus.ATTACHED,
                        CollectionUtils.isNotEmpty(dependingMessageProcessingLog.getRuns()) ? dependingMessageProcessingLog.getRuns().get(0).getId() : null,
                        dependingMessageProcessingLog.getLogStart(),
                        requestContext.getRuntimeLocationId()
                    );

                    messageEntryPollingRequestsMap.put(dependingMessageProcessingLog.getMessageGuid(), dependingMessageEntryPollingRequest);
                }

                // The group check and the download count are run on a list holding only the root
                // entry.
                List<MessageEntryPollingRequest> messageEntryPollingRequestList = Collections.singletonList(messageEntryPollingRequest);
                // Starts empty and is filled only by the group check below; its ids are then used
                // as Message ids for rollback.
                List<String> irtInsertedEntityIds = new ArrayList<>();

                boolean messagesInTheGroupDontHaveAlreadyExistingItems = WsPollingUtils.checkIfMessagesInTheGroupDontHaveAlreadyExistingItems(irtInsertedEntityIds, messageEntryPollingRequestList);
                // This count decides between the processed branch and the plain skip branch below.
                int countOfSuccessfullyDownloadedPayloads = MessageEntryPollingRequest.getCountOfSuccessfullyDownloadedPayloads(messageEntryPollingRequestList);

                // Rollback branch: the group has existing items and this poll inserted some
                // entities. Only this branch deletes anything.
                if (!messagesInTheGroupDontHaveAlreadyExistingItems && !irtInsertedEntityIds.isEmpty()) {
                    MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(agent.getOrganizationId());
                    messageSearchCriteria.setMessageIds(irtInsertedEntityIds);
                    List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

                    // The message data and payload ids are read from the messages before those
                    // messages are deleted; after deletion they could not be looked up.
                    List<String> messageDataIds = Utils.getValuesList(messages, Message::getMessageDataId);
                    List<String> payloadIds = Utils.getValuesList(messages, Message::getPayloadId);

                    // Deletes messages, then their message data, then their payload blobs, passing
                    // batchMode to each DAO call.
                    messageDao.deleteByIds(irtInsertedEntityIds, batchMode);
                    messageDataDao.deleteByIds(messageDataIds, batchMode);
                    blobStoreEntryDao.deleteByIds(payloadIds, batchMode);
                    // A skipped root entry increments the skipped counter and is kept in the
                    // skipped list; the recording request's polled count is not raised.
                    integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                    integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(messageEntryPollingRequest);

                    integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        ("Message %s: matches recording request %s but skipped because messages in the group have existing items. To prevent partially downloaded state, " +
                            "all related successfully downloaded and persisted (during current polling) steps will be deleted: %s").formatted(
                            messageProcessingLog.getMessageGuid(),
                            recordingRequest.getId(),
                            irtInsertedEntityIds
                        )
                    );
                } else if (countOfSuccessfullyDownloadedPayloads > 0) {
                    // Only this branch counts towards the recording request's quota checked at the
                    // top of the loop.
                    integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
                    recordingRequestPollingRequest.incCountOfPolledMessagesOrGroups();
                    integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: processed for recording request %s. %d payloads were downloaded".formatted(
                            messageProcessingLog.getMessageGuid(),
                            recordingRequest.getId(),
                            countOfSuccessfullyDownloadedPayloads
                        )
                    );
                } else {
                    // Reached when nothing was inserted and no payload was downloaded, for example
                    // because the download failed. The cause is told apart only in the log text.
                    integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                    integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(messageEntryPollingRequest);

                    // Existing items but an empty inserted-id list ends here, so nothing needs to
                    // be deleted.
                    if (!messagesInTheGroupDontHaveAlreadyExistingItems) {
                        integrationObjectPollingRequest.logProgressIfDebugEnabled(
                            "Message %s: matches recording request %s but skipped because contains already persisted steps".formatted(
                                messageProcessingLog.getMessageGuid(),
                                recordingRequest.getId()
                            )
                        );
                    } else {
                        integrationObjectPollingRequest.logProgressIfDebugEnabled(
                            "Message %s: matches recording request %s but skipped because no payloads were downloaded".formatted(
                                messageProcessingLog.getMessageGuid(),
                                recordingRequest.getId()
                            )
                        );
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a log may be used for a recording request from its fetch policy. Policies
     * other than FUTURE_MESSAGES and MPL_IDS pass both checks.
     */
    private boolean recordingRequestCanBeUsedForPolling(RecordingRequest recordingRequest,
                                                        Date logStartDate,
                                                        String messageGuid,
                                                        List<String> dependentMessageProcessingLogIds,
                                                        IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        FetchPolicyType fetchPolicy = recordingRequest.getDeserializedAdditionalData().getFetchPolicy();

        // FUTURE_MESSAGES needs a log start strictly after the request's creation date; a null log
        // start or an equal timestamp fails. Example: created 10:00:00, log start 10:00:00 gives
        // false.
        boolean logStartDateSatisfiesToRecordingRequest = !FetchPolicyType.FUTURE_MESSAGES.equals(fetchPolicy)
            || (logStartDate != null && recordingRequest.getCreationDate().before(logStartDate));

        // MPL_IDS passes if the log's own GUID or any dependent log id is in the configured id
        // list.
        boolean messageGuidSatisfiesToRecordingRequest = !FetchPolicyType.MPL_IDS.equals(fetchPolicy)
            || recordingRequest.getDeserializedAdditionalData().getMessageProcessingLogIds().contains(messageGuid)
            || CollectionUtils.containsAny(recordingRequest.getDeserializedAdditionalData().getMessageProcessingLogIds(), dependentMessageProcessingLogIds);

        // Both checks are worked out before logging, so a log failing both gets two debug entries.
        if (!messageGuidSatisfiesToRecordingRequest) {
            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                "Message %s: doesn't match recording request %s (that has MPL_IDs fetch policy configured) because message or its dependent messages are not in the configured list of message ids".formatted(
                    messageGuid,
                    recordingRequest.getId()
                )
            );
        }

        if (!logStartDateSatisfiesToRecordingRequest) {
            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                "Message %s: doesn't match recording request %s (that has FUTURE fetch policy configured) because its processing time %s is older than recording request creation date %s".formatted(
                    messageGuid,
                    recordingRequest.getId(),
                    logStartDate != null ? ProgressLogger.DATE_FORMAT_FOR_TRACES.format(logStartDate) : null,
                    ProgressLogger.DATE_FORMAT_FOR_TRACES.format(recordingRequest.getCreationDate())
                )
            );
        }

        return logStartDateSatisfiesToRecordingRequest && messageGuidSatisfiesToRecordingRequest;
    }

    /**
     * Chooses the message type, runs the download and reduces the outcome to a status plus an
     * optional message. Any exception, including a runtime one, is caught here.
     */
    private MessageEntryPollingRequestStatusAndMessage pollMessagesForRecordingRequest(Agent agent,
                                                                                       RecordingRequestPollingRequest recordingRequestPollingRequest,
                                                                                       MessageProcessingLog messageProcessingLog,
                                                                                       Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap,
                                                                                       List<MessageProcessingLogRunStep> recordedRunSteps,
                                                                                       IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                                       IntegrationObject firstIFlowIntegrationObject,
                                                                                       MessageEntryPollingRequest messageEntryPollingRequest,
                                                                                       Map<String, TrackedObject> iflowTrackedObjectMap,
                                                                                       RequestContext requestContext) {
        try {
            // A recording request tied to a test run stores baseline results; without a test run
            // id the messages are stored as recorded messages.
            ReceivedMessageType receivedMessageType = recordingRequestPollingRequest.getRecordingRequest().getTestRunId() != null
                ? ReceivedMessageType.BASELINE_TESTCASE_TESTING_RESULT
                : ReceivedMessageType.RECORDED_MESSAGE;

            cpiIFlowMessagesPollingService.pollMessages(
                agent,
                recordingRequestPollingRequest,
                receivedMessageType,
                null,
                messageProcessingLog.getMessageGuid(),
                messageIdToMessageProcessingLogMap,
                recordedRunSteps,
                integrationObjectPollingRequest,
                firstIFlowIntegrationObject,
                messageEntryPollingRequest,
                iflowTrackedObjectMap,
                requestContext
            );
            // The success result carries no message, so the root entry's additional message
            // becomes null.
            return new MessageEntryPollingRequestStatusAndMessage(MessageEntryPollingRequestStatus.COMPLETED, null);
        } catch (Exception ex) {
            // The recording request id goes into both the error log and the message stored on the
            // entry. ExceptionUtils.getMessage prefixes the exception's simple class name to its
            // message.
            String errorMessagePart = "Error occurred during polling messages for recording request %s".formatted(recordingRequestPollingRequest.getRecordingRequest().getId());
            log.error(errorMessagePart, ex);
            MessageEntryPollingRequestStatusAndMessage resultInfo = new MessageEntryPollingRequestStatusAndMessage(
                MessageEntryPollingRequestStatus.FAILED,
                "%s: %s".formatted(errorMessagePart, ExceptionUtils.getMessage(ex))
            );
            // Unlike the debug-only traces above, failures are always written to the progress log.
            integrationObjectPollingRequest.logProgress(null, resultInfo.getMessage());
            return resultInfo;
        }
    }
}
