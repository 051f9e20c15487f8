/*
 * Serves two on-demand views of one test run result: a DiffReport over hex dumps of both payloads,
 * and a unified diff text. Both share getExpectedAndReceivedPayloads, which loads the result, its
 * expected message and both blob entries within the organization and throws ApplicationException
 * at the first missing piece. The expected entry is always the left and old side, the received
 * entry the right and new side. Nothing is stored and no result status changes, unlike the regular
 * comparison.
 */
package com.garravan.irt.testing.testcase.result.comparison;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;

import java.nio.charset.Charset;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * On-demand comparisons of a test run result's received payload with the payload of the expected
 * (baseline) message, outside the regular comparison of test runs.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestingResultsRuntimeComparisonService {

    /**
     * Three unchanged lines are shown around each change in the unified diff.
     */
    private static final int UNIFIED_DIFF_CONTEXT_SIZE = 3;

    private final TestRunResultDao testRunResultDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Expected and received payloads compared byte-wise (as hex dump lines).
     */
    public DiffReport compareUsingBinaryDiff(String testRunResultId, String organizationId) {
        log.debug("#compareUsingBinaryDiff(String testRunResultId, String organizationId): {}, {}", testRunResultId, organizationId);
        Pair<BlobStoreEntry, BlobStoreEntry> expectedAndReceived = getExpectedAndReceivedPayloads(testRunResultId, organizationId);
        // No element name is given, so the report's element name is null; every line's element
        // name is null as well, since hex dump lines hold no tags.
        return PayloadDiffBuilder.buildBinaryDiffReport(
            expectedAndReceived.getLeft().getDecompressedPayload(),
            expectedAndReceived.getRight().getDecompressedPayload(),
            null
        );
    }

    /**
     * Expected and received payloads as a unified diff text (expected is the old side).
     */
    public String compareUsingJavaDiffUtils(String testRunResultId, String organizationId) {
        log.debug("#compareUsingJavaDiffUtils(String testRunResultId, String organizationId): {}, {}", testRunResultId, organizationId);
        Pair<BlobStoreEntry, BlobStoreEntry> expectedAndReceived = getExpectedAndReceivedPayloads(testRunResultId, organizationId);
        // The names "expected" and "received" are passed as the old and new file names of the
        // unified diff.
        return PayloadDiffBuilder.buildUnifiedDiff(
            toText(expectedAndReceived.getLeft()),
            toText(expectedAndReceived.getRight()),
            "expected",
            "received",
            UNIFIED_DIFF_CONTEXT_SIZE
        );
    }

    /**
     * Checks run from the result to its two reference ids, then to the message and both blob
     * entries; each missing piece throws with its own message. Unlike the batch comparison, a
     * missing received payload is always an error here, never a skip.
     */
    private Pair<BlobStoreEntry, BlobStoreEntry> getExpectedAndReceivedPayloads(String testRunResultId, String organizationId) {
        boolean batchMode = false;
        TestRunResult testRunResult = testRunResultDao.getByIdAndOrganizationId(testRunResultId, organizationId, batchMode);
        if (testRunResult == null) {
            throw new ApplicationException(String.format("Cannot find test run result with id %s", testRunResultId));
        }
        if (testRunResult.getExpectedMessageId() == null) {
            throw new ApplicationException(String.format("Test run result %s has no expected message to compare with", testRunResultId));
        }
        if (testRunResult.getPayloadId() == null) {
            throw new ApplicationException(String.format("Payload of test run result %s was not received", testRunResultId));
        }
        Message expectedMessage = messageDao.selectByIdAndOrganizationId(testRunResult.getExpectedMessageId(), organizationId);
        if (expectedMessage == null || expectedMessage.getPayloadId() == null) {
            throw new ApplicationException(String.format("Payload of expected message %s wasn't found", testRunResult.getExpectedMessageId()));
        }
        BlobStoreEntry expectedPayload = blobStoreEntryDao.getByIdAndOrganizationId(expectedMessage.getPayloadId(), organizationId, batchMode);
        BlobStoreEntry receivedPayload = blobStoreEntryDao.getByIdAndOrganizationId(testRunResult.getPayloadId(), organizationId, batchMode);
        if (expectedPayload == null || receivedPayload == null) {
            throw new ApplicationException(String.format("Payloads of test run result %s weren't found", testRunResultId));
        }
        return Pair.of(expectedPayload, receivedPayload);
    }

    /**
     * The entry is never null here because getExpectedAndReceivedPayloads rejects missing entries;
     * a null decompressed payload still gives empty text, and the encoding name must be one that
     * Charset.forName accepts.
     */
    private static String toText(BlobStoreEntry payloadEntry) {
        byte[] payload = payloadEntry.getDecompressedPayload();
        return payload == null ? "" : new String(payload, Charset.forName(payloadEntry.getEncoding()));
    }
}
