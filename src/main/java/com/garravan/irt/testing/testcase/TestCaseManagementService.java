package com.garravan.irt.testing.testcase;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.testcase.dto.UpdateTestCaseRequest;
import com.garravan.irt.testing.testcase.message.MessageDataService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.testing.testcase.creation.TestingResultTestCaseCreationService.buildOutboundMessageFromResult;
import static com.garravan.irt.testing.testcase.creation.TestingResultTestCaseCreationService.copyPayload;
import static com.garravan.irt.testing.testcase.creation.TestingResultTestCaseCreationService.findReceivedResults;

/**
 * Changes existing test cases: takes received results of a test run as the new expected outbound
 * messages of the run's test case.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestCaseManagementService {

    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MessageDataService messageDataService;

    /**
     * A result with an expected message replaces that message's data and payload; an unexpected
     * result is added as a new outbound message of its group. With deleteAllOldMessages, the other
     * outbound messages of the affected groups are deleted.
     */
    @Transactional
    public void updateTestCaseBasedOnTestRunResults(UpdateTestCaseRequest request, String organizationId, String userName) {
        boolean batchMode = false;
        TestRun testRun = testRunDao.getByIdAndOrganizationId(request.getTestRunId(), organizationId, batchMode);
        if (testRun == null) {
            throw new ApplicationException(String.format("Cannot find test run with id %s", request.getTestRunId()));
        }
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testRun.getTestCaseId(), organizationId, batchMode);
        if (testCase == null) {
            throw new ApplicationException(String.format("Test case of test run %s doesn't exist anymore", request.getTestRunId()));
        }
        List<TestRunResult> receivedResults = findReceivedResults(testRunResultDao, testRun.getId(), request.getTestRunResultIds(), organizationId);

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(List.of(testCase.getId()));
        List<Message> testCaseMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        Map<String, Message> idToMessage = new HashMap<>();
        testCaseMessages.forEach(message -> idToMessage.put(message.getId(), message));

        Set<String> affectedGroupIds = new LinkedHashSet<>();
        for (TestRunResult result : receivedResults) {
            Message inboundMessage = idToMessage.get(result.getInboundMessageId());
            if (inboundMessage == null) {
                throw new ApplicationException(String.format("Inbound message of testing result %s doesn't belong to the test case anymore", result.getId()));
            }
            affectedGroupIds.add(inboundMessage.getGroupId());
        }
        Set<String> updatedExpectedMessageIds = new LinkedHashSet<>();
        receivedResults.stream().map(TestRunResult::getExpectedMessageId).filter(Objects::nonNull).forEach(updatedExpectedMessageIds::add);

        if (request.isDeleteAllOldMessages()) {
            List<Message> messagesToDelete = testCaseMessages.stream()
                .filter(message -> message.getDirection() == Direction.OUTBOUND)
                .filter(message -> affectedGroupIds.contains(message.getGroupId()))
                .filter(message -> !updatedExpectedMessageIds.contains(message.getId()))
                .toList();
            deleteMessages(messagesToDelete, batchMode);
        }

        Map<String, String> groupIdToOutboundGroupId = new HashMap<>();
        testCaseMessages.stream()
            .filter(message -> message.getDirection() == Direction.OUTBOUND && message.getOutboundGroupId() != null)
            .forEach(message -> groupIdToOutboundGroupId.putIfAbsent(message.getGroupId(), message.getOutboundGroupId()));

        for (TestRunResult result : receivedResults) {
            Message expectedMessage = result.getExpectedMessageId() == null ? null : idToMessage.get(result.getExpectedMessageId());
            String payloadCopyId = copyPayload(blobStoreEntryDao, result.getPayloadId(), organizationId, batchMode);
            if (expectedMessage != null) {
                String oldPayloadId = expectedMessage.getPayloadId();
                expectedMessage.setPayloadId(payloadCopyId);
                expectedMessage.setMessageType(result.getMessageType());
                expectedMessage.setExternalId(result.getExternalId());
                expectedMessage.setAdditionalData(result.getAdditionalData());
                messageDataService.insertOrUpdateByMessageAdditionalData(expectedMessage, batchMode);
                messageDao.update(expectedMessage, batchMode);
                if (oldPayloadId != null) {
                    blobStoreEntryDao.deleteByIds(List.of(oldPayloadId), batchMode);
                }
            } else {
                Message inboundMessage = idToMessage.get(result.getInboundMessageId());
                String outboundGroupId = groupIdToOutboundGroupId.computeIfAbsent(inboundMessage.getGroupId(), key -> UUID.randomUUID().toString());
                Message outboundMessage = buildOutboundMessageFromResult(result, inboundMessage, outboundGroupId, userName);
                outboundMessage.setTestCaseId(testCase.getId());
                outboundMessage.setPayloadId(payloadCopyId);
                messageDataService.insertOrUpdateByMessageAdditionalData(outboundMessage, batchMode);
                messageDao.insert(outboundMessage, batchMode);
            }
        }

        SourceOfData sourceOfData = testCase.getDeserializedAdditionalData().getSourceOfData();
        if (sourceOfData != null) {
            sourceOfData.setLastChangeDate(new Date());
            sourceOfData.setHasManuallyAppendedMessages(true);
            testCase.serializeAdditionalData();
            testCaseDao.update(testCase, batchMode);
        }
        log.debug("Test case {} was updated by {} with {} results of test run {}", testCase.getId(), userName, receivedResults.size(), testRun.getId());
    }

    private void deleteMessages(List<Message> messages, boolean batchMode) {
        if (messages.isEmpty()) {
            return;
        }
        List<String> payloadIds = new ArrayList<>();
        messages.stream().map(Message::getPayloadId).filter(Objects::nonNull).forEach(payloadIds::add);
        messageDao.deleteByIds(messages.stream().map(Message::getId).toList(), batchMode);
        if (!payloadIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(payloadIds, batchMode);
        }
    }
}
