/*
 * Turns the recorded run steps of one CPI message into download tasks and sends them all to the
 * trace payloads route in one request-reply call. It then collects each task's result onto the
 * message entry polling request. Each task fetches its payload by run id and child count, passes
 * it to the CPI message handler, and records SUCCESSFUL, FAILED, NOT_LOADED or
 * MESSAGE_ALREADY_EXISTS instead of throwing. Recording messages are deduplicated by an external
 * id built from the message id, step and child count, while testing results are always downloaded.
 */
package com.garravan.irt.testing.polling.cpi.iflow;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.testing.messagehandler.CpiMessageHandler;
import com.garravan.irt.testing.messagehandler.dto.CpiReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.polling.model.AbstractEntityPollingRequest;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.model.MessagePollingStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.testing.polling.cpi.iflow.CpiTracePayloadsDownloadRouter.CPI_TRACE_PAYLOADS_DOWNLOADING_ROUTER_SOURCE_CHANNEL;

/**
 * Downloads the trace payloads of the recorded run steps of a CPI message and stores them for the
 * recording request or test run. Downloads run in parallel on the trace payloads pool (through
 * {@link CpiTracePayloadsDownloadRouter}); the first step of the first log is the inbound message,
 * the other steps are outbound.
 */
@Slf4j
@Service("cpiIFlowMessagesPollingService")
@RequiredArgsConstructor
public class CpiIFlowMessagesPollingService {

    private final MessageProcessingLogClient messageProcessingLogClient;
    private final CpiMessageHandler cpiMessageHandler;
    private final MessageDao messageDao;
    private final ProducerTemplate producerTemplate;

    /**
     * Builds one task per recorded step, and all tasks of a call share a new group id. Testing
     * results are tied to the owning test run and the inbound message id, and all other types to
     * the recording request. The results are stored in step order on the message entry request,
     * replacing any earlier list.
     */
    public void pollMessages(Agent agent,
                             AbstractEntityPollingRequest entityPollingRequest,
                             ReceivedMessageType receivedMessageType,
                             String inboundMessageId,
                             String messageGuid,
                             Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap,
                             List<MessageProcessingLogRunStep> recordedRunSteps,
                             IntegrationObjectPollingRequest integrationObjectPollingRequest,
                             IntegrationObject firstIFlowIntegrationObject,
                             MessageEntryPollingRequest messageEntryPollingRequest,
                             Map<String, TrackedObject> iflowTrackedObjectMap,
                             RequestContext requestContext) {
        log.debug("#pollMessages: agent={}, messageGuid={}, type={}, steps={}", agent.getSystemId(), messageGuid, receivedMessageType, recordedRunSteps.size());
        String groupId = UUID.randomUUID().toString();
        String ownerEntityId = entityPollingRequest.getOwnerEntity().getId();

        List<TracePayloadDownloadTask> tasks = new ArrayList<>();
        int outboundOrderNumber = 0;
        for (int index = 0; index < recordedRunSteps.size(); index++) {
            MessageProcessingLogRunStep runStep = recordedRunSteps.get(index);
            // Testing results have no inbound step. The inbound step is numbered 1, and outbound
            // steps count up from 1 separately. Example: three steps give inbound 1 and outbound 1
            // and 2 for a recording, but outbound 1, 2 and 3 for a testing result.
            boolean inbound = index == 0 && receivedMessageType != ReceivedMessageType.TESTING_RESULT;
            // A step taken from another log carries its own log id; otherwise it belongs to the
            // message being polled.
            String stepMessageGuid = runStep.getMessageProcessingLogId() != null ? runStep.getMessageProcessingLogId() : messageGuid;
            MessageProcessingLog stepMessageProcessingLog = messageIdToMessageProcessingLogMap.get(stepMessageGuid);

            CpiReceivedMessage receivedMessage = new CpiReceivedMessage();
            receivedMessage.setType(receivedMessageType);
            receivedMessage.setMessageId(stepMessageGuid);
            receivedMessage.setGroupId(groupId);
            receivedMessage.setDirection(inbound ? Direction.INBOUND : Direction.OUTBOUND);
            receivedMessage.setStage(MessageProcessingStage.NONE);
            receivedMessage.setOrderNum(inbound ? "1" : String.valueOf(++outboundOrderNumber));
            receivedMessage.setRemoteProcessingDate(runStep.getStepStart());
            receivedMessage.setMessageProcessingLogId(stepMessageGuid);
            receivedMessage.setRunId(runStep.getRunId());
            receivedMessage.setModelStepId(runStep.getModelStepId());
            receivedMessage.setStepName(runStep.getModelStepId());
            // A missing child count becomes 0; the count feeds both the external id and the
            // payload download.
            receivedMessage.setChildCount(runStep.getChildCount() == null ? 0 : runStep.getChildCount());
            receivedMessage.setBranchId(runStep.getBranchId());
            receivedMessage.setActivity(runStep.getActivity());
            receivedMessage.setRelatesToFirstMpl(runStep.isRelatesToFirstMpl());
            // messageAlreadyExists searches by this value, so its format must match the external
            // ids of messages already stored. Example: log id m1, step s1 and child count 0 give
            // m1|s1|0.
            receivedMessage.setExternalId(String.format("%s|%s|%s", stepMessageGuid, runStep.getModelStepId(), receivedMessage.getChildCount()));
            // Falls back to the first iFlow's technical name when the step's log is not in the
            // map.
            receivedMessage.setIflowTechnicalName(stepMessageProcessingLog != null
                ? stepMessageProcessingLog.getIntegrationFlowName()
                : firstIFlowIntegrationObject.getCpiIntegrationObjectData().getTechnicalName());
            receivedMessage.setRecordedRunStep(runStep);
            if (receivedMessageType == ReceivedMessageType.TESTING_RESULT) {
                receivedMessage.setTestRunId(ownerEntityId);
                receivedMessage.setInboundMessageId(inboundMessageId);
            } else {
                receivedMessage.setRecordingRequestId(ownerEntityId);
            }
            tasks.add(new TracePayloadDownloadTask(agent.getOrganizationId(), requestContext, receivedMessage));
        }

        // requestBody is a request-reply call that blocks until the route answers, and the task
        // results are read only after it returns.
        producerTemplate.requestBody(CPI_TRACE_PAYLOADS_DOWNLOADING_ROUTER_SOURCE_CHANNEL, tasks);

        List<MessagePollingResult> messagePollingResults = new ArrayList<>();
        // The results keep task order, which is the order of the recorded steps.
        for (TracePayloadDownloadTask task : tasks) {
            messagePollingResults.add(task.getResult());
            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s, step %s: %s".formatted(
                messageGuid, task.getReceivedMessage().getModelStepId(), task.getResult().getStatus()
            ));
        }
        messageEntryPollingRequest.setMessagePollingResults(messagePollingResults);
    }

    /**
     * Downloads one trace payload and stores it. Never throws: the outcome is kept on the task.
     */
    public void downloadTracePayloads(TracePayloadDownloadTask task) {
        CpiReceivedMessage receivedMessage = task.getReceivedMessage();
        try {
            // The duplicate check applies only to non-testing messages. Testing results skip it
            // and are always downloaded.
            if (receivedMessage.getType() != ReceivedMessageType.TESTING_RESULT && messageAlreadyExists(task)) {
                task.setResult(new MessagePollingResult(receivedMessage.getMessageId(), MessagePollingStatus.MESSAGE_ALREADY_EXISTS, null, null));
                return;
            }
            // The payload is addressed by run id and child count, not by message id.
            byte[] payload = messageProcessingLogClient.getTraceMessagePayload(
                task.getRequestContext(),
                receivedMessage.getRunId(),
                receivedMessage.getChildCount()
            );
            // A missing payload is reported as NOT_LOADED rather than FAILED, and the message
            // handler is not called.
            if (payload == null) {
                task.setResult(new MessagePollingResult(receivedMessage.getMessageId(), MessagePollingStatus.NOT_LOADED, null,
                    "Trace payload not found for step " + receivedMessage.getModelStepId()));
                return;
            }
            receivedMessage.setPayload(payload);
            HandleMessageResult handleMessageResult = cpiMessageHandler.handleMessage(receivedMessage, task.getOrganizationId());
            // On success, the id of the entity the handler inserted is kept on the result.
            task.setResult(handleMessageResult.isSuccess()
                ? new MessagePollingResult(receivedMessage.getMessageId(), MessagePollingStatus.SUCCESSFUL, receivedMessage.getIrtInsertedEntityId(), null)
                : new MessagePollingResult(receivedMessage.getMessageId(), MessagePollingStatus.FAILED, null, handleMessageResult.getErrorMessage()));
        } catch (Exception ex) {
            log.warn("Can't download trace payload of step {} of message {}", receivedMessage.getModelStepId(), receivedMessage.getMessageId(), ex);
            task.setResult(new MessagePollingResult(receivedMessage.getMessageId(), MessagePollingStatus.FAILED, null, ExceptionUtils.getMessage(ex)));
        }
    }

    /**
     * A message counts as existing when this recording request already has one with the same
     * external id in the organization.
     */
    private boolean messageAlreadyExists(TracePayloadDownloadTask task) {
        MessageSearchCriteria criteria = new MessageSearchCriteria(task.getOrganizationId());
        criteria.setRecordingRequestIds(Collections.singletonList(task.getReceivedMessage().getRecordingRequestId()));
        criteria.setExternalId(task.getReceivedMessage().getExternalId());
        return !messageDao.searchByCriteria(criteria, false).isEmpty();
    }

    /**
     * One trace payload to download; the result is filled by {@link #downloadTracePayloads}.
     */
    @Getter
    @Setter
    public static class TracePayloadDownloadTask {

        private final String organizationId;
        private final RequestContext requestContext;
        private final CpiReceivedMessage receivedMessage;
        /**
         * This is the only field with a setter, because Lombok skips the final ones. It stays null
         * until downloadTracePayloads fills it.
         */
        private MessagePollingResult result;

        public TracePayloadDownloadTask(String organizationId, RequestContext requestContext, CpiReceivedMessage receivedMessage) {
            this.organizationId = organizationId;
            this.requestContext = requestContext;
            this.receivedMessage = receivedMessage;
        }
    }
}
