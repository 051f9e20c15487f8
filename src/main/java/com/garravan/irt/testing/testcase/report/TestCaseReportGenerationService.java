/*
 * Finds the organization's recent test runs whose results changed since their last Excel report,
 * and builds and stores a report for one run. The first method gives a list of run ids and the
 * second takes one of those ids. The two share a Hazelcast map from run id to a SHA-256
 * fingerprint of the run's results. A fingerprint is written there only after a report was built
 * and stored. So a run stays "changed" until one build succeeds for its current results, and a
 * postponed build leaves it queued.
 */
package com.garravan.irt.testing.testcase.report;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.report.LazyReceivedReportEntryItem;
import com.garravan.irt.common.model.report.NotReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.report.ReportEntry;
import com.garravan.irt.common.model.report.ReportEntryItem;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Builds the Excel report of test runs whose results changed, for {@link TestCaseReportGenerationRouter}.
 * A fingerprint of each run's results (ids, statuses, comparison results) is kept in a Hazelcast
 * map once its report is built, so a run is queued again only when its results change.
 */
@Slf4j
@Service("testCaseReportGenerationService")
public class TestCaseReportGenerationService {

    /**
     * Cluster-wide map name, so every node reads and writes the same fingerprints; the key is the
     * test run id and the value is a hex digest from buildFingerprint.
     */
    static final String REPORTED_TEST_RUN_FINGERPRINTS_MAP = "testing/reportedTestRunFingerprints";

    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final HazelcastInstance hazelcastInstance;
    private final Resource reportTemplate;
    private final String contextUrl;
    /**
     * Width of the search window in days, measured back from now; it also sets the lifetime of
     * stored fingerprints in buildReport.
     */
    private final int lookbackDays;

    public TestCaseReportGenerationService(
        TestRunDao testRunDao,
        TestRunResultDao testRunResultDao,
        BlobStoreEntryDao blobStoreEntryDao,
        IntegrationObjectSearchService integrationObjectSearchService,
        HazelcastInstance hazelcastInstance,
        @Value("${irt.testing.test-run-report-template:classpath:templates/test-run-report-template.xlsx}") Resource reportTemplate,
        @Value("${report.url}") String contextUrl,
        @Value("${irt.testing.test-case-report-generation-lookback-days:7}") int lookbackDays
    ) {
        this.testRunDao = testRunDao;
        this.testRunResultDao = testRunResultDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.hazelcastInstance = hazelcastInstance;
        this.reportTemplate = reportTemplate;
        this.contextUrl = contextUrl;
        this.lookbackDays = lookbackDays;
    }

    /**
     * Ids of the organization's test runs of the last days whose report is missing or older than
     * their results.
     */
    public List<String> fetchAndFilterChangedTestRunsForReportGeneration(@Header("organizationId") String organizationId) {
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        // With the default of 7, only runs whose start is at or after now minus 7 days are
        // considered; older runs are never queued again, whatever their fingerprint.
        testRunSearchCriteria.setStartDate(DateUtils.addDays(new Date(), -lookbackDays));
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);
        if (testRuns.isEmpty()) {
            return new ArrayList<>();
        }
        // All results are fetched in one query for every run found, instead of one query per run.
        // A run without results is missing from the map, so the lookup below falls back to an
        // empty list.
        Map<String, List<TestRunResult>> testRunIdToResults = loadResults(testRuns.stream().map(TestRun::getId).toList(), organizationId);
        IMap<String, String> reportedFingerprints = hazelcastInstance.getMap(REPORTED_TEST_RUN_FINGERPRINTS_MAP);

        List<String> changedTestRunIds = new ArrayList<>();
        for (TestRun testRun : testRuns) {
            String fingerprint = buildFingerprint(testRunIdToResults.getOrDefault(testRun.getId(), List.of()));
            // A missing map entry (never reported, or expired) gives null, which never equals a
            // fingerprint, so the run counts as changed. A run with no report id is always queued,
            // even when its fingerprint matches.
            if (testRun.getExcelReportId() == null || !fingerprint.equals(reportedFingerprints.get(testRun.getId()))) {
                changedTestRunIds.add(testRun.getId());
            }
        }
        return changedTestRunIds;
    }

    public void buildReport(@Body String testRunId, @Header("organizationId") String organizationId) throws Exception {
        // The run is read again here because it may have been deleted between listing and
        // building; in that case nothing is stored and no fingerprint is written.
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, false);
        if (testRun == null) {
            log.debug("Test run {} doesn't exist anymore, no report is built", testRunId);
            return;
        }
        // The test integration object is loaded and attached to the run, and PRO runs without a
        // target header get an empty one. Both steps happen before the run goes to the report
        // builder, so the builder always sees a non-null header for PRO runs.
        testRun.setTestIntegrationObject(integrationObjectSearchService.getIntegrationObjectById(testRun.getTestObjectId(), organizationId, false, false));
        if (Platform.PRO.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform())
            && testRun.getDeserializedAdditionalData().getTargetTestObjectHeader() == null) {
            testRun.getDeserializedAdditionalData().setTargetTestObjectHeader(new MessageHeaderID());
        }
        // The results loaded here are the ones that both feed the report and give the fingerprint
        // stored below. If results change while the build runs, the stored fingerprint matches the
        // old ones, and the next pass queues the run again.
        List<TestRunResult> testRunResults = loadResults(List.of(testRunId), organizationId).getOrDefault(testRunId, List.of());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            TestRunReportBuilder.init(testRun, buildReportEntries(testRun, testRunResults))
                .contextUrl(contextUrl)
                .template(reportTemplate)
                .entryFetcher(compareResultId -> {
                    // Called by the builder for each lazy item's compare result id; a missing blob
                    // entry yields null instead of failing the lookup.
                    BlobStoreEntry compareResultEntry = blobStoreEntryDao.getDecompressedEntry(compareResultId, organizationId);
                    return compareResultEntry == null ? null : TestRunResult.deserializeCompareResult(compareResultEntry.getPayload());
                })
                .build(outputStream);
        } catch (CompareResultIsNotAvailableYetException ex) {
            // the run stays "changed" and is taken again on the next pass
            log.debug("Report of test run {} is postponed: {}", testRunId, ex.getMessage());
            return;
        }

        // The fingerprint is written only after the report has been stored, so a failed store
        // leaves the run listed as changed.
        storeReport(testRun, outputStream.toByteArray());
        // The lifetime is one day longer than the window and never less than two days:
        // lookbackDays 7 gives 8 days, and 0 gives 2 days.
        hazelcastInstance.<String, String>getMap(REPORTED_TEST_RUN_FINGERPRINTS_MAP)
            .put(testRunId, buildFingerprint(testRunResults), Math.max(lookbackDays, 1) + 1L, TimeUnit.DAYS);
    }

    private void storeReport(TestRun testRun, byte[] report) {
        // The existing blob entry is reused when the run already points at one. If that id no
        // longer resolves, a new entry is created and the run is repointed to it.
        BlobStoreEntry reportEntry = testRun.getExcelReportId() == null
            ? null
            : blobStoreEntryDao.getByIdAndOrganizationId(testRun.getExcelReportId(), testRun.getOrganizationId(), false);
        boolean newEntry = reportEntry == null;
        if (newEntry) {
            reportEntry = new BlobStoreEntry();
            reportEntry.setOrganizationId(testRun.getOrganizationId());
            // there is no own entry type for reports; the type only tells the stored bytes apart
            // from tracked object contents
            reportEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
            reportEntry.setCreatedBy(testRun.getRunBy());
        }
        // The date, payload and metadata are refreshed on both paths. The raw report bytes are
        // flagged uncompressed before compressSuppressingIOException is called on them, and the
        // additional data is serialized before that call.
        reportEntry.setCreationDate(new Date());
        reportEntry.setCompressed(false);
        reportEntry.setPayload(report);
        reportEntry.getDeserializedAdditionalData().setName(testRun.getEntityTitle());
        reportEntry.getDeserializedAdditionalData().setExtension("xlsx");
        reportEntry.getDeserializedAdditionalData().setHasConfidentialData(testRun.isHasConfidentialData());
        reportEntry.serializeAdditionalData();
        reportEntry.compressSuppressingIOException();
        // The run itself is updated only when a new entry was inserted, because only then its
        // report id changes. An existing report type is kept; only a null one becomes
        // EXCEL_REPORT.
        if (newEntry) {
            blobStoreEntryDao.insert(reportEntry, false);
            testRun.setExcelReportId(reportEntry.getId());
            if (testRun.getReportType() == null) {
                testRun.setReportType(TestingReportType.EXCEL_REPORT);
            }
            testRun.serializeAdditionalData();
            testRunDao.update(testRun, false);
        } else {
            blobStoreEntryDao.update(reportEntry, false);
        }
    }

    /**
     * One entry per inbound message, with its results ordered as stored.
     */
    private List<ReportEntry> buildReportEntries(TestRun testRun, List<TestRunResult> testRunResults) {
        // A LinkedHashMap keeps the entries in the order in which each inbound message id first
        // appears among the results. Results with a null inbound id are gathered into a single
        // entry with a null origin.
        Map<String, ReportEntry> inboundMessageIdToEntry = new LinkedHashMap<>();
        for (TestRunResult testRunResult : testRunResults) {
            ReportEntry reportEntry = inboundMessageIdToEntry.computeIfAbsent(testRunResult.getInboundMessageId(), inboundMessageId -> {
                ReportEntry entry = new ReportEntry();
                entry.setOriginInboundMessageId(inboundMessageId);
                return entry;
            });
            reportEntry.getResults().add(buildReportEntryItem(testRun, testRunResult));
        }
        return new ArrayList<>(inboundMessageIdToEntry.values());
    }

    private ReportEntryItem buildReportEntryItem(TestRun testRun, TestRunResult testRunResult) {
        ReportEntryItem item;
        // NOT_RECEIVED is checked first, so such a result becomes a not-received item even if it
        // carries a compare result id. Other results with a compare result id become lazy items,
        // and their comparison is fetched only when the builder asks for it.
        if (testRunResult.getResultStatus() == TestRunResultStatus.NOT_RECEIVED) {
            item = new NotReceivedReportEntryItem();
        } else if (testRunResult.getCompareResultId() != null) {
            LazyReceivedReportEntryItem lazyItem = new LazyReceivedReportEntryItem();
            lazyItem.setCompareResultId(testRunResult.getCompareResultId());
            item = lazyItem;
        } else {
            item = new ReceivedReportEntryItem();
        }
        Message.AdditionalData resultData = testRunResult.getDeserializedAdditionalData();
        item.setOriginMessageId(testRunResult.getExpectedMessageId());
        item.setTestRunResultId(testRunResult.getId());
        item.setTestRunResultStatus(testRunResult.getResultStatus());
        item.setMessageTitle(Message.buildTitleFromAdditionalData(resultData));
        item.setProcessingType(testRunResult.getProcessingType());
        item.setStage(testRunResult.getStage());
        item.setMessageType(testRunResult.getMessageType());
        // Message and partner come from the test run, so every item of one run carries the same
        // values.
        item.setMessage(testRun.getMessage());
        item.setPartner(testRun.getPartner());
        item.setExternalMessageId(testRunResult.getExternalMessageId());
        return item;
    }

    private Map<String, List<TestRunResult>> loadResults(List<String> testRunIds, String organizationId) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(testRunIds);
        // Results are grouped per run id in the order the DAO returns them, which is the "order as
        // stored" that buildReportEntries relies on.
        return testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false).stream()
            .collect(Collectors.groupingBy(TestRunResult::getTestRunId, LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * The results are sorted by id, so the DAO's order does not change the digest. For example,
     * results r2 and r1 become "r1:NOT_RECEIVED:null;r2:<status>:<compareResultId>" before
     * hashing. An empty list always gives the same fingerprint. Only the id, status and compare
     * result id count, so changes to other result fields do not requeue the run.
     */
    private static String buildFingerprint(List<TestRunResult> testRunResults) {
        return DigestUtils.sha256Hex(testRunResults.stream()
            .sorted(Comparator.comparing(TestRunResult::getId))
            .map(result -> result.getId() + ":" + result.getResultStatus() + ":" + result.getCompareResultId())
            .collect(Collectors.joining(";")));
    }
}
