/*
 * Builds a new test case from selected results of one test run. createTestCaseByTestRunResults
 * loads the run and its source test case, narrows the requested result ids to received ones, and
 * fetches the inbound messages those results answer. It then inserts a test case that takes over
 * the source's settings and template links. Next it copies each inbound message, with its payload,
 * into fresh groups. Finally it turns each result into an outbound message with its own payload
 * copy. The static helpers take their DAO as a parameter and keep no state.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.testcase.message.MessageDataService;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates a new test case from received results of a test run: the inbound messages the results
 * answer are copied, and the received results become the expected outbound messages.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestingResultTestCaseCreationService {

    /**
     * FastDateFormat is thread-safe, so one shared instance serves all calls.
     */
    private static final FastDateFormat TITLE_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MessageDataService messageDataService;

    @Transactional
    public TestCase createTestCaseByTestRunResults(String testRunId, List<String> testRunResultIds, String organizationId, String userName) {
        // Every read and insert in this method uses non-batch mode.
        boolean batchMode = false;
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, batchMode);
        if (testRun == null) {
            throw new ApplicationException(String.format("Cannot find test run with id %s", testRunId));
        }
        // Looked up by the run's test case id; a source test case that no longer exists stops
        // creation.
        TestCase sourceTestCase = testCaseDao.getByIdAndOrganizationId(testRun.getTestCaseId(), organizationId, batchMode);
        if (sourceTestCase == null) {
            throw new ApplicationException(String.format("Test case of test run %s doesn't exist anymore", testRunId));
        }
        // Throws when none of the requested results was received, so an empty test case is never
        // created.
        List<TestRunResult> receivedResults = findReceivedResults(testRunResultDao, testRunId, testRunResultIds, organizationId);

        // The LinkedHashSet collapses results answering the same inbound message, so each inbound
        // message is searched and copied once.
        Set<String> inboundMessageIds = new LinkedHashSet<>();
        receivedResults.forEach(result -> inboundMessageIds.add(result.getInboundMessageId()));
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setMessageIds(List.of(inboundMessageIds.toArray(String[]::new)));
        messageSearchCriteria.setDirection(Direction.INBOUND);
        // Restricted to INBOUND. A result whose inbound id finds no inbound message gets no copy
        // and fails in the loop below.
        List<Message> inboundMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

        TestCase testCase = new TestCase();
        testCase.setId(UUID.randomUUID().toString());
        testCase.setOrganizationId(organizationId);
        // The title is the source title followed by "(results of test run on yyyy-MM-dd
        // HH:mm:ss)", filled with the run date.
        testCase.setTitle(String.format("%s (results of test run on %s)", sourceTestCase.getTitle(), TITLE_DATE_FORMAT.format(testRun.getRunDate())));
        testCase.setAgentObjectId(sourceTestCase.getAgentObjectId());
        testCase.setLandscapeId(sourceTestCase.getLandscapeId());
        testCase.setTestCaseType(sourceTestCase.getTestCaseType());
        testCase.setProcessingType(sourceTestCase.getProcessingType());
        testCase.setMessage(sourceTestCase.getMessage());
        testCase.setPartner(sourceTestCase.getPartner());
        testCase.setCreationDate(new Date());
        testCase.setCreatedBy(userName);
        testCase.setHasConfidentialData(sourceTestCase.isHasConfidentialData());
        TestCase.AdditionalData additionalData = testCase.getDeserializedAdditionalData();
        additionalData.setAgentId(sourceTestCase.getDeserializedAdditionalData().getAgentId());
        // Records the origin: the run date as creation date, the run's test object and test
        // system, and TESTING_RESULTS as the source type.
        additionalData.setSourceOfData(SourceOfData.builder()
            .creationDate(testRun.getRunDate())
            .lastChangeDate(new Date())
            .integrationObjectName(testRun.getTestObjectTitle())
            .testCaseSourceDataType(TestCaseSourceDataType.TESTING_RESULTS)
            .sourceOfDataFormattedDescription(String.format("Testing results of test run %s on %s (%s)",
                testRun.getId(), testRun.getTestSystemId(), testRun.getTestObjectTitle()))
            .build());
        testCase.serializeAdditionalData();
        testCaseDao.insert(testCase, batchMode);
        // Linked to the run's test object rather than to the source test case's test objects. It
        // also inherits every testing template link of the source.
        testCaseDao.addLinkToTestObject(testCase.getId(), testRun.getTestObjectId());
        for (String testingTemplateId : testCaseDao.selectTestingTemplateIdsByTestCaseId(sourceTestCase.getId())) {
            testCaseDao.addLinkToTestingTemplate(testCase.getId(), testingTemplateId);
        }

        // old inbound message id -> copy; old group id -> new group and outbound group ids
        Map<String, Message> inboundMessageIdToCopy = new HashMap<>();
        Map<String, String> groupIdToNewGroupId = new HashMap<>();
        Map<String, String> groupIdToNewOutboundGroupId = new HashMap<>();
        // All inbound messages of one old group get the same new group id. For example, messages A
        // and B in group G are both copied into one new group G2.
        for (Message inboundMessage : inboundMessages) {
            String newGroupId = groupIdToNewGroupId.computeIfAbsent(inboundMessage.getGroupId(), key -> UUID.randomUUID().toString());
            Message copy = copyMessage(inboundMessage, testCase, newGroupId, null, userName, batchMode);
            inboundMessageIdToCopy.put(inboundMessage.getId(), copy);
        }
        // Each result becomes one outbound message. All results whose inbound copies share a new
        // group also share one outbound group id, e.g. results for A and B both land in outbound
        // group O.
        for (TestRunResult result : receivedResults) {
            Message inboundCopy = inboundMessageIdToCopy.get(result.getInboundMessageId());
            // Reached when the result's inbound message was not returned by the search, e.g.
            // because it no longer exists or is not inbound.
            if (inboundCopy == null) {
                throw new ApplicationException(String.format("Inbound message of testing result %s doesn't exist anymore", result.getId()));
            }
            String outboundGroupId = groupIdToNewOutboundGroupId.computeIfAbsent(inboundCopy.getGroupId(), key -> UUID.randomUUID().toString());
            Message outboundMessage = buildOutboundMessageFromResult(result, inboundCopy, outboundGroupId, userName);
            outboundMessage.setTestCaseId(testCase.getId());
            // Test case and payload are set here because buildOutboundMessageFromResult leaves
            // them out. Message data is written before the message row.
            outboundMessage.setPayloadId(copyPayload(blobStoreEntryDao, result.getPayloadId(), organizationId, batchMode));
            messageDataService.insertOrUpdateByMessageAdditionalData(outboundMessage, batchMode);
            messageDao.insert(outboundMessage, batchMode);
        }
        log.debug("Test case {} was created from {} results of test run {}", testCase.getId(), receivedResults.size(), testRunId);
        return testCase;
    }

    /**
     * Copies the message field by field under a new id, group and test case, with this call's
     * creation date and user. The additional data is taken over unchanged, the payload is
     * duplicated, and message data is written before the message.
     */
    private Message copyMessage(Message source, TestCase testCase, String groupId, String outboundGroupId, String userName, boolean batchMode) {
        Message copy = new Message();
        copy.setId(UUID.randomUUID().toString());
        copy.setOrganizationId(source.getOrganizationId());
        copy.setTestCaseId(testCase.getId());
        copy.setGroupId(groupId);
        copy.setOutboundGroupId(outboundGroupId);
        copy.setOrderNumber(source.getOrderNumber());
        copy.setTitle(source.getTitle());
        copy.setObjectType(source.getObjectType());
        copy.setDirection(source.getDirection());
        copy.setStage(source.getStage());
        copy.setProcessingType(source.getProcessingType());
        copy.setMessageType(source.getMessageType());
        copy.setCreationDate(new Date());
        copy.setCreatedBy(userName);
        copy.setExternalId(source.getExternalId());
        copy.setHasConfidentialData(source.isHasConfidentialData());
        copy.setMplAttachment(source.isMplAttachment());
        copy.setAdditionalData(source.getAdditionalData());
        copy.setPayloadId(copyPayload(blobStoreEntryDao, source.getPayloadId(), source.getOrganizationId(), batchMode));
        messageDataService.insertOrUpdateByMessageAdditionalData(copy, batchMode);
        messageDao.insert(copy, batchMode);
        return copy;
    }

    /**
     * An outbound message carrying the received data of a testing result, in the group of the
     * given inbound message. Its test case and payload are set by the caller.
     */
    public static Message buildOutboundMessageFromResult(TestRunResult result, Message inboundMessage, String outboundGroupId, String userName) {
        // Group id comes from the given inbound message, here the copy, so the new group. Order
        // number, stage, types, external id and additional data come from the result.
        Message message = new Message();
        message.setId(UUID.randomUUID().toString());
        message.setOrganizationId(result.getOrganizationId());
        message.setGroupId(inboundMessage.getGroupId());
        message.setOutboundGroupId(outboundGroupId);
        message.setOrderNumber(result.getOrderNumber());
        // Derived from the result's additional data, which is also copied onto the message below.
        message.setTitle(Message.buildTitleFromAdditionalData(result.getDeserializedAdditionalData()));
        message.setObjectType(inboundMessage.getObjectType());
        message.setDirection(Direction.OUTBOUND);
        message.setStage(result.getStage());
        message.setProcessingType(result.getProcessingType());
        message.setMessageType(result.getMessageType());
        message.setCreationDate(new Date());
        message.setCreatedBy(userName);
        message.setExternalId(result.getExternalId());
        message.setHasConfidentialData(result.isHasConfidentialData());
        message.setMplAttachment(result.isMplAttachment());
        message.setAdditionalData(result.getAdditionalData());
        return message;
    }

    /**
     * The received results among the given ids of the test run; a result without payload cannot
     * become a message.
     */
    public static List<TestRunResult> findReceivedResults(TestRunResultDao testRunResultDao, String testRunId, List<String> testRunResultIds, String organizationId) {
        // Fetches all results of the run and filters them in memory. Duplicate ids in
        // testRunResultIds collapse in the set, and the returned order is the DAO's, not the
        // requested order.
        TestRunResultSearchCriteria criteria = new TestRunResultSearchCriteria(organizationId);
        criteria.setTestRunIds(List.of(testRunId));
        Set<String> requestedIds = new LinkedHashSet<>(testRunResultIds);
        List<TestRunResult> receivedResults = testRunResultDao.searchByCriteria(criteria, false).stream()
            .filter(result -> requestedIds.contains(result.getId()))
            .filter(result -> result.getPayloadId() != null)
            .toList();
        if (receivedResults.isEmpty()) {
            throw new ApplicationException("None of the selected testing results was received");
        }
        return receivedResults;
    }

    /**
     * Stores a copy of the payload entry, so the message keeps its payload when the test run is
     * deleted. Returns the id of the copy.
     */
    public static String copyPayload(BlobStoreEntryDao blobStoreEntryDao, String payloadId, String organizationId, boolean batchMode) {
        // A null payload id leaves the message without payload; a missing entry fails the whole
        // creation.
        if (payloadId == null) {
            return null;
        }
        BlobStoreEntry source = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
        if (source == null) {
            throw new ApplicationException(String.format("Payload %s doesn't exist anymore", payloadId));
        }
        BlobStoreEntry copy = new BlobStoreEntry();
        copy.setId(UUID.randomUUID().toString());
        copy.setOrganizationId(source.getOrganizationId());
        copy.setEntryType(source.getEntryType());
        // Payload bytes and the compression flag are carried over together, so the copy is stored
        // in the same form as the source without recompressing.
        copy.setPayload(source.getPayload());
        copy.setCompressed(source.isCompressed());
        copy.setCreationDate(new Date());
        // Creator and additional data come from the source entry; only the id and creation date
        // are new.
        copy.setCreatedBy(source.getCreatedBy());
        copy.setAdditionalData(source.getAdditionalData());
        blobStoreEntryDao.insert(copy, batchMode);
        return copy.getId();
    }
}
