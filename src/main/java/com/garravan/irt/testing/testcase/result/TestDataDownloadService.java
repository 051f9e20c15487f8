/*
 * Builds a zip of a test run's payloads in memory and returns its bytes. It first gathers three
 * name-to-entry maps, then writes each map into its own folder. Messages are fetched in one search
 * by id; payload blobs are fetched one by one and skipped when missing. An unknown test run ends
 * in an ApplicationException.
 */
package com.garravan.irt.testing.testcase.result;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Exports the payloads of a test run as a zip archive with the folders inbound (sent messages),
 * expected (baseline messages) and actual (received results).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestDataDownloadService {

    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Every DAO call below gets batchMode as passed in.
     */
    public byte[] createTestRunResultsExport(String testRunId, String organizationId, boolean batchMode) throws IOException {
        log.debug("#createTestRunResultsExport(String testRunId, String organizationId, boolean batchMode): {}, {}, {}", testRunId, organizationId, batchMode);
        TestRunResultsExport export = collectTestRunResultsExport(testRunId, organizationId, batchMode);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The zip stream is closed before toByteArray, because the archive's central directory is
        // written only when it is finished. Folders appear in the order inbound, expected, actual.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
            writeFolder(zipOutputStream, "inbound/", export.getInboundFileNameToPayload());
            writeFolder(zipOutputStream, "expected/", export.getExpectedFileNameToPayload());
            writeFolder(zipOutputStream, "actual/", export.getActualFileNameToPayload());
        }
        return outputStream.toByteArray();
    }

    private TestRunResultsExport collectTestRunResultsExport(String testRunId, String organizationId, boolean batchMode) {
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, batchMode);
        if (testRun == null) {
            throw new ApplicationException(String.format("Cannot find test run with id %s", testRunId));
        }
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);
        // Called before the naming loop below, which reads getGroupIdInt for every file name.
        TestRun.calcResultsGroupIdIntegerRepresentation(testRunResults);

        // Ids may repeat when several results share a message; all of them go into a single
        // search, and the map built from its result keeps one message per id.
        List<String> messageIds = new ArrayList<>();
        for (TestRunResult testRunResult : testRunResults) {
            if (testRunResult.getExpectedMessageId() != null) {
                messageIds.add(testRunResult.getExpectedMessageId());
            }
            if (testRunResult.getInboundMessageId() != null) {
                messageIds.add(testRunResult.getInboundMessageId());
            }
        }
        Map<String, Message> idToMessage = new LinkedHashMap<>();
        if (!messageIds.isEmpty()) {
            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
            messageSearchCriteria.setMessageIds(messageIds);
            idToMessage.putAll(Utils.buildIdToObjectMap(messageDao.searchByCriteria(messageSearchCriteria, batchMode), Message::getId));
        }

        Map<String, BlobStoreEntry> inbound = new LinkedHashMap<>();
        Map<String, BlobStoreEntry> expected = new LinkedHashMap<>();
        Map<String, BlobStoreEntry> actual = new LinkedHashMap<>();
        for (TestRunResult testRunResult : testRunResults) {
            // For example, group 3, a null stage and order number 2 give "3__2"; a non-null stage
            // contributes its enum name.
            String prefix = String.format("%s_%s_%s", testRunResult.getGroupIdInt(), testRunResult.getStage() == null ? "" : testRunResult.getStage().name(), testRunResult.getOrderNumber());
            Message inboundMessage = idToMessage.get(testRunResult.getInboundMessageId());
            if (inboundMessage != null && inboundMessage.getPayloadId() != null) {
                // Inbound files are named by group and the inbound message's own order number. So
                // results that share an inbound message give the same name, and its payload is
                // stored once.
                putPayload(inbound, String.format("%s_%s", testRunResult.getGroupIdInt(), inboundMessage.getOrderNumber()), inboundMessage.getPayloadId(), batchMode);
            }
            Message expectedMessage = idToMessage.get(testRunResult.getExpectedMessageId());
            // Only OUTBOUND expected messages are exported; an expected message with any other
            // direction gives no file.
            if (expectedMessage != null && expectedMessage.getDirection() == Direction.OUTBOUND && expectedMessage.getPayloadId() != null) {
                putPayload(expected, prefix, expectedMessage.getPayloadId(), batchMode);
            }
            if (testRunResult.getPayloadId() != null) {
                // The result id is appended, so every actual payload gets its own name even when
                // prefixes collide.
                putPayload(actual, prefix + "_" + testRunResult.getId(), testRunResult.getPayloadId(), batchMode);
            }
        }
        return new TestRunResultsExport(inbound, expected, actual);
    }

    private void putPayload(Map<String, BlobStoreEntry> fileNameToPayload, String baseName, String payloadId, boolean batchMode) {
        // The first payload under a name wins. The check comes before the fetch, so a duplicate
        // name costs no blob read.
        if (fileNameToPayload.containsKey(baseName)) {
            return;
        }
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(payloadId, batchMode);
        // A payload id whose blob entry no longer exists is skipped silently and yields no file.
        if (payloadEntry != null) {
            fileNameToPayload.put(baseName, payloadEntry);
        }
    }

    private static void writeFolder(ZipOutputStream zipOutputStream, String folder, Map<String, BlobStoreEntry> fileNameToPayload) throws IOException {
        for (Map.Entry<String, BlobStoreEntry> entry : fileNameToPayload.entrySet()) {
            String extension = entry.getValue().determineExtension();
            // The characters \ / : * ? " < > | in the name become underscores, for example "a/b"
            // becomes "a_b". The folder is prepended afterwards, so its slash stays. The extension
            // is added only when determineExtension returns one.
            String fileName = folder + entry.getKey().replaceAll("[\\\\/:*?\"<>|]", "_") + (extension == null ? "" : "." + extension);
            Utils.writeToFile(zipOutputStream, fileName, entry.getValue().getDecompressedPayload());
        }
    }
}
