/*
 * Turns an Event Mesh message seen during a regression test into a testing result for the message
 * handler. processTestingMessage runs for each TestingMessageReceivedEvent. It parses the inbound
 * message ID and the test run ID out of the message's correlation candidates. It then loads the
 * test run and that run's Event Mesh integration object, and checks that the message's destination
 * is one of the object's output topics. Finally it builds an outbound result that shares the
 * inbound message's group. A failed lookup logs a warning and drops the message, and an
 * incompatible message is dropped too; the integrationObjectDao used for lookups is held by the
 * base class.
 */
package com.garravan.irt.testing.eventmesh.application.processor;

import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.testing.eventmesh.application.event.TestingMessageReceivedEvent;
import com.garravan.irt.testing.eventmesh.infrastructure.dto.EventMeshMessage;
import com.garravan.irt.testing.messagehandler.EventMeshMessageHandler;
import com.garravan.irt.testing.messagehandler.dto.EventMeshReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class EventMeshTestingProcessor extends AbstractEventMeshProcessor {

    private final EventMeshMessageHandler eventMeshMessageHandler;
    private final MessageDao messageDao;
    private final TestRunDao testRunDao;

    public EventMeshTestingProcessor(
        IntegrationObjectDao integrationObjectDao,
        EventMeshMessageHandler eventMeshMessageHandler,
        MessageDao messageDao,
        TestRunDao testRunDao
    ) {
        // The base class keeps the integration object DAO, which retrieveIntegrationObject reads
        // as integrationObjectDao.
        super(integrationObjectDao);
        this.eventMeshMessageHandler = eventMeshMessageHandler;
        this.messageDao = messageDao;
        this.testRunDao = testRunDao;
    }

    @EventListener
    @Transactional
    public void processTestingMessage(TestingMessageReceivedEvent testingMessageReceivedEvent) {
        EventMeshMessage eventMeshMessage = testingMessageReceivedEvent.eventMeshMessage();
        log.debug("#processTestingMessage: eventMeshMessage={}", eventMeshMessage);

        EnumMap<CorrelationType, String> correlationIdsCandidates = getCorrelationIdsCandidates(eventMeshMessage);
        // Left is the inbound message ID and right is the test run ID; the pair is null when no
        // candidate matched the prefixed format with at least two IDs after the prefix.
        Pair<String, String> inboundMessageIdAndTestRunIdOfRegressionTest = tryToFindInboundMessageIdAndTestRunId(correlationIdsCandidates);

        if (inboundMessageIdAndTestRunIdOfRegressionTest == null) {
            log.warn("Unable to find inbound message and test run IDs for correlationId={}. Skipping.", correlationIdsCandidates);
            return;
        }

        String testRunId = inboundMessageIdAndTestRunIdOfRegressionTest.getRight();
        TestRun testRun = testRunDao.getById(testRunId);
        if (testRun == null) {
            log.warn("Cannot find test run with id {}. Skipping.", testRunId);
            return;
        }

        // The object is looked up by the test run's test object ID, not by anything in the
        // message, and it must be an Event Mesh object in the message's organization.
        IntegrationObject integrationObject = retrieveIntegrationObject(eventMeshMessage, testRun.getTestObjectId());
        if (Objects.isNull(integrationObject)) {
            log.warn("Cannot find integrationObject with id {}. Skipping.", testRun.getTestObjectId());
            return;
        }
        // Drops messages on topics that are not outputs of the tested object, and requests on a
        // topic shared by input and output, so only results reach the handler.
        if (!isCompatibleForProcessing(integrationObject, eventMeshMessage)) {
            return;
        }

        String inboundMessageId = inboundMessageIdAndTestRunIdOfRegressionTest.getLeft();
        // The result takes the inbound message's group ID; see determineGroupId for the fallback
        // when that message is gone.
        String groupId = determineGroupId(inboundMessageId);

        EventMeshReceivedMessage receivedMessage = buildEventMeshReceivedMessage(
            eventMeshMessage,
            testRun,
            testRunId,
            inboundMessageId,
            groupId
        );

        eventMeshMessageHandler.handleMessage(
            receivedMessage,
            eventMeshMessage.getOrganizationId()
        );
    }

    /**
     * Narrows the search to the message's organization, the Event Mesh type and a single ID, and
     * asks for object data, which isCompatibleForProcessing reads next; it returns the first
     * match, or null for an empty or null result.
     */
    private IntegrationObject retrieveIntegrationObject(EventMeshMessage eventMeshMessage, String integrationObjectId) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(eventMeshMessage.getOrganizationId());
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.EVENT_MESH);

        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(
            integrationObjectSearchCriteria
        );

        if (CollectionUtils.isEmpty(integrationObjects)) {
            return null;
        }
        return integrationObjects.get(0);
    }

    /**
     * Compares the destination with the literal topic patterns of the subscriptions, so a wildcard
     * pattern only matches a destination with the same text. Example: outputs {a}, inputs {a},
     * type Request gives false, and type null gives true. Outputs {b} with destination a gives
     * false with a warning. Outputs {a} with inputs {} gives true whatever the type.
     */
    private boolean isCompatibleForProcessing(IntegrationObject integrationObject, EventMeshMessage eventMeshMessage) {
        Set<String> outputTopicNames = integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSubscriptionsMetadataForOutput().stream()
                .map(SubscriptionMetadata::getTopicPattern)
                .collect(Collectors.toSet());
        Set<String> inputTopicNames = integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSubscriptionsMetadataForInput().stream()
                .map(SubscriptionMetadata::getTopicPattern)
                .collect(Collectors.toSet());

        // a topic used for both input and output: only non-request messages are results
        if (outputTopicNames.contains(eventMeshMessage.getDestinationName()) && inputTopicNames.contains(eventMeshMessage.getDestinationName())) {
            // Type comes only from the Type header in fromBytesAndHeaders; fromJmsMessage leaves
            // it null, which counts as not a request here.
            return !"Request".equals(eventMeshMessage.getType());
        } else if (!outputTopicNames.contains(eventMeshMessage.getDestinationName())) {
            log.warn("Output topics {} do not contain the message destination {}. Skipping.", outputTopicNames, eventMeshMessage.getDestinationName());
            return false;
        }
        return true;
    }

    /**
     * A missing inbound message still yields a group, a fresh random UUID, so the result is stored
     * on its own instead of the call failing.
     */
    private String determineGroupId(String inboundMessageId) {
        Message existingInboundMessage = messageDao.selectById(inboundMessageId);
        if (existingInboundMessage == null) {
            log.warn("Cannot find inbound message with id {}. Generating a new groupId.", inboundMessageId);
            return UUID.randomUUID().toString();
        }
        return existingInboundMessage.getGroupId();
    }

    private EventMeshReceivedMessage buildEventMeshReceivedMessage(EventMeshMessage eventMeshMessage, TestRun testRun, String testRunId, String inboundMessageId, String groupId) {
        EventMeshReceivedMessage receivedMessage = new EventMeshReceivedMessage();
        receivedMessage.setType(ReceivedMessageType.TESTING_RESULT);
        receivedMessage.setGroupId(groupId);
        // Every result is built as order number 1 of its group with direction OUTBOUND, whatever
        // the message carried.
        receivedMessage.setOrderNumber("1");
        receivedMessage.setMessageProcessingLogId(eventMeshMessage.getMessageProcessingLogId());
        receivedMessage.setDirection(Direction.OUTBOUND);
        receivedMessage.setTopic(eventMeshMessage.getDestinationName());
        // The payload is null when fromJmsMessage built the message from an empty body.
        receivedMessage.setPayload(eventMeshMessage.getByteBody());
        receivedMessage.setTestRun(testRun);
        receivedMessage.setTestRunId(testRunId);
        receivedMessage.setInboundMessageId(inboundMessageId);
        return receivedMessage;
    }

    // correlation id format: prefix|inboundMessageId|testRunId
    private Pair<String, String> tryToFindInboundMessageIdAndTestRunId(EnumMap<CorrelationType, String> correlationTypeToValue) {
        // Candidates are scanned in EnumMap key order, which is CorrelationType declaration order,
        // and the first one that parses wins.
        String prefix = "IRT_event_mesh_testing|";
        return correlationTypeToValue.values()
            .stream()
            .filter(StringUtils::isNotEmpty)
            .filter(correlationId -> correlationId.startsWith(prefix))
            .map(correlationId -> {
                // StringUtils.split drops empty tokens. So "IRT_event_mesh_testing|m1|tr9|x" gives
                // (m1, tr9) and ignores the extra part. "IRT_event_mesh_testing||tr9" splits into
                // only two parts and is skipped.
                String[] parts = StringUtils.split(correlationId, "|");
                if (parts.length >= 3) {
                    return new ImmutablePair<>(parts[1], parts[2]);
                }
                return null;
            })
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
    }
}
