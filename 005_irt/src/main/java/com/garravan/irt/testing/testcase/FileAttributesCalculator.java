/*
 * Recomputes the detected file type and encoding of every stored payload of a test case's
 * messages, and optionally of its test run results, then persists the changes in one transaction.
 * Each payload is decompressed and classified, its encoding is determined from that type, the test
 * case's partner and message, and the bytes, and the additional data is re-serialized. Message and
 * result records get a new message type only when it or the file type changed. All writes are
 * collected and applied after every calculation, so a failure while computing happens before
 * anything is written.
 */
package com.garravan.irt.testing.testcase;

import com.garravan.commons.Assert;
import com.garravan.commons.DocumentHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@RequiredArgsConstructor
@Service
public class FileAttributesCalculator {

    private final MessageDao messageDao;
    private final TestCaseDao testCaseDao;
    private final TestRunResultDao testRunResultDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final EncodingDeterminationService encodingDeterminationService;

    /**
     * Asserts a non-null id, an existing test case and at least one message. Every loaded payload
     * entry is written back, even when unchanged, while messages and results are written only when
     * their type changes.
     */
    @Transactional
    public void calculateFileTypeAndEncoding(String testCaseId, boolean recalculateTestRunResults, String organizationId) {
        log.debug("#calculateFileTypeAndEncoding(String testCaseId, boolean recalculateTestRunResults, String organizationId): {}, {}, {}",
            testCaseId, recalculateTestRunResults, organizationId);
        // This flag is fixed to true and passed to every DAO call in the method.
        boolean batchMode = true;
        Assert.notNull(testCaseId, "Test Case Id must be not null!");
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId, true);
        Assert.notNull(testCase, String.format("Test Case with id %s wasn't found!", testCaseId));

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        Assert.notEmpty(
            messages, "Messages were not found for test case " + testCaseId
        );
        List<BlobStoreEntry> updatedBlobStoreEntries = new ArrayList<>();
        List<Message> updatedMessages = new ArrayList<>();
        List<TestRunResult> updatedTestRunResults = new ArrayList<>();
        for (Message message : messages) {
            // Messages without a stored payload have nothing to classify and are left untouched.
            if (message.getPayloadId() == null) {
                continue;
            }
            BlobStoreEntry messagePayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(message.getPayloadId(), message.getOrganizationId(), batchMode);
            FileType oldFileType = messagePayloadEntry.getDeserializedAdditionalData().getFileType();
            calculateFileTypeAndEncoding(testCase, messagePayloadEntry);
            updatedBlobStoreEntries.add(messagePayloadEntry);
            FileType newFileType = messagePayloadEntry.getDeserializedAdditionalData().getFileType();
            // Skips the update when the file type is unchanged and already equals the message
            // type. Old XML and new JSON set the type to JSON; unchanged XML with a null message
            // type still updates.
            if (Objects.equals(oldFileType, newFileType) && Objects.equals(message.getMessageType(), newFileType)) {
                continue;
            }
            message.setMessageType(newFileType);
            updatedMessages.add(message);
        }
        // Test run results are reprocessed only on request, with the same skip and update rules as
        // messages.
        if (recalculateTestRunResults) {
            List<TestRunResult> testRunResults = testRunResultDao.selectByTestCaseId(testCaseId, batchMode);
            for (TestRunResult testRunResult : testRunResults) {
                if (testRunResult.getPayloadId() == null) {
                    continue;
                }
                BlobStoreEntry testRunResultPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(testRunResult.getPayloadId(), testRunResult.getOrganizationId(), batchMode);
                FileType oldFileType = testRunResultPayloadEntry.getDeserializedAdditionalData().getFileType();
                calculateFileTypeAndEncoding(testCase, testRunResultPayloadEntry);
                updatedBlobStoreEntries.add(testRunResultPayloadEntry);
                FileType newFileType = testRunResultPayloadEntry.getDeserializedAdditionalData().getFileType();
                if (Objects.equals(oldFileType, newFileType) && Objects.equals(testRunResult.getMessageType(), newFileType)) {
                    continue;
                }
                testRunResult.setMessageType(newFileType);
                updatedTestRunResults.add(testRunResult);
            }
        }
        // Writes run in order: payload metadata, then messages, then test run results.
        for (BlobStoreEntry blobStoreEntry : updatedBlobStoreEntries) {
            blobStoreEntryDao.updateOnlyMetadata(blobStoreEntry, batchMode);
        }
        for (Message message : updatedMessages) {
            messageDao.update(message, batchMode);
        }
        for (TestRunResult testRunResult : updatedTestRunResults) {
            testRunResultDao.update(testRunResult, batchMode);
        }
    }

    /**
     * File type must be set first because the encoding lookup reads it back from the same
     * additional data; serialization runs last so both new values are included.
     */
    private void calculateFileTypeAndEncoding(TestCase testCase, BlobStoreEntry payloadEntry) {
        byte[] payload = payloadEntry.getDecompressedPayload();
        payloadEntry.getDeserializedAdditionalData().setFileType(DocumentHelper.identifyFileType(payload));
        payloadEntry.getDeserializedAdditionalData().setEncoding(
            encodingDeterminationService.determineEncoding(
                payloadEntry.getDeserializedAdditionalData().getFileType(),
                testCase.getPartner(),
                testCase.getMessage(),
                testCase.getOrganizationId(),
                payload
            )
        );
        payloadEntry.serializeAdditionalData();
    }
}
