/*
 * Creates test cases from message groups that are already stored, one test case per
 * message|partner pair of each group's first inbound message. Order numbers are validated before
 * anything is inserted. For each pair, the test case is inserted, linked to the test objects and
 * the testing template, and then set as the owner of every inbound and outbound message of its
 * groups. LinkedHashMaps keep the input order of the groups, so the returned map follows the order
 * in which each key first appears.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testcase.creation.domain.SourceOfDataDescriptionConfig;
import com.garravan.irt.testing.testcase.creation.domain.SourceOfDataDescriptionCreatorPerPlatform;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Creates test cases from grouped, already stored messages: validates the order numbers, creates
 * one test case per message/partner pair of the groups' first inbound messages, links the test
 * objects and the testing template, and attaches the messages to their test case.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CommonTestCaseCreationService {

    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final OrderNumberProcessor orderNumberProcessor;

    /**
     * Returns the created test cases keyed by "message|partner".
     */
    public Map<String, TestCase> createTestCasesWithValidationStep(TestCaseCreationRequest request) {
        Agent agent = request.getAgent();
        // The organization of every created test case comes from the agent, not from the messages.
        String organizationId = agent.getOrganizationId();
        IntegrationObject agentObject = integrationObjectSearchService.getIntegrationObjectById(
            request.getAgentObjectId(), organizationId, false, false
        );

        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages = request.getFilteredGroupedMessagesForTestcaseCreation();
        // Only BASELINE inbound messages must have unique order numbers: they are what the
        // testing results are correlated with.
        TestCaseType testCaseType = request.getTestcaseType() == null ? TestCaseType.BASELINE : request.getTestcaseType();
        // Validation runs before any insert of this method, so a failing order number creates
        // nothing.
        orderNumberProcessor.validateOrderNumber(agentObject, groupedMessages, testCaseType == TestCaseType.BASELINE, null);

        Map<String, List<Pair<List<Message>, Map<String, List<Message>>>>> keyToMessageGroups = new LinkedHashMap<>();
        for (Pair<List<Message>, Map<String, List<Message>>> messageGroup : groupedMessages.values()) {
            // The first message of each group's left list is taken as its inbound message, so an
            // empty list makes get(0) throw. For example, groups g1 and g2 with ORDERS|P1 and g3
            // with INVOICE|P2 give two keys, and g1 and g2 share one test case.
            Message firstInboundMessage = messageGroup.getLeft().get(0);
            keyToMessageGroups
                .computeIfAbsent(buildKey(firstInboundMessage), key -> new ArrayList<>())
                .add(messageGroup);
        }

        // A null or empty list of test object ids falls back to the agent object itself.
        List<String> testObjectIds = CollectionUtils.isEmpty(request.getTestObjectIds())
            ? List.of(request.getAgentObjectId())
            : request.getTestObjectIds();

        Map<String, TestCase> keyToTestCase = new LinkedHashMap<>();
        for (Map.Entry<String, List<Pair<List<Message>, Map<String, List<Message>>>>> entry : keyToMessageGroups.entrySet()) {
            Message firstInboundMessage = entry.getValue().get(0).getLeft().get(0);
            // The flag counts the keys, not the groups, and it only affects the title.
            TestCase testCase = buildTestCase(request, agentObject, testCaseType, firstInboundMessage, keyToMessageGroups.size() > 1);
            testCaseDao.insert(testCase, request.isBatchMode());

            // LinkedHashSet drops duplicate ids and keeps their order, so each link is added once.
            for (String testObjectId : new LinkedHashSet<>(testObjectIds)) {
                testCaseDao.addLinkToTestObject(testCase.getId(), testObjectId);
            }
            if (request.getTestingTemplateId() != null) {
                testCaseDao.addLinkToTestingTemplate(testCase.getId(), request.getTestingTemplateId());
            }

            // The inbound messages are attached first, then every outbound list of the group.
            for (Pair<List<Message>, Map<String, List<Message>>> messageGroup : entry.getValue()) {
                attachMessages(messageGroup.getLeft(), testCase, request.isBatchMode());
                for (List<Message> outboundMessages : messageGroup.getRight().values()) {
                    attachMessages(outboundMessages, testCase, request.isBatchMode());
                }
            }
            // The key is the same one that buildKey produced for the group's first inbound
            // message.
            keyToTestCase.put(entry.getKey(), testCase);
        }
        log.debug("{} test cases were created for object {}", keyToTestCase.size(), agentObject.getTitle());
        return keyToTestCase;
    }

    private TestCase buildTestCase(
        TestCaseCreationRequest request,
        IntegrationObject agentObject,
        TestCaseType testCaseType,
        Message firstInboundMessage,
        boolean severalTestCasesAreCreated
    ) {
        Message.AdditionalData inboundData = firstInboundMessage.getDeserializedAdditionalData();

        TestCase testCase = new TestCase();
        testCase.setId(UUID.randomUUID().toString());
        testCase.setOrganizationId(request.getAgent().getOrganizationId());
        testCase.setTitle(buildTitle(request, agentObject, inboundData, severalTestCasesAreCreated));
        testCase.setAgentObjectId(request.getAgentObjectId());
        testCase.setLandscapeId(request.getLandscapeId());
        testCase.setTestCaseType(testCaseType);
        // The processing type and the message and partner are taken from the first inbound message
        // only.
        testCase.setProcessingType(firstInboundMessage.getProcessingType());
        testCase.setMessage(inboundData.getMessage());
        testCase.setPartner(inboundData.getPartner());
        testCase.setCreationDate(new Date());
        testCase.setCreatedBy(request.getCreatorUserName());
        testCase.setHasConfidentialData(request.isHasConfidentialData());

        TestCase.AdditionalData additionalData = testCase.getDeserializedAdditionalData();
        additionalData.setAgentId(request.getAgent().getId());
        additionalData.setSourceArchivePath(request.getArchivePath());
        additionalData.setSourceOfData(completeSourceOfData(request.getSourceOfData(), agentObject, request.getAgent()));
        testCase.serializeAdditionalData();
        return testCase;
    }

    /**
     * A custom title is used as it is only when there is a single key. Otherwise, and whenever the
     * title falls back to the agent object's title, " (message, partner)" is appended. For
     * example, "Orders" becomes "Orders (ORDERS, P1)" when there are several keys, and null parts
     * print as "null".
     */
    private String buildTitle(
        TestCaseCreationRequest request,
        IntegrationObject agentObject,
        Message.AdditionalData inboundData,
        boolean severalTestCasesAreCreated
    ) {
        String baseTitle = StringUtils.defaultIfBlank(request.getTestcaseTitle(), agentObject.getTitle());
        if (!severalTestCasesAreCreated && StringUtils.isNotBlank(request.getTestcaseTitle())) {
            return baseTitle;
        }
        return String.format("%s (%s, %s)", baseTitle, inboundData.getMessage(), inboundData.getPartner());
    }

    /**
     * Fills in missing dates and the integration object name on the request's own SourceOfData
     * object, so every test case of one call shares and re-completes the same object. The
     * formatted description is set only when a creator exists for both the source type and the
     * agent's platform. A null source becomes SourceOfData.unknown().
     */
    private SourceOfData completeSourceOfData(SourceOfData sourceOfData, IntegrationObject agentObject, Agent agent) {
        if (sourceOfData == null) {
            return SourceOfData.unknown();
        }
        if (sourceOfData.getCreationDate() == null) {
            sourceOfData.setCreationDate(new Date());
        }
        if (sourceOfData.getLastChangeDate() == null) {
            sourceOfData.setLastChangeDate(new Date());
        }
        if (sourceOfData.getIntegrationObjectName() == null) {
            sourceOfData.setIntegrationObjectName(agentObject.getTitle());
        }
        SourceOfDataDescriptionCreatorPerPlatform creatorPerPlatform = SourceOfDataDescriptionConfig
            .testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform()
            .get(sourceOfData.getTestCaseSourceDataType());
        BiFunction<SourceOfData, Agent, String> descriptionCreator = creatorPerPlatform == null ? null : creatorPerPlatform.get(agent.getPlatform());
        if (descriptionCreator != null) {
            sourceOfData.setSourceOfDataFormattedDescription(descriptionCreator.apply(sourceOfData, agent));
        }
        return sourceOfData;
    }

    /**
     * A null list is ignored. Each message is updated on its own, with the test case id as the
     * only field set here.
     */
    private void attachMessages(List<Message> messages, TestCase testCase, boolean batchMode) {
        if (messages == null) {
            return;
        }
        for (Message message : messages) {
            message.setTestCaseId(testCase.getId());
            messageDao.update(message, batchMode);
        }
    }

    /**
     * The key is the message and partner of the inbound additional data joined by "|", for example
     * "ORDERS|P1". Null parts are written as "null".
     */
    static String buildKey(Message inboundMessage) {
        Message.AdditionalData inboundData = inboundMessage.getDeserializedAdditionalData();
        return inboundData.getMessage() + "|" + inboundData.getPartner();
    }
}
