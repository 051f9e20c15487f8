/*
 * Selects test run results and compares each one's received payload with the payload of its
 * expected message. findAndPrepareTestingResultsForComparison gathers test run ids from three id
 * lists, loads their results and filters them; compareTestRunResults then sends each pair to the
 * single-result route, whose bean call lands in compareTestRunResult. That method builds the
 * payload diff with PayloadDiffBuilder, compares message properties by name, serializes both
 * outcomes into a new blob entry, points the result at it, sets its status and only then deletes
 * the previous compare blob. The service keeps no state of its own between calls; everything lives
 * behind the DAOs.
 */
package com.garravan.irt.testing.testcase.result.comparison;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.testcase.report.CompareResultIsNotAvailableYetException;
import com.garravan.irt.testing.testcase.result.comparison.dto.CompareTestRunResultsRequest;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Compares received test run results with their expected (baseline) messages. The comparison of
 * one result stores a {@link ReceivedReportEntryItem} (with the payload diff) as compare result
 * blob and sets the result status to SUCCESS or ERROR. Requests for many results are distributed
 * one by one to the comparison route (asynchronously).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestingResultsComparisonService {

    /**
     * Endpoint consumed by TestingResultsComparisonRouter; compareTestRunResults sends to it with
     * the result id as the body.
     */
    public static final String DISTRIBUTION_FOR_SINGLE_TEST_RUN_RESULT_ROUTE = "direct:testing/comparison/distributionForSingleTestRunResult";

    /**
     * One shared mapper with default settings serializes every compare result.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Results in any other status are never picked; SUCCESS and ERROR are included so that
     * finished results can be compared again, subject to the request's skip flags.
     */
    private static final Set<TestRunResultStatus> COMPARABLE_STATUSES = EnumSet.of(
        TestRunResultStatus.RECEIVED, TestRunResultStatus.SUCCESS, TestRunResultStatus.ERROR, TestRunResultStatus.NOT_COMPARED
    );

    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ProducerTemplate producerTemplate;

    /**
     * Results (as test run id to test run result id pairs) of the requested test runs, test cases
     * and test suite runs that have both a received payload and an expected message.
     */
    public List<Pair<String, String>> findAndPrepareTestingResultsForComparison(CompareTestRunResultsRequest request, String organizationId) {
        log.debug("#findAndPrepareTestingResultsForComparison(CompareTestRunResultsRequest request, String organizationId): {}, {}", request, organizationId);
        // The insertion-ordered set merges the ids of the three searches, so a test run matched
        // both by its own id and by its test case is searched for once.
        Set<String> testRunIds = new LinkedHashSet<>();
        if (CollectionUtils.isNotEmpty(request.getTestRunIds())) {
            testRunIds.addAll(findTestRunIds(criteria -> criteria.setTestRunIds(request.getTestRunIds()), organizationId));
        }
        if (CollectionUtils.isNotEmpty(request.getTestCaseIds())) {
            testRunIds.addAll(findTestRunIds(criteria -> criteria.setTestCaseIds(request.getTestCaseIds()), organizationId));
        }
        if (CollectionUtils.isNotEmpty(request.getTestSuiteRunIds())) {
            testRunIds.addAll(findTestRunIds(criteria -> criteria.setTestingTemplateRunIds(request.getTestSuiteRunIds()), organizationId));
        }
        List<Pair<String, String>> testRunIdToTestRunResultIdPairs = new ArrayList<>();
        // Returning early avoids a result search with an empty id list, which happens when the
        // request names no ids or none of them match.
        if (testRunIds.isEmpty()) {
            return testRunIdToTestRunResultIdPairs;
        }
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(new ArrayList<>(testRunIds));
        // Results of all collected runs are loaded in a single search and then filtered one by
        // one.
        for (TestRunResult testRunResult : testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false)) {
            if (!isComparable(testRunResult)) {
                continue;
            }
            // With skipAlreadyComparedResults, every result whose comparison finished is left out;
            // skipOnlySuccessfullyComparedResults leaves out SUCCESS alone, so ERROR results are
            // compared again. When both flags are set, both finished statuses are dropped.
            if (request.isSkipAlreadyComparedResults()
                && (testRunResult.getResultStatus() == TestRunResultStatus.SUCCESS || testRunResult.getResultStatus() == TestRunResultStatus.ERROR)) {
                continue;
            }
            if (request.isSkipOnlySuccessfullyComparedResults() && testRunResult.getResultStatus() == TestRunResultStatus.SUCCESS) {
                continue;
            }
            // The left value is the test run id, later sent as a header; the right is the result
            // id, later sent as the body.
            testRunIdToTestRunResultIdPairs.add(Pair.of(testRunResult.getTestRunId(), testRunResult.getId()));
        }
        return testRunIdToTestRunResultIdPairs;
    }

    /**
     * Hands every pair to the comparison route asynchronously.
     */
    public void compareTestRunResults(List<Pair<String, String>> testRunIdToTestRunResultIdPairs, String organizationId) {
        for (Pair<String, String> testRunIdToTestRunResultId : testRunIdToTestRunResultIdPairs) {
            Map<String, Object> headers = new HashMap<>();
            headers.put("organizationId", organizationId);
            headers.put("testRunId", testRunIdToTestRunResultId.getLeft());
            // Batch distribution passes false, so results without a payload are skipped quietly
            // instead of failing the exchange.
            headers.put("throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus", false);
            // The request is asynchronous and the returned future is dropped, so the loop never
            // waits for a comparison and comparison failures never reach this caller.
            producerTemplate.asyncRequestBodyAndHeaders(DISTRIBUTION_FOR_SINGLE_TEST_RUN_RESULT_ROUTE, testRunIdToTestRunResultId.getRight(), headers);
        }
    }

    /**
     * Compares one result with its expected message and stores the outcome (Camel bean entry).
     * A result whose payload has not arrived yet either fails with
     * {@link CompareResultIsNotAvailableYetException} (when the header asks for it) or is skipped.
     */
    public void compareTestRunResult(
        String testRunResultId,
        @Header("organizationId") String organizationId,
        @Header("throwNotReadyForComparisonExceptionWhenTestRunResultStillHasSentStatus") Boolean throwNotReadyException
    ) {
        log.debug("#compareTestRunResult(String testRunResultId, String organizationId): {}, {}", testRunResultId, organizationId);
        boolean batchMode = false;
        // The result is looked up within the organization; a missing result is an error, not a
        // skip.
        TestRunResult testRunResult = testRunResultDao.getByIdAndOrganizationId(testRunResultId, organizationId, batchMode);
        if (testRunResult == null) {
            throw new ApplicationException(String.format("Cannot find test run result with id %s", testRunResultId));
        }
        // A null header behaves like false, so only an explicit TRUE raises the not-available-yet
        // exception.
        if (testRunResult.getPayloadId() == null) {
            if (Boolean.TRUE.equals(throwNotReadyException)) {
                throw new CompareResultIsNotAvailableYetException(String.format("Payload of test run result %s is not received yet", testRunResultId));
            }
            log.debug("Test run result {} has no received payload, comparison is skipped", testRunResultId);
            return;
        }
        // Without an expected message there is no baseline, so the result keeps its current status
        // and compare result.
        if (testRunResult.getExpectedMessageId() == null) {
            log.debug("Test run result {} has no expected message, comparison is skipped", testRunResultId);
            return;
        }
        Message expectedMessage = messageDao.selectByIdAndOrganizationId(testRunResult.getExpectedMessageId(), organizationId);
        // Unlike the skips above, a referenced expected message that is missing, or has no
        // payload, fails the comparison.
        if (expectedMessage == null || expectedMessage.getPayloadId() == null) {
            throw new ApplicationException(String.format("Expected message %s of test run result %s wasn't found", testRunResult.getExpectedMessageId(), testRunResultId));
        }
        BlobStoreEntry expectedPayloadEntry = blobStoreEntryDao.getById(expectedMessage.getPayloadId(), batchMode);
        BlobStoreEntry receivedPayloadEntry = blobStoreEntryDao.getById(testRunResult.getPayloadId(), batchMode);

        // A result without a message type is treated as TEXT, so its payload is decoded with the
        // entry's encoding and diffed line by line.
        FileType fileType = testRunResult.getMessageType() != null ? testRunResult.getMessageType() : FileType.TEXT;
        // BINARY payloads are diffed as hex dumps of their raw bytes, other types as decoded text,
        // always whitespace-sensitive. The expected payload is the old side and the received one
        // the new side, so lines missing from the received payload appear as DELETED.
        DiffReport diffReport = fileType == FileType.BINARY
            ? PayloadDiffBuilder.buildBinaryDiffReport(expectedPayloadEntry.getDecompressedPayload(), receivedPayloadEntry.getDecompressedPayload(), expectedMessage.getTitle())
            : PayloadDiffBuilder.buildDiffReport(toText(expectedPayloadEntry), toText(receivedPayloadEntry), fileType, expectedMessage.getTitle(), false);

        expectedMessage.parseMessageProperties();
        testRunResult.parseMessageProperties();
        // Properties are matched by name; a later duplicate name in either list overwrites the
        // earlier one in its map before the comparison.
        List<String> dynamicConfigurationDifferences = compareProperties(
            toMap(expectedMessage.getMessageProperties()), toMap(testRunResult.getMessageProperties())
        );

        ReceivedReportEntryItem receivedReportEntryItem = new ReceivedReportEntryItem();
        receivedReportEntryItem.setOriginMessageId(expectedMessage.getId());
        receivedReportEntryItem.setTestRunResultId(testRunResult.getId());
        receivedReportEntryItem.setMessageTitle(expectedMessage.getTitle());
        receivedReportEntryItem.setProcessingType(testRunResult.getProcessingType());
        receivedReportEntryItem.setStage(testRunResult.getStage());
        receivedReportEntryItem.setMessageType(fileType);
        // Message and partner come from the expected message's additional data, not from the
        // received result.
        receivedReportEntryItem.setMessage(expectedMessage.getDeserializedAdditionalData().getMessage());
        receivedReportEntryItem.setPartner(expectedMessage.getDeserializedAdditionalData().getPartner());
        receivedReportEntryItem.setExternalMessageId(testRunResult.getExternalMessageId());
        receivedReportEntryItem.setDifferences(diffReport);
        receivedReportEntryItem.setDynamicConfigurationDifferences(dynamicConfigurationDifferences);

        // The status is ERROR when the payload diff found any delta or any property differs; only
        // a clean payload and equal properties give SUCCESS.
        TestRunResultStatus resultStatus = diffReport.isDiffExists() || !dynamicConfigurationDifferences.isEmpty()
            ? TestRunResultStatus.ERROR : TestRunResultStatus.SUCCESS;
        receivedReportEntryItem.setTestRunResultStatus(resultStatus);

        // The comparison outcome is stored as a new blob entry of type MESSAGE_PAYLOAD that
        // carries over the result's confidential data flag.
        BlobStoreEntry compareResultEntry = new BlobStoreEntry();
        compareResultEntry.setOrganizationId(organizationId);
        compareResultEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        compareResultEntry.setCreationDate(new java.util.Date());
        compareResultEntry.getDeserializedAdditionalData().setHasConfidentialData(testRunResult.isHasConfidentialData());
        // The additional data is serialized after the flag is set, so the stored form includes the
        // flag.
        compareResultEntry.serializeAdditionalData();
        try {
            // The JSON bytes are set first and compressed afterwards, so the stored payload is
            // compressed JSON.
            compareResultEntry.setPayload(OBJECT_MAPPER.writeValueAsBytes(receivedReportEntryItem));
        } catch (Exception ex) {
            throw new ApplicationException("Cannot serialize comparison result of test run result " + testRunResultId, ex);
        }
        compareResultEntry.compressSuppressingIOException();
        // The entry is inserted before its id is read for the result below.
        blobStoreEntryDao.insert(compareResultEntry, batchMode);

        // The old id is kept so the previous compare blob is deleted only after the result points
        // at the new one; if the delete fails, the result still references the new entry.
        String oldCompareResultId = testRunResult.getCompareResultId();
        testRunResult.setCompareResultId(compareResultEntry.getId());
        testRunResult.setResultStatus(resultStatus);
        testRunResultDao.update(testRunResult, batchMode);
        if (oldCompareResultId != null) {
            blobStoreEntryDao.deleteByIds(Collections.singletonList(oldCompareResultId), batchMode);
        }
    }

    /**
     * Each call runs one test run search with the single criterion set by the initializer and
     * returns the ids of the runs found.
     */
    private List<String> findTestRunIds(java.util.function.Consumer<TestRunSearchCriteria> criteriaInitializer, String organizationId) {
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        criteriaInitializer.accept(testRunSearchCriteria);
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);
        return Utils.getValuesList(testRuns, AbstractEntity::getId);
    }

    /**
     * The same two references compareTestRunResult needs, plus a status check, so results without
     * a received payload or a baseline are never distributed.
     */
    private static boolean isComparable(TestRunResult testRunResult) {
        return testRunResult.getPayloadId() != null
            && testRunResult.getExpectedMessageId() != null
            && COMPARABLE_STATUSES.contains(testRunResult.getResultStatus());
    }

    /**
     * Names from both maps are visited, expected ones first, so a property present on one side
     * only appears with null, e.g. "mode: A -> null" when the received message lacks mode.
     */
    private static List<String> compareProperties(Map<String, String> expected, Map<String, String> received) {
        List<String> differences = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>(expected.keySet());
        names.addAll(received.keySet());
        for (String name : names) {
            if (!Objects.equals(expected.get(name), received.get(name))) {
                differences.add(String.format("%s: %s -> %s", name, expected.get(name), received.get(name)));
            }
        }
        return differences;
    }

    /**
     * A null property list counts as no properties, so it equals an empty list and differs from
     * any non-empty one.
     */
    private static Map<String, String> toMap(List<? extends com.garravan.irt.common.model.AbstractMessageProperty> properties) {
        Map<String, String> map = new HashMap<>();
        if (properties != null) {
            properties.forEach(property -> map.put(property.getName(), property.getValue()));
        }
        return map;
    }

    /**
     * A null entry or payload gives empty text, which splits into no lines, so every line of the
     * other side then shows as a difference. Charset.forName throws for a null or unknown encoding
     * name.
     */
    private static String toText(BlobStoreEntry payloadEntry) {
        byte[] payload = payloadEntry == null ? null : payloadEntry.getDecompressedPayload();
        return payload == null ? "" : new String(payload, Charset.forName(payloadEntry.getEncoding()));
    }
}
