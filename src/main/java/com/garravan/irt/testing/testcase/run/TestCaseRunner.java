package com.garravan.irt.testing.testcase.run;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.common.model.testingtool.dto.ParsedScenarioMappingDto;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.sharedconfig.SharedConfigService;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;
import com.garravan.irt.testing.testcase.run.preparation.TestCaseRunningPreparationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import static com.garravan.irt.testing.testcase.run.TestMessagesSendingRouter.SEND_REGRESSION_TEST_MESSAGES_ROUTE;

/**
 * Runs test cases: loads the test cases, their objects and test systems into a
 * {@link TestCaseRunningContext}, prepares the test systems, then creates one test run per test
 * case and test object (with a message run per inbound message and a NOT_RECEIVED result per
 * expected outbound message) and hands the test runs to the message sending route.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestCaseRunner {

    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageRunDao messageRunDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final AgentSearchService agentSearchService;
    private final SharedConfigService sharedConfigService;
    private final TestCaseRunningPreparationService testCaseRunningPreparationService;
    private final ProducerTemplate producerTemplate;

    /**
     * Fills the context with the test cases, their agent and test objects and the test systems,
     * then prepares the test systems. Without an explicit test object list for a test case, the
     * test objects linked to it are used.
     */
    public void prepareTestCaseRunning(
        TestCaseRunningContext testCaseRunningContext,
        List<String> testCaseIds,
        Map<String, List<String>> testCaseIdToTestObjectIds,
        boolean doNotThrowExceptionsWhenPossible,
        boolean batchMode
    ) {
        String organizationId = testCaseRunningContext.getOrganizationId();
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(new ArrayList<>(testCaseIds));
        for (TestCase testCase : testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode)) {
            testCaseRunningContext.getTestCaseMap().put(testCase.getId(), testCase);
        }

        Map<String, List<String>> linkedTestObjectIds = new HashMap<>();
        testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(new ArrayList<>(testCaseRunningContext.getTestCaseMap().keySet()), organizationId, batchMode)
            .forEach(link -> linkedTestObjectIds.computeIfAbsent(link.getTestCaseId(), key -> new ArrayList<>()).add(link.getTestIntegrationObjectId()));

        Set<String> integrationObjectIds = new LinkedHashSet<>();
        for (TestCase testCase : testCaseRunningContext.getTestCaseMap().values()) {
            List<String> testObjectIds = testCaseIdToTestObjectIds != null && testCaseIdToTestObjectIds.get(testCase.getId()) != null
                ? testCaseIdToTestObjectIds.get(testCase.getId())
                : linkedTestObjectIds.getOrDefault(testCase.getId(), new ArrayList<>());
            testCaseRunningContext.getTestCaseIdToTestIntegrationObjectIdsMap().put(testCase.getId(), new ArrayList<>(testObjectIds));
            integrationObjectIds.add(testCase.getAgentObjectId());
            integrationObjectIds.addAll(testObjectIds);
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        for (IntegrationObject integrationObject : integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode)) {
            if (integrationObject.getTestConfiguration() == null) {
                integrationObject.setTestConfiguration(new IntegrationObject.TestConfiguration());
            }
            testCaseRunningContext.getIntegrationObjectMap().put(integrationObject.getId(), integrationObject);
            Agent agent = testCaseRunningContext.getAgentMap().computeIfAbsent(
                integrationObject.getAgentId(), agentId -> agentSearchService.getById(agentId, organizationId, batchMode)
            );
            integrationObject.setAgent(agent);
        }

        List<String> testCaseIdsWhichShouldBeRun = new ArrayList<>();
        for (String testCaseId : testCaseIds) {
            TestCase testCase = testCaseRunningContext.getTestCaseMap().get(testCaseId);
            if (testCase == null) {
                testCaseRunningContext.getWarningMessages().add(String.format("Test case %s wasn't found", testCaseId));
                continue;
            }
            List<String> testObjectIds = testCaseRunningContext.getTestCaseIdToTestIntegrationObjectIdsMap().get(testCaseId);
            testObjectIds.removeIf(testObjectId -> !testCaseRunningContext.getIntegrationObjectMap().containsKey(testObjectId));
            if (testObjectIds.isEmpty() || !testCaseRunningContext.getIntegrationObjectMap().containsKey(testCase.getAgentObjectId())) {
                testCaseRunningContext.getWarningMessages().add(String.format("Test case %s has no test objects to run on", testCase.getTitle()));
                continue;
            }
            testCaseIdsWhichShouldBeRun.add(testCaseId);
        }
        testCaseRunningContext.setTestCaseIdsWhichShouldBeRun(testCaseIdsWhichShouldBeRun);

        testCaseRunningPreparationService.prepareTestSystems(testCaseRunningContext, doNotThrowExceptionsWhenPossible, batchMode);
    }

    /**
     * Creates the test runs of the prepared context and queues their messages for sending once
     * the surrounding transaction is committed. Returns the ids of the created test runs.
     */
    public List<String> runTestCases(TestCaseRunningContext testCaseRunningContext, String userName, ScenarioMapping scenarioMapping) {
        boolean batchMode = false;
        String organizationId = testCaseRunningContext.getOrganizationId();
        List<String> testRunIds = new ArrayList<>();

        for (String testCaseId : testCaseRunningContext.getTestCaseIdsWhichShouldBeRun()) {
            TestCase testCase = testCaseRunningContext.getTestCaseMap().get(testCaseId);
            IntegrationObject agentObject = testCaseRunningContext.getIntegrationObjectMap().get(testCase.getAgentObjectId());

            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
            messageSearchCriteria.setTestCaseIds(List.of(testCaseId));
            List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
            if (messages.stream().noneMatch(message -> message.getDirection() == Direction.INBOUND)) {
                testCaseRunningContext.getWarningMessages().add(String.format("Test case %s has no inbound messages to send", testCase.getTitle()));
                continue;
            }

            for (String testObjectId : testCaseRunningContext.getTestCaseIdToTestIntegrationObjectIdsMap().get(testCaseId)) {
                IntegrationObject testObject = testCaseRunningContext.getIntegrationObjectMap().get(testObjectId);
                try {
                    TestRun testRun = createTestRun(testCaseRunningContext, testCase, agentObject, testObject, messages, userName, scenarioMapping, batchMode);
                    testRunIds.add(testRun.getId());
                } catch (RuntimeException ex) {
                    String errorMessage = String.format("Couldn't run test case %s on %s: %s", testCase.getTitle(), testObject.getTitle(), ex.getMessage());
                    log.error(errorMessage, ex);
                    testCaseRunningContext.getErrorMessages().add(errorMessage);
                }
            }
        }

        sendMessagesAfterCommit(testRunIds, organizationId);
        return testRunIds;
    }

    private TestRun createTestRun(
        TestCaseRunningContext testCaseRunningContext,
        TestCase testCase,
        IntegrationObject agentObject,
        IntegrationObject testObject,
        List<Message> messages,
        String userName,
        ScenarioMapping scenarioMapping,
        boolean batchMode
    ) {
        Agent testSystem = testCaseRunningContext.getAgentMap().get(testObject.getAgentId());
        Agent agentSystem = testCaseRunningContext.getAgentMap().get(agentObject.getAgentId());
        TestingTemplateRun testingTemplateRun = testCaseRunningContext.getLinkedTestingTemplateRun();

        TestRun testRun = new TestRun();
        testRun.setId(UUID.randomUUID().toString());
        testRun.setOrganizationId(testCaseRunningContext.getOrganizationId());
        testRun.setTestCaseId(testCase.getId());
        testRun.setTestingTemplateRunId(testingTemplateRun == null ? null : testingTemplateRun.getId());
        testRun.setTestObjectId(testObject.getId());
        testRun.setTestObjectTitle(testObject.getTitle());
        testRun.setAgentObjectTitle(agentObject.getTitle());
        testRun.setTestCaseType(testCaseRunningContext.getTestCaseType() != null ? testCaseRunningContext.getTestCaseType() : testCase.getTestCaseType());
        testRun.setMessage(testCase.getMessage());
        testRun.setPartner(testCase.getPartner());
        testRun.setStatus(TestRunStatus.UNFINISHED);
        testRun.setRunDate(new Date());
        testRun.setRunBy(userName);
        testRun.setAgentSystemId(agentSystem == null ? null : agentSystem.getSystemId());
        testRun.setTestSystemId(testSystem.getSystemId());
        testRun.setIdOfAgentToConnect(testSystem.getId());
        testRun.setSystemIdOfAgentToConnect(testSystem.getSystemId());
        testRun.setReportType(testingTemplateRun == null ? null : testingTemplateRun.getReportType());
        testRun.setHasConfidentialData(testCase.isHasConfidentialData());

        TestRun.AdditionalData additionalData = testRun.getDeserializedAdditionalData();
        additionalData.setTestSystemAgentId(testSystem.getId());
        additionalData.setTestSystemPlatform(testSystem.getPlatform());
        additionalData.setUsedTestConfiguration(testObject.getTestConfiguration());
        additionalData.setTestObjectId(testObject.getId());
        additionalData.setAgentObjectId(agentObject.getId());
        additionalData.setIdOfAgentToConnect(testSystem.getId());
        ComparisonSettings comparisonSettings = sharedConfigService.getMostSuitableComparisonSettings(
            testCase.getMessage(), testCase.getPartner(), testCase.getId(), agentObject.getId(), batchMode
        );
        additionalData.setUsedComparisonSettingsId(comparisonSettings == null ? null : comparisonSettings.getId());
        if (testSystem.getPlatform() == Platform.CPI && testObject.getCpiIntegrationObjectData() != null) {
            CpiIntegrationObjectData testObjectData = testObject.getCpiIntegrationObjectData();
            additionalData.setTargetIFlowName(testObjectData.getTechnicalName());
            additionalData.setShouldUseMplCorrelationId(testObjectData.getDeserializedAdditionalData().isShouldUseMplCorrelationId());
            additionalData.setSenderMetadataList(resolveSenderMetadataList(testObjectData));
        }
        if (testSystem.getPlatform() == Platform.PRO) {
            additionalData.setTargetTestObjectHeader(resolveTargetTestObjectHeader(messages, agentSystem, testSystem, scenarioMapping));
        }
        testRun.serializeAdditionalData();

        Map<String, String> groupIdToFirstInboundMessageId = new HashMap<>();
        int inboundCount = 0;
        int outboundCount = 0;
        for (Message message : messages) {
            if (message.getDirection() == Direction.INBOUND) {
                groupIdToFirstInboundMessageId.putIfAbsent(message.getGroupId(), message.getId());
                insertMessageRun(testRun, message, batchMode);
                inboundCount++;
            }
        }
        for (Message message : messages) {
            if (message.getDirection() == Direction.OUTBOUND) {
                insertExpectedTestRunResult(testRun, message, groupIdToFirstInboundMessageId.get(message.getGroupId()));
                outboundCount++;
            }
        }
        testRun.setTotalTestedMessagesCount(inboundCount);
        testRun.setNotReceivedMessagesCount(outboundCount);
        testRun.setNotReceivedTestRunResultCount(outboundCount);
        testRunDao.insert(testRun, batchMode);
        return testRun;
    }

    private void insertMessageRun(TestRun testRun, Message inboundMessage, boolean batchMode) {
        MessageRun messageRun = new MessageRun();
        messageRun.setId(UUID.randomUUID().toString());
        messageRun.setOrganizationId(testRun.getOrganizationId());
        messageRun.setTestRunId(testRun.getId());
        messageRun.setInboundMessageId(inboundMessage.getId());
        messageRun.setMessageGroupId(inboundMessage.getGroupId());
        messageRun.setRunStatus(MessageRunStatus.NOT_SENT);
        messageRunDao.insert(messageRun, batchMode);
    }

    private void insertExpectedTestRunResult(TestRun testRun, Message expectedMessage, String inboundMessageId) {
        TestRunResult testRunResult = new TestRunResult();
        testRunResult.setId(UUID.randomUUID().toString());
        testRunResult.setOrganizationId(testRun.getOrganizationId());
        testRunResult.setTestRunId(testRun.getId());
        testRunResult.setInboundMessageId(inboundMessageId);
        testRunResult.setExpectedMessageId(expectedMessage.getId());
        testRunResult.setGroupId(expectedMessage.getGroupId());
        testRunResult.setOrderNumber(expectedMessage.getOrderNumber());
        testRunResult.setStage(expectedMessage.getStage());
        testRunResult.setProcessingType(expectedMessage.getProcessingType());
        testRunResult.setMessageType(expectedMessage.getMessageType());
        testRunResult.setResultStatus(TestRunResultStatus.NOT_RECEIVED);
        testRunResult.setReceiverHash(Message.buildHash(expectedMessage));
        testRunResult.setHasConfidentialData(testRun.isHasConfidentialData());
        testRunResult.setAdditionalData(expectedMessage.getAdditionalData());
        testRunResultDao.insert(testRunResult);
    }

    /**
     * The sender metadata of the test IFlow; for a chain, those of its sender IFlow.
     */
    private List<SenderMetadata> resolveSenderMetadataList(CpiIntegrationObjectData testObjectData) {
        Map<String, List<SenderMetadata>> technicalNameToSenderMetadataList = testObjectData.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList();
        List<SenderMetadata> senderMetadataList = technicalNameToSenderMetadataList.get(testObjectData.getTechnicalName());
        if (senderMetadataList != null) {
            return senderMetadataList;
        }
        List<SenderMetadata> allSenderMetadata = new ArrayList<>();
        Collection<List<SenderMetadata>> chainedSenderMetadata = testObjectData.getChainedIFlowSenderTechnicalNameToSenderMetadataList().values();
        (chainedSenderMetadata.isEmpty() ? technicalNameToSenderMetadataList.values() : chainedSenderMetadata).forEach(allSenderMetadata::addAll);
        return allSenderMetadata;
    }

    /**
     * The sender and interface of the first inbound message, mapped to the test system by the
     * scenario mapping when it has an entry for them.
     */
    private MessageHeaderID resolveTargetTestObjectHeader(List<Message> messages, Agent agentSystem, Agent testSystem, ScenarioMapping scenarioMapping) {
        Message firstInboundMessage = messages.stream().filter(message -> message.getDirection() == Direction.INBOUND).findFirst().orElseThrow();
        Message.AdditionalData data = firstInboundMessage.getDeserializedAdditionalData();
        MessageHeaderID header = new MessageHeaderID();
        header.setSenderPartyID(data.getFrom() == null ? null : data.getFrom().getPartyID());
        header.setSenderComponentID(data.getFrom() == null ? null : data.getFrom().getComponentID());
        header.setInterfaceName(data.getInterfaceInfo() == null ? null : data.getInterfaceInfo().getName());
        header.setInterfaceNamespace(data.getInterfaceInfo() == null ? null : data.getInterfaceInfo().getNamespace());
        header.setReceiverPartyID(data.getTo() == null ? null : data.getTo().getPartyID());
        header.setReceiverComponentID(data.getTo() == null ? null : data.getTo().getComponentID());
        if (scenarioMapping != null && agentSystem != null) {
            String sourceScenario = String.format("%s|%s|%s|%s",
                StringUtils.defaultString(header.getSenderPartyID()),
                StringUtils.defaultString(header.getSenderComponentID()),
                StringUtils.defaultString(header.getInterfaceName()),
                StringUtils.defaultString(header.getInterfaceNamespace())
            );
            ParsedScenarioMappingDto mappedScenario = scenarioMapping.getAndParseMapping(agentSystem.getSystemId(), sourceScenario, testSystem.getSystemId());
            if (mappedScenario != null) {
                header.setSenderPartyID(mappedScenario.getParty());
                header.setSenderComponentID(mappedScenario.getComponent());
                header.setInterfaceName(StringUtils.defaultIfBlank(mappedScenario.getInterfaceName(), header.getInterfaceName()));
                header.setInterfaceNamespace(StringUtils.defaultIfBlank(mappedScenario.getInterfaceNamespace(), header.getInterfaceNamespace()));
            }
        }
        return header;
    }

    /**
     * The sending route reads the test runs in other threads, so it is called only after they are
     * committed.
     */
    private void sendMessagesAfterCommit(List<String> testRunIds, String organizationId) {
        if (testRunIds.isEmpty()) {
            return;
        }
        Runnable sending = () -> {
            Map<String, Object> headers = new HashMap<>();
            headers.put("organizationId", organizationId);
            headers.put("batchMode", false);
            headers.put("resendingMessages", false);
            headers.put("disableAutomaticPolling", false);
            producerTemplate.sendBodyAndHeaders(SEND_REGRESSION_TEST_MESSAGES_ROUTE, new LinkedHashSet<>(testRunIds), headers);
        };
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    sending.run();
                }
            });
        } else {
            sending.run();
        }
    }
}
