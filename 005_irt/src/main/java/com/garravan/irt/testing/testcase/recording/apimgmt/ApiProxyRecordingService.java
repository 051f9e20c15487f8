package com.garravan.irt.testing.testcase.recording.apimgmt;

import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.common.util.lock.Locker;
import com.garravan.irt.common.utils.HttpHeadersFilterUtils;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.messagehandler.ApiManagementMessageHandler;
import com.garravan.irt.testing.messagehandler.dto.ApiManagementReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.testcase.recording.apimgmt.dto.ApiProxyRecordMessageRequest;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Records API proxy request/response pairs against the oldest STARTED recording request of an
 * integration object.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class ApiProxyRecordingService {
    private final IntegrationObjectDao integrationObjectDao;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final ApiManagementMessageHandler apiManagementMessageHandler;
    private final KeyMapEntriesClient keyMapEntriesClient;
    private final ProducerTemplate producerTemplate;
    /**
     * Locks are keyed by integration object id, so the route's concurrent consumers handle one
     * object's messages one at a time.
     */
    private final Locker locker = new Locker();

    @Transactional
    public void sendRequestToSedaRoute(ApiProxyRecordMessageRequest requestPayload, String integrationObjectId) {
        // A blank id is rejected here, before enqueueing, because the consumer locks and queries
        // by it.
        Validator.argValidator().requireStringIsNotBlank(integrationObjectId, "integrationObjectId can't be blank");
        // The id travels as a header that recordMessages binds by name, so both names must stay
        // equal. Recording itself runs later, on a SEDA consumer thread.
        producerTemplate.sendBodyAndHeader(
            "seda:recordApiProxyMessage",
            requestPayload,
            "integrationObjectId",
            integrationObjectId
        );
    }

    @Transactional
    public void recordMessages(
        @Body ApiProxyRecordMessageRequest requestPayload,
        @Header("integrationObjectId") String integrationObjectId
    ) {
        log.debug("#recordMessages: requestPayload = {}, integrationObjectId = {}", requestPayload, integrationObjectId);
        boolean batchMode = false;

        // The lock must be taken before the started requests are read. The search, recording,
        // count and finish then form one step per object, so concurrent messages cannot both pass
        // or both miss the limit.
        locker.lock(integrationObjectId);
        try {
            String organizationId = integrationObjectDao.getOrganizationIdByIntegrationObjectId(integrationObjectId, batchMode);
            IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId, true, batchMode);

            RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(
                organizationId
            );
            recordingRequestSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
            recordingRequestSearchCriteria.setRecordingStatuses(Collections.singletonList(RecordingStatus.STARTED));
            // Sorted oldest first, so only the earliest started request receives this message.
            List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(
                    recordingRequestSearchCriteria,
                    batchMode
                )
                .stream()
                .sorted(Comparator.comparing(RecordingRequest::getCreationDate))
                .toList();
            // With no started request for the object, the message is dropped without being
            // recorded.
            if (recordingRequests.isEmpty()) {
                return;
            }
            RecordingRequest recordingRequest = recordingRequests.get(0);

            // A fresh group id links the inbound and outbound halves of one proxied exchange.
            String groupId = UUID.randomUUID().toString();
            ApiManagementReceivedMessage inboundMessage = prepareInboundMessage(requestPayload, groupId, recordingRequest);
            apiManagementMessageHandler.handleMessage(inboundMessage, organizationId);

            ApiManagementReceivedMessage outboundMessage = prepareOutboundMessage(requestPayload, groupId, recordingRequest);
            apiManagementMessageHandler.handleMessage(outboundMessage, organizationId);

            // Only inbound messages are counted, so one request/response pair counts once. get(0)
            // expects one counter for the single id given.
            Counter inboundMessageCount = messageDao.selectInboundCountByRecordingRequestIds(
                Collections.singletonList(recordingRequest.getId()),
                batchMode
            ).get(0);

            // Uses >= so a request already at or past its limit still finishes. For example, with
            // messageCount 3 the third pair finishes it.
            if (inboundMessageCount.getCount() >= recordingRequest.getMessageCount()) {
                recordingRequest.setState(RecordingStatus.FINISHED);
                recordingRequestDao.update(recordingRequest, batchMode);
                // Tracing stays on while another STARTED request for the object remains. It is
                // turned off only when the finishing request was the only one.
                if (recordingRequests.size() == 1) {
                    disableTracing(integrationObject, batchMode);
                }
            }
        } finally {
            unlockAfterCompletion(integrationObjectId);
        }
    }

    /**
     * Releases the object's lock once the surrounding transaction has completed, or at once when
     * no transaction synchronization is active.
     */
    private void unlockAfterCompletion(String integrationObjectId) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCompletion(int status) {
                    locker.unlock(integrationObjectId);
                }
            });
        } else {
            locker.unlock(integrationObjectId);
        }
    }

    /**
     * Builds the request half. requestBody must be non-null, and toSingleValueMap keeps one value
     * per filtered header name.
     */
    private ApiManagementReceivedMessage prepareInboundMessage(ApiProxyRecordMessageRequest requestPayload, String groupId, RecordingRequest recordingRequest) {
        ApiManagementReceivedMessage inboundMessage = new ApiManagementReceivedMessage();
        inboundMessage.setType(ReceivedMessageType.RECORDED_MESSAGE);
        inboundMessage.setGroupId(groupId);
        inboundMessage.setRecordingRequest(recordingRequest);
        inboundMessage.setDirection(Direction.INBOUND);
        inboundMessage.setPayload(requestPayload.getRequestBody().getBytes(StandardCharsets.UTF_8));
        HttpHeaders requestHttpHeaders = HttpHeadersFilterUtils.filterHeaders(requestPayload.getRequestHeaders());
        inboundMessage.setHeaders(requestHttpHeaders.toSingleValueMap());
        return inboundMessage;
    }

    /**
     * Builds the response half. responseBody must be non-null, and it shares the group id of its
     * request half.
     */
    private ApiManagementReceivedMessage prepareOutboundMessage(ApiProxyRecordMessageRequest requestPayload, String groupId, RecordingRequest recordingRequest) {
        ApiManagementReceivedMessage outboundMessage = new ApiManagementReceivedMessage();
        outboundMessage.setType(ReceivedMessageType.RECORDED_MESSAGE);
        outboundMessage.setGroupId(groupId);
        outboundMessage.setRecordingRequest(recordingRequest);
        outboundMessage.setDirection(Direction.OUTBOUND);
        outboundMessage.setPayload(requestPayload.getResponseBody().getBytes(StandardCharsets.UTF_8));
        HttpHeaders responseHttpHeaders = HttpHeadersFilterUtils.filterHeaders(requestPayload.getResponseHeaders());
        outboundMessage.setHeaders(responseHttpHeaders.toSingleValueMap());
        return outboundMessage;
    }

    /**
     * Sets "<technicalName>.tracingEnabled" to "false" in the key-value map, e.g.
     * "Orders.tracingEnabled". Failures are only logged, so the finished state is still saved.
     */
    private void disableTracing(IntegrationObject integrationObject, boolean batchMode) {
        try {
            RequestContext requestContext = requestContextCreationService.createRequestContext(integrationObject.getAgent());
            keyMapEntriesClient.createOrUpdateKeyMapEntryValue(
                "GarravanTestingToolKVM",
                String.format("%s.tracingEnabled", integrationObject.getCpiIntegrationObjectData().getTechnicalName()),
                "false",
                requestContext
            );
        } catch (Exception ex) {
            log.warn("Can't disable tracing: ", ex);
        }
    }
}
