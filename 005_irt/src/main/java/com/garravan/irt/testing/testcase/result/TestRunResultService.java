/*
 * Keeps test run results in step with message data in three flows. One flow rewrites the order
 * numbers of a baseline run's results after correlation ids change. Another moves interface
 * metadata from an UNEXPECTED result onto the result matched to a manually mapped expected
 * message, deletes the absorbed result, and sends the updated result's id to a Camel direct
 * endpoint for comparison. The third fetches adapter framework data for a result's external
 * message ids through the agent set on its test run. The two write flows are transactional.
 */
package com.garravan.irt.testing.testcase.result;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.MessageSearchService;
import com.garravan.irt.dao.service.TestRunResultSearchService;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.testing.polling.pi.AdapterMessageMonitorService;
import com.garravan.irt.testing.testcase.message.MessageDataService;
import com.garravan.irt.testing.testcase.message.MessageService;
import com.garravan.irt.testing.testcase.run.dto.ChangeInterfaceMetadataRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class TestRunResultService {

    private final TestRunResultDao testRunResultDao;
    private final TestRunDao testRunDao;
    private final AgentDao agentDao;
    private final MessageDao messageDao;
    private final MessageRunDao messageRunDao;
    private final MessageService messageService;
    private final MessageDataService messageDataService;
    private final AdapterMessageMonitorService adapterMessageMonitorService;
    private final MessageSearchService messageSearchService;
    private final TestRunResultSearchService testRunResultSearchService;
    /**
     * Camel producer that passes each updated result id to the comparison route in
     * updateTestRunResults.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Sets each result's order number to the new correlation id mapped from its current one, but
     * only for results whose expected message is INBOUND. Throws on an empty map, a missing run or
     * a run that is not BASELINE, and returns without changes when the run has no results.
     * Example: map {A→B}; a result with order number A and an inbound expected message gets B,
     * while one with order number C is left as is.
     */
    @Transactional
    public void updateOrderNumberOfInboundBaselineTestRunResults(String testRunId, Map<String, String> oldCorrelationIdToNew, String organizationId, boolean batchMode) {
        log.debug("#updateOrderNumberOfInboundBaselineTestRunResults testRunId={}, oldCorrelationIdToNew={}, organizationId={}", testRunId, oldCorrelationIdToNew, organizationId);
        if (MapUtils.isEmpty(oldCorrelationIdToNew)) {
            throw new ApplicationException(String.format("Empty correlation mapping for testRunId %s", testRunId));
        }

        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, batchMode);
        if (testRun == null) {
            throw new ApplicationException(String.format("TestRun %s not found for organization %s", testRunId, organizationId));
        }
        if (testRun.getTestCaseType() != TestCaseType.BASELINE) {
            throw new ApplicationException(String.format("TestCaseType of testRun %s is not of type BASELINE", testRunId));
        }

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(List.of(testRunId));
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);
        if (testRunResults.isEmpty()) {
            return;
        }

        // Blank expected message ids are dropped so the message search only covers real ids.
        List<String> expectedMessageIds = testRunResults.stream().map(TestRunResult::getExpectedMessageId).filter(StringUtils::isNotBlank).toList();
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setMessageIds(expectedMessageIds);
        messageSearchCriteria.setDirection(Direction.INBOUND);
        // Only ids that the search confirms as INBOUND end up here, so results pointing at
        // outbound or missing messages are filtered out below.
        Set<String> inboundMessageIds = messageDao.searchByCriteria(messageSearchCriteria, batchMode).stream().map(AbstractEntity::getId).collect(Collectors.toUnmodifiableSet());

        // The entities are changed inside peek, and the terminal toList drives it, so every
        // selected result already carries its new order number and re-serialized additional data
        // before the write loop.
        List<TestRunResult> testResultsNeedingUpdate = testRunResults.stream()
            .filter(testRunResult -> isValidForCorrelation(testRunResult, oldCorrelationIdToNew, inboundMessageIds))
            .peek(testRunResult -> {
                String newOrderNumber = oldCorrelationIdToNew.get(testRunResult.getOrderNumber());
                testRunResult.setOrderNumber(newOrderNumber);
                testRunResult.serializeAdditionalData();
            }).toList();

        for (TestRunResult testRunResult : testResultsNeedingUpdate) {
            testRunResultDao.update(testRunResult);
            log.debug("Updated testRunResult={}", testRunResult);
        }
    }

    /**
     * Requires a manually mapped result with an expected message id, an unexpected result whose
     * status is UNEXPECTED, and an expected message flagged as needing manual interface mapping;
     * otherwise it throws. Each matched pair then gets the unexpected result's interface data
     * written to the expected message, and the unexpected result is merged into the manually
     * mapped one.
     */
    @Transactional
    public void changeInterfaceMetadataForTestCaseMessages(ChangeInterfaceMetadataRequest changeInterfaceMetadataRequest, String organizationId) {
        log.debug("#changeInterfaceMetadataForTestCaseMessages(ChangeInterfaceMetadataRequest changeInterfaceMetadataRequest, String organizationId): {}, {}",
            changeInterfaceMetadataRequest, organizationId);

        TestRunResult manuallyMappedTestRunResult = testRunResultSearchService.getTestRunResultById(changeInterfaceMetadataRequest.getManuallyMappedTestRunResultId(), organizationId);
        if (manuallyMappedTestRunResult.getExpectedMessageId() == null) {
            throw new ApplicationException(String.format("Test run result %s doesn't have expectedMessageId", manuallyMappedTestRunResult.getId()));
        }

        TestRunResult unexpectedTestRunResult = testRunResultSearchService.getTestRunResultById(changeInterfaceMetadataRequest.getUnexpectedTestRunResultId(), organizationId);
        if (!TestRunResultStatus.UNEXPECTED.equals(unexpectedTestRunResult.getResultStatus())) {
            throw new ApplicationException(String.format(
                "Only UNEXPECTED test run result can be selected for interface metadata changing but %s is %s",
                unexpectedTestRunResult.getId(),
                unexpectedTestRunResult.getResultStatus()
            ));
        }

        String testRunId = unexpectedTestRunResult.getTestRunId();
        Message expectedMessage = messageSearchService.getWithoutPayloadByIdAndOrganizationId(manuallyMappedTestRunResult.getExpectedMessageId(), organizationId);
        if (!expectedMessage.getDeserializedAdditionalData().isInterfaceShouldBeMappedManually()) {
            throw new ApplicationException(String.format(
                "Interface of message %s doesn't have %s value",
                manuallyMappedTestRunResult.getExpectedMessageId(),
                "${shouldBeMappedManually}"
            ));
        }

        List<Message> expectedMessages = new ArrayList<>();
        Map<String, TestRunResult> groupIdToUnexpectedTestRunResult = new HashMap<>();
        Map<String, TestRunResult> expectedMessageIdToManuallyMappedTestRunResult = new HashMap<>();
        // Single mode keys only the given pair. Bulk mode asks the search service for similar
        // messages, similar unexpected results and the manually mapped results of those messages
        // within the same test run.
        if (!changeInterfaceMetadataRequest.isApplyChangesToAllSimilarMessages()) {
            expectedMessages.add(expectedMessage);
            groupIdToUnexpectedTestRunResult.put(unexpectedTestRunResult.getGroupId(), unexpectedTestRunResult);
            expectedMessageIdToManuallyMappedTestRunResult.put(manuallyMappedTestRunResult.getExpectedMessageId(), manuallyMappedTestRunResult);
        } else {
            expectedMessages.addAll(testRunResultSearchService.searchSimilarMessages(expectedMessage, organizationId));
            List<TestRunResult> similarUnexpectedTestRunResults = testRunResultSearchService.searchSimilarUnexpectedTestRunResults(unexpectedTestRunResult, organizationId);
            groupIdToUnexpectedTestRunResult.putAll(Utils.buildIdToObjectMap(similarUnexpectedTestRunResults, TestRunResult::getGroupId));

            List<TestRunResult> similarManuallyMappedTestRunResults = testRunResultSearchService.searchSimilarManuallyMappedTestRunResults(
                Utils.getValuesList(expectedMessages, AbstractEntity::getId),
                testRunId,
                organizationId
            );
            expectedMessageIdToManuallyMappedTestRunResult.putAll(Utils.buildIdToObjectMap(similarManuallyMappedTestRunResults, TestRunResult::getExpectedMessageId));
        }

        // Pairs are chained from the expected message to its manually mapped result by message id,
        // then to the unexpected result by the mapped result's group id. Any link that is missing
        // skips that message. Even in single mode nothing changes unless both results share a
        // group id.
        for (Message currentExpectedMessage : expectedMessages) {
            TestRunResult currentManuallyMappedTestRunResult = expectedMessageIdToManuallyMappedTestRunResult.get(currentExpectedMessage.getId());
            if (currentManuallyMappedTestRunResult == null) {
                continue;
            }

            TestRunResult currentUnexpectedTestRunResult = groupIdToUnexpectedTestRunResult.get(currentManuallyMappedTestRunResult.getGroupId());
            if (currentUnexpectedTestRunResult == null) {
                continue;
            }

            messageService.updateCpiMessageInterfaceByTestRunResultInterface(
                currentExpectedMessage,
                currentUnexpectedTestRunResult.getDeserializedAdditionalData()
            );

            updateTestRunResults(currentManuallyMappedTestRunResult, currentUnexpectedTestRunResult);
        }

        // The count covers all candidate messages, including those skipped for lack of a pair.
        log.debug("{} messages' interface were updated: {}", CollectionUtils.size(expectedMessages), unexpectedTestRunResult.getDeserializedAdditionalData());
    }

    /**
     * Resolves the agent named in the test run's additional data, builds connection properties
     * from it, and queries the adapter message monitor. The external id list in the result's
     * additional data takes priority over the single externalMessageId. Example: list [x, y] with
     * single id z queries x and y; an empty list with z queries only z; neither throws.
     */
    public List<AdapterFrameworkIrtData> getAdapterFrameworkIrtDataList(String testRunResultId, String organizationId) {
        TestRunResult testRunResult = testRunResultSearchService.getTestRunResultById(testRunResultId, organizationId);
        TestRun testRun = testRunDao.getById(testRunResult.getTestRunId());

        Agent agent = agentDao.getById(testRun.getDeserializedAdditionalData().getIdOfAgentToConnect());
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);

        List<String> ids = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(testRunResult.getDeserializedAdditionalData().getExternalMessageIds())) {
            ids.addAll(testRunResult.getDeserializedAdditionalData().getExternalMessageIds());
        } else if (StringUtils.isNotBlank(testRunResult.getExternalMessageId())) {
            ids.add(testRunResult.getExternalMessageId());
        }
        if (ids.isEmpty()) {
            throw new ApplicationException("External identifiers are not registered for chosen test run result. It's not possible to process request.");
        }

        return adapterMessageMonitorService.getAdapterFrameworkIrtData(connectionProperties, ids);
    }

    /**
     * Folds the unexpected result into the manually mapped one. The merged result takes the
     * interface data, message and processing type, receiving date, duration, external id and
     * payload id, and becomes RECEIVED. The unexpected result is deleted, and the merged one is
     * saved, mirrored into message data and queued for comparison.
     */
    private void updateTestRunResults(TestRunResult manuallyMappedTestRunResult, TestRunResult unexpectedTestRunResult) {
        messageService.fillCpiMessageInterfaceByTestRunResultInterface(
            manuallyMappedTestRunResult.getDeserializedAdditionalData(),
            unexpectedTestRunResult.getDeserializedAdditionalData()
        );
        // Serialized right after the fill so the stored additional data includes the copied
        // interface fields.
        manuallyMappedTestRunResult.serializeAdditionalData();
        manuallyMappedTestRunResult.setMessageType(unexpectedTestRunResult.getMessageType());
        manuallyMappedTestRunResult.setProcessingType(unexpectedTestRunResult.getProcessingType());
        manuallyMappedTestRunResult.setReceivingDate(unexpectedTestRunResult.getReceivingDate());
        manuallyMappedTestRunResult.setDuration(unexpectedTestRunResult.getDuration());
        manuallyMappedTestRunResult.setResultStatus(TestRunResultStatus.RECEIVED);
        manuallyMappedTestRunResult.setExternalId(unexpectedTestRunResult.getExternalId());
        manuallyMappedTestRunResult.setPayloadId(unexpectedTestRunResult.getPayloadId());

        log.debug("test run result will be deleted: {}", unexpectedTestRunResult);
        // Message run links go first, so no link is left referring to the result id removed on the
        // next line.
        messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(Collections.singletonList(unexpectedTestRunResult.getId()), false);
        testRunResultDao.deleteByIds(Collections.singletonList(unexpectedTestRunResult.getId()), false);

        testRunResultDao.update(manuallyMappedTestRunResult);
        messageDataService.insertOrUpdateByTestRunResultAdditionalData(manuallyMappedTestRunResult);
        log.debug("test run result is successfully updated: {}", manuallyMappedTestRunResult);

        Map<String, Object> headers = new HashMap<>();
        // Along with the flag set to false, the route gets the organization and test run ids as
        // headers; the message body is the result id alone.
        headers.put("throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus", false);
        headers.put("organizationId", manuallyMappedTestRunResult.getOrganizationId());
        headers.put("testRunId", manuallyMappedTestRunResult.getTestRunId());

        // Sent only after the update and message data sync, so the comparison route is triggered
        // after the merged RECEIVED result has been written.
        producerTemplate.sendBodyAndHeaders("direct:testing/comparison/distributionForSingleTestRunResult", manuallyMappedTestRunResult.getId(), headers);
    }

    /**
     * All three must hold: the current order number maps to a non-blank new id, and the expected
     * message id is non-blank and among the inbound ids. Example: order number A mapped to "" is
     * rejected.
     */
    private boolean isValidForCorrelation(TestRunResult testRunResult, Map<String, String> oldCorrelationIdToNew, Set<String> inboundMessageIds) {
        return StringUtils.isNotBlank(oldCorrelationIdToNew.get(testRunResult.getOrderNumber())) &&
            StringUtils.isNotBlank(testRunResult.getExpectedMessageId()) &&
            inboundMessageIds.contains(testRunResult.getExpectedMessageId());
    }

}
