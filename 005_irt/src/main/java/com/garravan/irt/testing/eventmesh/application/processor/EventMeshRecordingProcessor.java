/*
 * Records Event Mesh messages against running recording requests. Each event's correlation IDs are
 * hashed into group IDs. Three lookups then run in a fixed order to choose a direction and a
 * recording request: objects with the destination as both input and output topic, then objects
 * with it as an input topic, then earlier inbound messages that share a group ID. The chosen
 * direction, request and group ID travel in a MessageRecordingContext, from which a received
 * message is built for the message handler. Afterwards the request's inbound count is compared
 * with its limit, and the request is marked FINISHED when the limit is reached.
 */
package com.garravan.irt.testing.eventmesh.application.processor;

import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.testing.eventmesh.application.event.RecordingMessageReceivedEvent;
import com.garravan.irt.testing.eventmesh.application.exception.EventMeshException;
import com.garravan.irt.testing.eventmesh.infrastructure.dto.EventMeshMessage;
import com.garravan.irt.testing.messagehandler.EventMeshMessageHandler;
import com.garravan.irt.testing.messagehandler.dto.EventMeshReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service. Integration object lookups use the DAO held by AbstractEventMeshProcessor, while
 * recording requests, stored messages and hand-off go through the three fields below.
 */
@Slf4j
@Service
public class EventMeshRecordingProcessor extends AbstractEventMeshProcessor {

    /**
     * Searches recording requests with organization-scoped criteria, and writes the FINISHED state
     * once a request's limit is reached.
     */
    private final RecordingRequestDao recordingRequestDao;

    /**
     * Finds earlier inbound messages by group ID and counts inbound messages per recording
     * request.
     */
    private final MessageDao messageDao;

    /**
     * Receives each built EventMeshReceivedMessage together with the message's organization ID.
     */
    private final EventMeshMessageHandler eventMeshMessageHandler;

    public EventMeshRecordingProcessor(
        IntegrationObjectDao integrationObjectDao,
        RecordingRequestDao recordingRequestDao,
        MessageDao messageDao,
        EventMeshMessageHandler eventMeshMessageHandler
    ) {
        // The integration object DAO is owned by the superclass, and the integration object
        // lookups read it from there.
        super(integrationObjectDao);
        this.recordingRequestDao = recordingRequestDao;
        this.messageDao = messageDao;
        this.eventMeshMessageHandler = eventMeshMessageHandler;
    }

    /**
     * Runs for each RecordingMessageReceivedEvent in a transaction started for this call. It
     * returns quietly when no context or no received message results, but a message with neither
     * correlation ID fails with EventMeshException.
     */
    @EventListener
    @Transactional
    public void processRecordedMessage(RecordingMessageReceivedEvent recordingMessageReceivedEvent) {
        EventMeshMessage eventMeshMessage = recordingMessageReceivedEvent.eventMeshMessage();
        log.debug("#processRecordedMessage: eventMeshMessage={}", eventMeshMessage);

        // Both IDs blank is rejected outright, because every lookup below keys on a group ID
        // derived from one of them.
        if (StringUtils.isBlank(eventMeshMessage.getJmsCorrelationId()) &&
            StringUtils.isBlank(eventMeshMessage.getSapMplCorrelationId()))
        {
            String errorMsg = String.format(
                "Message %s must have a valid correlation ID. At least one of JmsCorrelationId or SapMplCorrelationId must be non-blank.",
                eventMeshMessage
            );
            throw new EventMeshException(errorMsg);
        }

        // Keys are correlation types, and values are the raw IDs taken from the message by the
        // superclass.
        EnumMap<CorrelationType, String> correlationIdsCandidates = getCorrelationIdsCandidates(eventMeshMessage);
        // Each raw ID becomes a name-based UUID of its UTF-8 bytes, so the same correlation ID
        // always yields the same group ID string. An inbound message and a later reply with equal
        // IDs therefore meet under one group ID.
        correlationIdsCandidates.replaceAll(
            (correlationType, value) ->
                UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8))
                    .toString()
        );

        MessageRecordingContext messageRecordingContext = createMessageRecordingContext(eventMeshMessage, correlationIdsCandidates);
        if (Objects.isNull(messageRecordingContext)) {
            log.warn("Recording context could not be created for message: {}", eventMeshMessage);
            return;
        }

        log.debug("created messageRecordingContext={}", messageRecordingContext);
        // The group ID is passed separately but is taken from the context built above.
        EventMeshReceivedMessage receivedMessage = buildReceivedMessage(
            eventMeshMessage,
            messageRecordingContext,
            messageRecordingContext.groupId
        );

        if (receivedMessage == null) {
            log.debug("No received message built for message: {}. Skipping processing.", eventMeshMessage);
            return;
        }

        // The handler gets the received message before the limit check runs.
        eventMeshMessageHandler.handleMessage(receivedMessage, eventMeshMessage.getOrganizationId());
        // Checked after handling, so if the handler stored this message it is part of the inbound
        // count.
        updateRecordingRequestIfLimitReached(receivedMessage.getRecordingRequest());
    }

    /**
     * Tries three strategies in order and returns the first non-null context. The both-topics case
     * must come first: the input-topic lookup filters only on input topics, so it would also match
     * such an object and record every message as inbound, even a reply to an earlier inbound
     * message.
     */
    private MessageRecordingContext createMessageRecordingContext(
        EventMeshMessage eventMeshMessage,
        EnumMap<CorrelationType, String> correlationTypeToValue
    ) {
        MessageRecordingContext messageRecordingContext = createMessageRecordingContextIfDestinationBelongsToBothTopics(eventMeshMessage, correlationTypeToValue);
        if (Objects.nonNull(messageRecordingContext)) {
            return messageRecordingContext;
        }

        messageRecordingContext = createMessageRecordingContextForInboundMessages(eventMeshMessage, correlationTypeToValue);
        if (Objects.nonNull(messageRecordingContext)) {
            return messageRecordingContext;
        }

        return createMessageRecordingContextForOutboundMessages(eventMeshMessage, correlationTypeToValue);
    }

    /**
     * For an object that both consumes and produces on the destination, direction is decided by
     * history. If inbound messages with this group ID already exist, the message is an outbound
     * reply belonging to one of their recording requests. Otherwise it is recorded as inbound
     * under the object's STARTED request.
     */
    private MessageRecordingContext createMessageRecordingContextIfDestinationBelongsToBothTopics(
        EventMeshMessage eventMeshMessage,
        EnumMap<CorrelationType, String> correlationTypeToValue
    ) {
        IntegrationObject integrationObject = fetchIntegrationObjectWhenDestinationExistsInBothInputAndOutput(eventMeshMessage);
        if (integrationObject == null) {
            return null;
        }

        log.debug("Found integrationObject with both topics: {}", integrationObject.getTitle());

        // The object's configuration picks which hashed ID serves as the group ID.
        boolean useMplCorrelationId = shouldUseMplCorrelationId(integrationObject);
        CorrelationType correlationType = useMplCorrelationId ? CorrelationType.SAP_MPL_CORRELATION_ID : CorrelationType.JMS_CORRELATION_ID;
        String groupId = correlationTypeToValue.get(correlationType);
        // A blank value means the configured correlation type had no value in the message, and
        // this path treats that as a configuration error rather than skipping the message.
        if (StringUtils.isBlank(groupId)) {
            throw new EventMeshException(
                String.format(
                    "Check Integration object configuration: received empty groupId for correlationId for configured correlationType %s, correlationTypeToValue %s",
                    correlationType,
                    correlationTypeToValue
                )
            );
        }

        // Returns null when nothing matches, which CollectionUtils.isEmpty also treats as empty.
        List<Message> inboundMsgs = getInboundMsgByCorrelationId(eventMeshMessage, groupId);
        if (!CollectionUtils.isEmpty(inboundMsgs)) {
            // Earlier messages may belong to different requests. The set removes duplicate IDs,
            // and the lookup then picks the oldest request that matches the agent.
            Set<String> recordingRequestIds = inboundMsgs.stream()
                .map(Message::getRecordingRequestId)
                .collect(Collectors.toSet());

            RecordingRequest recordingRequest = fetchRecordingRequest(eventMeshMessage, recordingRequestIds);
            if (recordingRequest != null) {
                log.debug("Creating outbound context for recordingRequest id: {}", recordingRequest.getId());
                return new MessageRecordingContext(Direction.OUTBOUND, recordingRequest, groupId);
            }
        } else {
            RecordingRequest recordingRequest = fetchActiveRecordingRequest(eventMeshMessage, integrationObject);
            if (recordingRequest != null) {
                log.debug(
                    "Creating inbound context for recordingRequest id: {} with groupId: {}, correlationType={}",
                    recordingRequest.getId(),
                    groupId,
                    correlationType
                );
                return new MessageRecordingContext(Direction.INBOUND, recordingRequest, groupId);
            }
        }

        // Reached when the request search finds nothing, so the caller falls through to the next
        // strategy.
        return null;
    }

    /**
     * Picks the first integration object listing the destination as an input topic. The message is
     * recorded as inbound under that object's STARTED request for the same agent.
     */
    private MessageRecordingContext createMessageRecordingContextForInboundMessages(
        EventMeshMessage eventMeshMessage,
        EnumMap<CorrelationType, String> correlationTypeToValue
    ) {
        IntegrationObject integrationObjectInbound = fetchIntegrationObject(eventMeshMessage);
        if (integrationObjectInbound == null) {
            return null;
        }

        log.debug("Found integrationObjectWithInputTopic={}", integrationObjectInbound.getTitle());

        RecordingRequest recordingRequest = fetchActiveRecordingRequest(eventMeshMessage, integrationObjectInbound);
        CorrelationType correlationTypeInbound = shouldUseMplCorrelationId(integrationObjectInbound)
            ? CorrelationType.SAP_MPL_CORRELATION_ID
            : CorrelationType.JMS_CORRELATION_ID;
        // The group ID is whichever hashed ID the object's configuration names. A null is returned
        // if the map holds no value for that type.
        String groupId = extractGroupId(correlationTypeToValue, correlationTypeInbound);

        if (recordingRequest != null) {
            return new MessageRecordingContext(Direction.INBOUND, recordingRequest, groupId);
        }

        // No STARTED request exists for this object and agent, so the caller moves on to the
        // outbound strategy.
        return null;
    }

    /**
     * Treats the message as a reply by looking for earlier inbound messages whose group ID equals
     * one of the hashed correlation IDs. EnumMap iterates in the declaration order of
     * CorrelationType, so when both IDs are present the first type in that order is tried first.
     */
    private MessageRecordingContext createMessageRecordingContextForOutboundMessages(
        EventMeshMessage eventMeshMessage,
        EnumMap<CorrelationType, String> correlationTypeToValue
    ) {
        for (Map.Entry<CorrelationType, String> entry : correlationTypeToValue.entrySet()) {
            List<Message> inboundMsgs = getInboundMsgByCorrelationId(eventMeshMessage, entry.getValue());
            // Only an entry with matching inbound messages decides the outcome. Once one matches,
            // no later entry is tried, even if the request or object lookup below returns nothing.
            if (CollectionUtils.isEmpty(inboundMsgs)) {
                continue;
            }

            String groupId = entry.getValue();
            Set<String> recordingRequestIds = inboundMsgs.stream()
                .map(Message::getRecordingRequestId)
                .collect(Collectors.toSet());

            RecordingRequest recordingRequest = fetchRecordingRequest(eventMeshMessage, recordingRequestIds);
            if (recordingRequest == null) {
                log.debug("No recording request found for inbound messages {}.", inboundMsgs);
                return null;
            }

            // Serves only as a check: the request's agent object must list the destination among
            // its output topics, otherwise the message is not recorded.
            IntegrationObject integrationObjectOutput = fetchIntegrationObject(eventMeshMessage, recordingRequest.getAgentObjectId());
            if (integrationObjectOutput == null) {
                log.debug("Integration object not found for recording request {}.", recordingRequest);
                return null;
            }

            return new MessageRecordingContext(Direction.OUTBOUND, recordingRequest, groupId);
        }

        log.debug("No valid inbound message found for outbound registration with mapping: {}", correlationTypeToValue);
        return null;
    }

    /**
     * Reads the per-object flag from the deserialized CPI additional data. True selects
     * SAP_MPL_CORRELATION_ID and false selects JMS_CORRELATION_ID.
     */
    private boolean shouldUseMplCorrelationId(IntegrationObject integrationObject) {
        return integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isShouldUseMplCorrelationId();
    }

    /**
     * Limits the search to the given integration object and to requests in STARTED state.
     */
    private RecordingRequest fetchActiveRecordingRequest(EventMeshMessage eventMeshMessage, IntegrationObject integrationObject) {
        return fetchRecordingRequest(
            eventMeshMessage,
            recordingRequestSearchCriteria -> {
                recordingRequestSearchCriteria.setIntegrationObjectId(integrationObject.getId());
                recordingRequestSearchCriteria.setRecordingStatuses(Collections.singletonList(RecordingStatus.STARTED));
            }
        );
    }

    /**
     * Limits the search to the given request IDs, copied from the set into a list for the
     * criteria.
     */
    private RecordingRequest fetchRecordingRequest(EventMeshMessage eventMeshMessage, Set<String> recordingRequestIds) {
        return fetchRecordingRequest(
            eventMeshMessage,
            recordingRequestSearchCriteria -> recordingRequestSearchCriteria.setRecordingRequestIds(new ArrayList<>(recordingRequestIds))
        );
    }

    /**
     * Builds organization-scoped criteria and lets the caller add its filters. It then keeps only
     * requests whose agent ID equals the message's agent ID and returns the one with the earliest
     * creation date. Example: if two requests for the same agent match, the one created first is
     * returned. Returns null when the search is empty or no request has that agent.
     */
    private RecordingRequest fetchRecordingRequest(
        EventMeshMessage eventMeshMessage,
        Consumer<RecordingRequestSearchCriteria> recordingRequestSearchCriteriaSetter
    ) {
        String organizationId = eventMeshMessage.getOrganizationId();
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteriaSetter.accept(recordingRequestSearchCriteria);

        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, false);
        if (CollectionUtils.isEmpty(recordingRequests)) {
            log.debug("No recording requests found for recordingRequestSearchCriteria: {}", recordingRequestSearchCriteria);
            return null;
        }

        RecordingRequest recordingRequest = recordingRequests
            .stream()
            .filter(recordingRequestToFilter ->
                recordingRequestToFilter.getDeserializedAdditionalData().getAgentId().equals(eventMeshMessage.getAgentId())
            )
            .min(Comparator.comparing(RecordingRequest::getCreationDate))
            .orElse(null);

        log.debug("Selected recordingRequest: {}", recordingRequest);
        return recordingRequest;
    }

    /**
     * Returns the value stored for the given correlation type, or null when the map has no entry
     * for it. The result is the same as a direct get.
     */
    private String extractGroupId(EnumMap<CorrelationType, String> typeOfCorrelationToValue, CorrelationType correlationType) {
        return typeOfCorrelationToValue
            .entrySet()
            .stream()
            .filter(entry -> entry.getKey().equals(correlationType))
            .map(Map.Entry::getValue)
            .findFirst()
            .orElse(null);
    }

    /**
     * INBOUND builds the inbound shape, and any other direction is built as outbound.
     */
    private EventMeshReceivedMessage buildReceivedMessage(
        EventMeshMessage eventMeshMessage,
        MessageRecordingContext messageRecordingContext,
        String groupId
    ) {
        if (Direction.INBOUND.equals(messageRecordingContext.direction)) {
            return prepareInboundMessage(
                eventMeshMessage,
                messageRecordingContext.recordingRequest,
                groupId
            );
        } else {
            return prepareOutboundMessage(
                eventMeshMessage,
                messageRecordingContext.recordingRequest,
                groupId
            );
        }
    }

    /**
     * Searches the organization's INBOUND messages stored under exactly this group ID. Returns
     * null rather than an empty list when none exist.
     */
    private List<Message> getInboundMsgByCorrelationId(EventMeshMessage eventMeshMessage, String groupId) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(eventMeshMessage.getOrganizationId());
        messageSearchCriteria.setDirection(Direction.INBOUND);
        messageSearchCriteria.setGroupIds(Collections.singletonList(groupId));

        List<Message> inboundMessages = messageDao.searchByCriteria(messageSearchCriteria, false);
        if (CollectionUtils.isEmpty(inboundMessages)) {
            log.debug("message={} doesnt reference any inbound will skip", eventMeshMessage);
            return null;
        }

        return inboundMessages;
    }

    /**
     * Inbound messages carry no external ID. The group ID set here is what later outbound replies
     * are matched against.
     */
    private EventMeshReceivedMessage prepareInboundMessage(
        EventMeshMessage eventMeshMessage,
        RecordingRequest recordingRequest,
        String correlationId
    ) {
        EventMeshReceivedMessage inboundMessage = new EventMeshReceivedMessage();
        inboundMessage.setType(ReceivedMessageType.RECORDED_MESSAGE);
        inboundMessage.setRecordingRequest(recordingRequest);
        inboundMessage.setGroupId(correlationId);
        inboundMessage.setDirection(Direction.INBOUND);
        inboundMessage.setMessageProcessingLogId(eventMeshMessage.getMessageProcessingLogId());
        inboundMessage.setPayload(eventMeshMessage.getByteBody());
        inboundMessage.setTopic(eventMeshMessage.getDestinationName());
        inboundMessage.setRecordingRequestId(recordingRequest.getId());
        return inboundMessage;
    }

    /**
     * Same fields as the inbound shape, plus the Event Mesh message ID as the external ID.
     */
    private EventMeshReceivedMessage prepareOutboundMessage(
        EventMeshMessage eventMeshMessage,
        RecordingRequest recordingRequest,
        String groupId
    ) {
        EventMeshReceivedMessage outboundMessage = new EventMeshReceivedMessage();
        outboundMessage.setType(ReceivedMessageType.RECORDED_MESSAGE);
        outboundMessage.setRecordingRequest(recordingRequest);
        outboundMessage.setDirection(Direction.OUTBOUND);
        outboundMessage.setGroupId(groupId);
        outboundMessage.setMessageProcessingLogId(eventMeshMessage.getMessageProcessingLogId());
        outboundMessage.setExternalId(eventMeshMessage.getMessageId());
        outboundMessage.setPayload(eventMeshMessage.getByteBody());
        outboundMessage.setTopic(eventMeshMessage.getDestinationName());
        outboundMessage.setRecordingRequestId(recordingRequest.getId());
        return outboundMessage;
    }

    /**
     * Loads the organization's EVENT_MESH integration objects for the message's agent, with object
     * data initialised because the topic filters read the CPI additional data. An empty result is
     * logged and returned unchanged.
     */
    private List<IntegrationObject> getIntegrationObjects(EventMeshMessage eventMeshMessage) {
        String organizationId = eventMeshMessage.getOrganizationId();

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.EVENT_MESH);
        integrationObjectSearchCriteria.setAgentId(eventMeshMessage.getAgentId());

        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(integrationObjectSearchCriteria);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            log.warn("No IntegrationObject found for eventMeshMessage={}", eventMeshMessage);
        }

        return integrationObjects;
    }

    /**
     * Collects topic patterns as plain strings. Callers test the destination with contains, so a
     * destination matches only a pattern with identical text.
     */
    private Set<String> extractTopics(List<SubscriptionMetadata> subscriptions) {
        return subscriptions.stream()
            .map(SubscriptionMetadata::getTopicPattern)
            .collect(Collectors.toSet());
    }

    /**
     * Returns the first object, in search order, whose input topics contain the destination, or
     * null.
     */
    private IntegrationObject fetchIntegrationObject(EventMeshMessage eventMeshMessage) {
        List<IntegrationObject> integrationObjects = getIntegrationObjects(eventMeshMessage);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            return null;
        }

        String destination = eventMeshMessage.getDestinationName();
        return integrationObjects
            .stream()
            .filter(integrationObject -> {
                Set<String> inputTopics = extractTopics(
                    integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSubscriptionsMetadataForInput()
                );
                return inputTopics.contains(destination);
            })
            .findFirst()
            .orElse(null);
    }

    /**
     * Looks up one object by ID within the organization and returns it only if the destination is
     * among its output topics; otherwise returns null.
     */
    private IntegrationObject fetchIntegrationObject(EventMeshMessage eventMeshMessage, String integrationObjectId) {
        String organizationId = eventMeshMessage.getOrganizationId();
        IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(organizationId);
        criteria.setInitObjectData(true);
        criteria.setObjectType(IntegrationObjectType.EVENT_MESH);
        criteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));

        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(criteria);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            log.warn("No IntegrationObject found for eventMeshMessage={}, integrationObjectId={}", eventMeshMessage, integrationObjectId);
            return null;
        }

        String destination = eventMeshMessage.getDestinationName();
        return integrationObjects
            .stream()
            .filter(integrationObject -> hasOutputTopic(integrationObject, destination))
            .findFirst()
            .orElse(null);
    }

    /**
     * Returns the first object, in search order, whose input and output topics both contain the
     * destination, or null.
     */
    private IntegrationObject fetchIntegrationObjectWhenDestinationExistsInBothInputAndOutput(EventMeshMessage eventMeshMessage) {
        List<IntegrationObject> integrationObjects = getIntegrationObjects(eventMeshMessage);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            return null;
        }

        String destination = eventMeshMessage.getDestinationName();
        return integrationObjects
            .stream()
            .filter(integrationObject -> hasInputAndOutputTopic(integrationObject, destination))
            .findFirst()
            .orElse(null);
    }

    private boolean hasOutputTopic(IntegrationObject integrationObject, String destination) {
        CpiIntegrationObjectData.AdditionalData additionalData =
            integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData();
        Set<String> outputTopics = extractTopics(additionalData.getSubscriptionsMetadataForOutput());
        return outputTopics.contains(destination);
    }

    private boolean hasInputAndOutputTopic(IntegrationObject integrationObject, String destination) {
        CpiIntegrationObjectData.AdditionalData additionalData =
            integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData();

        Set<String> inputTopics = extractTopics(additionalData.getSubscriptionsMetadataForInput());
        Set<String> outputTopics = extractTopics(additionalData.getSubscriptionsMetadataForOutput());

        return inputTopics.contains(destination) && outputTopics.contains(destination);
    }

    /**
     * Counts INBOUND messages for the request and marks it FINISHED once the count reaches its
     * message limit. Example: with a limit of 3, counts of 1, 2 and 3 follow successive inbound
     * messages, and the third sets FINISHED. Outbound messages are not counted, so replies never
     * close a request.
     */
    private void updateRecordingRequestIfLimitReached(RecordingRequest recordingRequest) {
        boolean batchMode = false;
        List<String> requestIds = Collections.singletonList(recordingRequest.getId());

        // A single request ID is sent, and only the first counter returned is read.
        List<Counter> inboundCounts = messageDao.selectInboundCountByRecordingRequestIds(requestIds, batchMode);
        if (CollectionUtils.isEmpty(inboundCounts)) {
            log.warn("No inbound count found for recording request id: {}", recordingRequest.getId());
            return;
        }

        Counter inboundCount = inboundCounts.get(0);
        // Using >= rather than == also finishes a request whose count has already passed the
        // limit.
        if (inboundCount.getCount() >= recordingRequest.getMessageCount()) {
            recordingRequest.setState(RecordingStatus.FINISHED);
            recordingRequestDao.update(recordingRequest, batchMode);
            log.debug(
                "Recording request {} marked as FINISHED; count {} reached limit {}",
                recordingRequest.getId(),
                inboundCount.getCount(),
                recordingRequest.getMessageCount()
            );
        }
    }

    /**
     * Result of the lookup strategies. The direction decides which received-message shape is
     * built, and groupId is the hashed correlation ID under which the message is stored.
     */
    public record MessageRecordingContext(
        Direction direction,
        RecordingRequest recordingRequest,
        String groupId
    ) {}

}
