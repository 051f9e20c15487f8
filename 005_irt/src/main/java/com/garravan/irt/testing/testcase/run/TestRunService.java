/*
 * Deletes test runs together with everything hanging off them, adds ignore rules and ignored run
 * steps, and serves two Camel route calls: one picks the message groups to resend and one records
 * an error on test runs. Deletion goes from the runs to their results, message runs, message data,
 * recordings, the queued group data and blob entries, in a fixed order, with optional audit
 * entries. Ignore rules go into the comparison settings a run used if it has an id for them;
 * otherwise they go into the test configuration entry of the tested integration object, and that
 * entry is created when missing. Resend selection reads two Hazelcast maps keyed by agent id so it
 * does not hand out groups that are already queued or in progress.
 */
package com.garravan.irt.testing.testcase.run;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.testcaserunning.SendMessageData;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.ComparisonSettingsDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.testing.testcase.recording.RecordingRequestService;
import com.garravan.irt.testing.testcase.run.dto.IgnoreItemsRequest;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;
import static com.garravan.irt.common.model.IntegrationObject.serializeTestConfiguration;
import static com.garravan.irt.common.model.enumeration.EventName.DELETED;
import static com.garravan.irt.framework.util.HazelcastUtils.processSynchronizedCallbackWithHazelcastMap;

@Service
@Slf4j
public class TestRunService {

    private final IntegrationObjectDao integrationObjectDao;
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDataDao messageDataDao;
    private final TestRunResultDao testRunResultDao;
    private final TestRunDao testRunDao;
    private final ComparisonSettingsDao comparisonSettingsDao;
    private final MessageRunDao messageRunDao;
    private final RecordingRequestService recordingRequestService;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final UserSearchService userSearchService;
    private final AuditService auditService;
    private final PartialTestCaseRunningService partialTestCaseRunningService;
    /**
     * Bound from irt.audit.enable-audit-for-test-run-results-deletion, default false; while false,
     * deleting results writes no audit entry for them.
     */
    private final boolean enableAuditForTestRunResultsDeletion;
    /**
     * Bound from irt.audit.enable-audit-for-test-runs-deletion, default false; controls the
     * run-level audit entry, independent of the results flag above.
     */
    private final boolean enableAuditForTestRunsDeletion;
    /**
     * Source of the two distributed maps read in filterTestMessageGroupDataList, each keyed by
     * agent id.
     */
    private final HazelcastInstance hazelcastInstance;

    public TestRunService(IntegrationObjectDao integrationObjectDao,
                          ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao,
                          BlobStoreEntryDao blobStoreEntryDao,
                          RecordingRequestDao recordingRequestDao,
                          MessageDataDao messageDataDao,
                          TestRunResultDao testRunResultDao,
                          TestRunDao testRunDao,
                          ComparisonSettingsDao comparisonSettingsDao,
                          MessageRunDao messageRunDao,
                          RecordingRequestService recordingRequestService,
                          IntegrationObjectSearchService integrationObjectSearchService,
                          UserSearchService userSearchService,
                          AuditService auditService,
                          PartialTestCaseRunningService partialTestCaseRunningService,
                          @Value("${irt.audit.enable-audit-for-test-run-results-deletion:false}") boolean enableAuditForTestRunResultsDeletion,
                          @Value("${irt.audit.enable-audit-for-test-runs-deletion:false}") boolean enableAuditForTestRunsDeletion,
                          HazelcastInstance hazelcastInstance) {
        this.integrationObjectDao = integrationObjectDao;
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.recordingRequestDao = recordingRequestDao;
        this.messageDataDao = messageDataDao;
        this.testRunResultDao = testRunResultDao;
        this.testRunDao = testRunDao;
        this.comparisonSettingsDao = comparisonSettingsDao;
        this.messageRunDao = messageRunDao;
        this.recordingRequestService = recordingRequestService;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.userSearchService = userSearchService;
        this.auditService = auditService;
        this.partialTestCaseRunningService = partialTestCaseRunningService;
        this.enableAuditForTestRunResultsDeletion = enableAuditForTestRunResultsDeletion;
        this.enableAuditForTestRunsDeletion = enableAuditForTestRunsDeletion;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Assert.notEmpty throws IllegalArgumentException on a null or empty id list before any query
     * runs; ids that the organization-scoped search does not return are skipped without error,
     * because only the found runs reach delete.
     */
    @Transactional
    public void deleteByIds(List<String> testRunIds, String organizationId) {
        log.debug("#deleteByIds(List<String> testRunIds, String organizationId): {}, {}", testRunIds, organizationId);
        Assert.notEmpty(testRunIds, "Test Run Ids must be not empty!");

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(testRunIds);
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);

        delete(testRuns, organizationId);
    }

    /**
     * Same flow as deleteByIds, but the runs are selected by their test case ids, so every run of
     * each listed test case is removed.
     */
    @Transactional
    public void deleteByTestCaseIds(List<String> testCaseIds, String organizationId) {
        log.debug("#deleteByTestCaseIds(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        Assert.notEmpty(testCaseIds, "Test Case Ids must be not empty!");

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);

        delete(testRuns, organizationId);
    }

    /**
     * Removes dependents before the runs: links between message runs and results, then message
     * runs, results and their message data, then recordings and queued group data, then the run
     * rows and finally the blob entries collected up front. Audit writing never aborts the
     * deletion, because its failures are caught and logged.
     */
    @Transactional
    public void delete(List<TestRun> testRuns, String organizationId) {
        log.debug("#delete(List<TestRun> testRuns, String organizationId): {}", organizationId);
        // A null or empty list returns at once, so no query, no audit entry and no recording stop
        // happen.
        if (CollectionUtils.isEmpty(testRuns)) {
            return;
        }
        List<String> testRunIds = getValuesList(testRuns, AbstractEntity::getId);

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(testRunIds);
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);

        // The blob id list starts with each run's Excel report id, and then gets the payload and
        // compare-result ids of each result when they are set; for example, 2 runs and 3 results
        // that each have both ids give 2 + 6 = 8 ids. The list is mutated here, so getValuesList
        // must return a modifiable list.
        List<String> blobStoreEntryIds = getValuesList(testRuns, TestRun::getExcelReportId);
        testRunResults.forEach(testRunResult -> {
            if (testRunResult.getPayloadId() != null) {
                blobStoreEntryIds.add(testRunResult.getPayloadId());
            }
            if (testRunResult.getCompareResultId() != null) {
                blobStoreEntryIds.add(testRunResult.getCompareResultId());
            }
        });

        MessageRunSearchCriteria messageRunSearchCriteria = MessageRunSearchCriteria.builder(organizationId)
            .testRunIds(testRunIds)
            .build();
        List<String> messageRunIds = getValuesList(messageRunDao.searchByCriteria(messageRunSearchCriteria, false), AbstractEntity::getId);
        // Link rows are removed from both sides, by message run ids and by result ids, so a link
        // reachable from either set is gone before the message runs and results themselves are
        // deleted below.
        messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(messageRunIds, false);

        List<String> testRunResultIds = getValuesList(testRunResults, AbstractEntity::getId);
        messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(testRunResultIds, false);

        messageRunDao.deleteByIds(messageRunIds, false);

        // With no results, the result delete, the message data delete and the results audit are
        // all skipped; message runs and runs are still processed.
        if (!testRunResultIds.isEmpty()) {
            testRunResultDao.deleteByIds(testRunResultIds, false);
            // Message data is looked up through the results, so it is deleted only for runs that
            // had results.
            messageDataDao.deleteByIds(getValuesList(testRunResults, TestRunResult::getMessageDataId), false);

            // When no current user name is available, the audit entry is attributed to "SYSTEM".
            String currentUserName = userSearchService.retrieveCurrentUserName(false);
            if (currentUserName == null) {
                currentUserName = "SYSTEM";
            }

            if (enableAuditForTestRunResultsDeletion) {
                // Any exception while building or saving the audit entry is logged and swallowed,
                // so the deletions above still stand in the transaction.
                try {
                    AuditEntry testRunResultAuditEntry = AuditService.objectLifecycleAuditEntry(
                        currentUserName, DELETED,
                        testRunResults.size() > 1 ? "Test Run Results were deleted" : "Test Run Result was deleted",
                        organizationId
                    );
                    testRunResults.forEach(testRunResult -> AuditService.addTestRunResultLinkToAuditEntry(testRunResultAuditEntry, testRunResult));
                    auditService.saveInTheSameTransaction(testRunResultAuditEntry);
                } catch (Exception ex) {
                    log.error("Couldn't write audit entry for test run deletion: " + ex.getMessage(), ex);
                }
            }
        }

        // Recordings tied to these runs are stopped through RecordingRequestService before the
        // runs are deleted, and the search gives the recording ids to stop.
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setTestRunIds(testRunIds);
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, false);
        List<String> recordingRequestIds = getValuesList(recordingRequests, AbstractEntity::getId);
        recordingRequestService.stopRecording(recordingRequestIds, organizationId);

        // Queued message group data for these runs is cleared before the run rows go, so queued
        // work no longer points at deleted runs.
        partialTestCaseRunningService.cleanTestMessageGroupDataQueueByTestRuns(testRuns, organizationId);
        testRunDao.deleteByIds(testRunIds, false);

        // Blob entries go last and only when at least one id was collected, which avoids a DAO
        // call with an empty list.
        if (!blobStoreEntryIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(blobStoreEntryIds, false);
        }

        // The current user is looked up again here because the lookup above runs only when there
        // were results and the results audit is enabled.
        if (enableAuditForTestRunsDeletion) {
            String currentUserName = userSearchService.retrieveCurrentUserName(false);
            if (currentUserName == null) {
                currentUserName = "SYSTEM";
            }
            try {
                AuditEntry testRunAuditEntry = AuditService.objectLifecycleAuditEntry(
                    currentUserName,
                    DELETED, testRuns.size() > 1 ? "Test Runs were deleted" : "Test Run was deleted",
                    organizationId
                );

                testRuns.forEach(testRun -> AuditService.addTestRunLinkToAuditEntry(testRunAuditEntry, testRun));
                auditService.saveInTheSameTransaction(testRunAuditEntry);
            } catch (Exception ex) {
                log.error("Couldn't write test run deletion audit entry log: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Adds ignore expressions for items and message properties to the rules that apply to the
     * given run. A run that has an id for the comparison settings it used gets the change on those
     * settings; otherwise the change goes to the test configuration of the tested integration
     * object.
     */
    @Transactional
    public void addToIgnoreList(IgnoreItemsRequest ignoreItemsRequest, String organizationId) {
        log.debug("#addToIgnoreList(IgnoreItemsRequest ignoreItemsRequest, String organizationId): {}, {}", ignoreItemsRequest, organizationId);
        // The request checks its own content before any lookup, so a bad request fails without
        // touching storage.
        ignoreItemsRequest.validate();

        TestRun testRun = testRunDao.getByIdAndOrganizationId(ignoreItemsRequest.getTestRunId(), organizationId, false);
        // This not-found error is thrown outside the try block below, so it reaches the caller
        // with its own message and is not wrapped.
        if (testRun == null) {
            throw new ApplicationException(String.format("Test run with id %s wasn't found!", ignoreItemsRequest.getTestRunId()));
        }

        try {
            // The run's additional data decides the target: a used comparison settings id sends
            // the change to those settings; a missing id falls back to the test configuration.
            if (testRun.getDeserializedAdditionalData().getUsedComparisonSettingsId() != null) {
                ComparisonSettingsData comparisonSettingsData = getComparisonSettingsData(testRun.getDeserializedAdditionalData().getUsedComparisonSettingsId(), organizationId, false);

                comparisonSettingsData.getDeserializedAdditionalData().addToIgnoreList(
                    ignoreItemsRequest.getIgnoreItemExpressions(),
                    ignoreItemsRequest.getIgnoreMessagePropertyExpressions()
                );
                // The ignore list was changed on the deserialized additional data, so it is
                // serialized back before the update; without this the update would store the old
                // serialized form.
                comparisonSettingsData.serializeAdditionalData();

                comparisonSettingsDao.updateComparisonSettingsData(comparisonSettingsData, false);
            } else {
                // The integration object is searched by the run's test object id with its object
                // data initialised; an empty result raises an error, which the catch below then
                // wraps.
                IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testRun.getTestObjectId()));
                integrationObjectSearchCriteria.setInitObjectData(true);
                List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);
                if (CollectionUtils.isEmpty(integrationObjects)) {
                    throw new ApplicationException("Test Integration object with id " + testRun.getTestObjectId() + " wasn't found!");
                }

                // Only the first match is used, since the search asks for a single id.
                IntegrationObject testIntegrationObject = integrationObjects.get(0);
                ExternalConfigurationStoreEntry testConfigurationEntry = null;
                IntegrationObject.TestConfiguration testConfiguration = null;
                // With an existing configuration id, the stored entry is loaded and its UTF-8
                // payload parsed; without one, a new INT_OBJECT_TEST_CONFIG entry for the
                // organization and an empty TestConfiguration are built in memory.
                if (testIntegrationObject.getTestConfigurationId() != null) {
                    testConfigurationEntry = externalConfigurationStoreEntryDao.getById(testIntegrationObject.getTestConfigurationId(), false);
                    testConfiguration = IntegrationObject.deserializeTestConfiguration(new String(testConfigurationEntry.getPayload(), StandardCharsets.UTF_8));
                } else {
                    testConfigurationEntry = new ExternalConfigurationStoreEntry();
                    testConfigurationEntry.setOrganizationId(organizationId);
                    testConfigurationEntry.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);

                    testConfiguration = new IntegrationObject.TestConfiguration();
                }

                // The test configuration is copied into a temporary ComparisonSettingsData so that
                // the same addToIgnoreList logic as the other branch applies, and it is then
                // copied back. Nothing stores this temporary object.
                ComparisonSettingsData comparisonSettingsData = new ComparisonSettingsData();

                testConfiguration.copyToComparisonSettings(comparisonSettingsData);

                comparisonSettingsData.getDeserializedAdditionalData().addToIgnoreList(
                    ignoreItemsRequest.getIgnoreItemExpressions(),
                    ignoreItemsRequest.getIgnoreMessagePropertyExpressions()
                );

                testConfiguration.copyFromComparisonSettings(comparisonSettingsData);

                // Both paths write the serialized configuration as UTF-8 bytes and set the payload
                // size to that byte length; they differ only in updating the existing entry or
                // inserting a new one.
                if (testIntegrationObject.getTestConfigurationId() != null) {
                    testConfigurationEntry.setPayload(serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
                    testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);

                    externalConfigurationStoreEntryDao.update(testConfigurationEntry, false);
                } else {
                    testConfigurationEntry.setPayload(serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
                    testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);

                    // The integration object is pointed at the new entry's id first, then the
                    // entry is inserted, and then the object is updated to keep the link.
                    testIntegrationObject.setTestConfigurationId(testConfigurationEntry.getId());
                    externalConfigurationStoreEntryDao.insert(testConfigurationEntry, false);
                    integrationObjectDao.update(testIntegrationObject, false);
                }
            }
        } catch (Exception ex) {
            // Every exception from either branch, including the ApplicationException for a missing
            // integration object, is rethrown as a new ApplicationException whose message starts
            // with "Error occurred while adding ignore expression: ".
            throw new ApplicationException("Error occurred while adding ignore expression: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Unlike addToIgnoreList, the fallback here takes the test object id from the run's
     * deserialized additional data. Exceptions pass through without being wrapped, and the public
     * entry always passes batch mode false to the helpers.
     */
    @Transactional
    public void addStepsToIgnore(String testRunId, List<String> stepsToIgnore, String organizationId) {
        log.debug("#addStepsToIgnore(String testRunId, List<String> stepsToIgnore, String organizationId): {}, {}, {}", testRunId, stepsToIgnore, organizationId);
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId, false);
        if (testRun == null) {
            throw new ApplicationException("Test run with id " + testRunId + " wasn't found!");
        }
        if (testRun.getDeserializedAdditionalData().getUsedComparisonSettingsId() != null) {

            addStepsToIgnoreForComparisonSettingsData(
                stepsToIgnore,
                testRun.getDeserializedAdditionalData().getUsedComparisonSettingsId(),
                organizationId,
                false
            );
        } else {
            addStepsToIgnoreForTestConfiguration(
                stepsToIgnore,
                testRun.getDeserializedAdditionalData().getTestObjectId(),
                organizationId,
                false
            );
        }
    }

    /**
     * Camel binds organizationId and agentId from message headers and the unannotated testRunIds
     * from the body. The result keeps only the groups of those runs whose message runs are still
     * NOT_SENT and that are neither queued nor in progress for the agent.
     */
    public List<TestMessageGroupData> getTestMessageGroupDataListForResendMessages(
        @Header("organizationId") String organizationId,
        @Header("agentId") String agentId,
        List<String> testRunIds
    ) {
        log.debug("#getAgentsToTestMessageGroupDataListMap(String organizationId, List<String> testRunIds): {}, {}", organizationId, testRunIds);
        // This DAO result is filtered in place twice, so the returned list is this same object
        // after both passes.
        List<TestMessageGroupData> testMessageGroupDataList = testRunDao.selectMessagesForRegressionTestRunning(testRunIds, false);
        MessageRunSearchCriteria messageRunSearchCriteria = MessageRunSearchCriteria.builder(organizationId)
            .runStatus(MessageRunStatus.NOT_SENT)
            .testRunIds(new ArrayList<>(testRunIds))
            .build();

        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, false);
        // A (test run id, message group id) pair is built for each NOT_SENT message run, and
        // duplicates fold in the set. Matching relies on TestMessageGroupData equals and hashCode.
        Set<TestMessageGroupData> notSendTestMessageGroupDataList = getValuesSet(
            messageRuns,
            messageRun -> new TestMessageGroupData(messageRun.getTestRunId(), messageRun.getMessageGroupId())
        );
        // CollectionUtils.filter keeps the elements for which the predicate is true. For example,
        // if the DAO gives (A,g1), (A,g2) and (B,g3), and only (A,g1) and (B,g3) are NOT_SENT,
        // then (A,g2) is dropped; if (A,g1) is then queued for the agent, only (B,g3) is returned.
        CollectionUtils.filter(testMessageGroupDataList, notSendTestMessageGroupDataList::contains);
        filterTestMessageGroupDataList(testMessageGroupDataList, agentId);

        return testMessageGroupDataList;
    }

    /**
     * Called from a Camel route with both values taken from headers; the same error message is
     * saved through the message run DAO once for each test run id, and an empty list does nothing.
     */
    public void handleErrorDuringTestRunning(
        @Header("testRunIds") List<String> testRunIds,
        @Header("errorMessage") String errorMessage
    ) {
        testRunIds.forEach(
            testRunId -> messageRunDao.saveErrorMessageByTestRunId(testRunId, errorMessage, false)
        );
    }

    /**
     * If only-finishing-run-steps is off and the strategy is already EXCLUDE_RUN_STEPS, the steps
     * are appended to the existing filter; otherwise the settings switch to exclusion with only
     * the given steps. For example, an exclude filter {s1} plus [s2] becomes {s1, s2}, but any
     * other strategy with filter {s5} becomes EXCLUDE_RUN_STEPS with {s2}.
     */
    private void addStepsToIgnoreForComparisonSettingsData(List<String> stepsToIgnore, String usedComparisonSettingsId, String organizationId, boolean batchMode) {
        ComparisonSettingsData comparisonSettingsData = getComparisonSettingsData(usedComparisonSettingsId, organizationId, batchMode);

        if (!comparisonSettingsData.getDeserializedAdditionalData().isUseOnlyFinishingRunSteps()
            && RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS.equals(comparisonSettingsData.getDeserializedAdditionalData().getRunStepsSelectionStrategy())) {
            comparisonSettingsData.getDeserializedAdditionalData().getRunStepsFilter().addAll(stepsToIgnore);
        } else {
            comparisonSettingsData.getDeserializedAdditionalData().setUseOnlyFinishingRunSteps(false);
            comparisonSettingsData.getDeserializedAdditionalData().setRunStepsSelectionStrategy(RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS);
            comparisonSettingsData.getDeserializedAdditionalData().setRunStepsFilter(new HashSet<>(stepsToIgnore));
        }
        // The changes were made on the deserialized form, so it is serialized back before the DAO
        // update stores it.
        comparisonSettingsData.serializeAdditionalData();
        comparisonSettingsDao.updateComparisonSettingsData(comparisonSettingsData, batchMode);
    }

    /**
     * Loads the settings scoped to the organization and turns a null lookup into an
     * ApplicationException naming the id, so callers never get null.
     */
    private ComparisonSettingsData getComparisonSettingsData(String usedComparisonSettingsId, String organizationId, boolean batchMode) {
        ComparisonSettingsData comparisonSettingsData = comparisonSettingsDao.selectComparisonSettingsDataById(usedComparisonSettingsId, organizationId, batchMode);
        if (comparisonSettingsData == null) {
            throw new ApplicationException(String.format("Comparison configuration with id %s wasn't found!", usedComparisonSettingsId));
        }
        return comparisonSettingsData;
    }

    // Drops the entries that are already queued or currently being processed for the given agent
    private void filterTestMessageGroupDataList(List<TestMessageGroupData> newTestMessageGroupDataList, String agentId) {
        log.debug(
            "#filterTestMessageGroupDataList(List<TestMessageGroupData> testMessageGroupDataList, String agentId): {}, {}",
            CollectionUtils.size(newTestMessageGroupDataList), agentId
        );
        // The callback below gets the list stored under agentId in this map, and runs under the
        // Hazelcast helper with a 5-minute limit; the two message strings cover a lock timeout and
        // an interruption.
        IMap<String, List<TestMessageGroupData>> testMessageGroupDataQueue = hazelcastInstance.getMap("testMessageGroupDataQueue");
        processSynchronizedCallbackWithHazelcastMap(
            testMessageGroupDataQueue,
            agentId,
            (queuedTestMessageGroupDataListObject, synchronizedMap) -> {
                // A null value means nothing is queued for this agent, so the candidate list is
                // left as it is.
                List<TestMessageGroupData> testMessageGroupDataList = (List<TestMessageGroupData>) queuedTestMessageGroupDataListObject;
                if (testMessageGroupDataList != null) {
                    // Removes from the candidate list, in place, every pair already in the agent's
                    // queued list.
                    CollectionUtils.filter(
                        newTestMessageGroupDataList,
                        testMessageGroupData -> !testMessageGroupDataList.contains(testMessageGroupData)
                    );
                }
            },
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for testMessageGroupDataQueue key %s while doing filterTestMessageGroupDataList. Time elapsed.",
                agentId
            ),
            String.format(
                "Interrupted exception occurred while doing filterTestMessageGroupDataList. agentId: %s.",
                agentId
            )
        );

        // The second map holds SendMessageData being processed for the agent; these entries are
        // turned into (test run id, group id) pairs so they can be compared with the candidates.
        IMap<String, List<SendMessageData>> currentlyProcessedSendMessageDataQueue = hazelcastInstance.getMap("currentlyProcessedSendMessageDataQueue");
        processSynchronizedCallbackWithHazelcastMap(
            currentlyProcessedSendMessageDataQueue,
            agentId,
            (currentlyProcessedSendMessageDataListObject, synchronizedMap) -> {
                List<SendMessageData> currentlyProcessedSendMessageDataList = (List<SendMessageData>) currentlyProcessedSendMessageDataListObject;
                if (currentlyProcessedSendMessageDataList != null) {

                    // The pairs go into a set, so each contains check in the filter below is a
                    // hash lookup and not a list scan.
                    Set<TestMessageGroupData> currentlyProcessedTestMessageGroupDataList = getValuesSet(
                        currentlyProcessedSendMessageDataList,
                        sendMessageData -> new TestMessageGroupData(sendMessageData.getTestRunId(), sendMessageData.getGroupId())
                    );

                    CollectionUtils.filter(
                        newTestMessageGroupDataList,
                        testMessageGroupData -> !currentlyProcessedTestMessageGroupDataList.contains(testMessageGroupData)
                    );
                }
            },
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for currentlyProcessedSendMessageDataQueue key %s while doing filterTestMessageGroupDataList. Time elapsed.",
                agentId
            ),
            String.format(
                "Interrupted exception occurred while doing filterTestMessageGroupDataList. agentId: %s.",
                agentId
            )
        );
    }

    /**
     * Puts the given steps into the exclusion filter of the integration object's test
     * configuration, using the same append-or-replace rule as the comparison settings path. If the
     * object has no configuration entry yet, a new INT_OBJECT_TEST_CONFIG entry is created and
     * linked.
     */
    private void addStepsToIgnoreForTestConfiguration(List<String> stepsToIgnore, String testObjectId, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testObjectId));
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException("Integration object with id " + testObjectId + " wasn't found!");
        }

        IntegrationObject integrationObject = integrationObjects.get(0);
        if (integrationObject.getTestConfigurationId() != null) {
            ExternalConfigurationStoreEntry testConfigurationEntry = externalConfigurationStoreEntryDao.getById(integrationObject.getTestConfigurationId(), batchMode);
            // The configuration object comes from the search, which asked for it to be
            // initialised; the stored entry is fetched only so its payload and size can be
            // overwritten and updated.
            IntegrationObject.TestConfiguration testConfiguration = integrationObject.getTestConfiguration();

            // An exclusion filter that is already active is extended; any other state is reset by
            // updateTestConfigurationWithExcludingRunSteps to exclude only the given steps.
            if (!testConfiguration.isUseOnlyFinishingRunSteps() && RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS.equals(testConfiguration.getRunStepsSelectionStrategy())) {
                testConfiguration.getRunStepsFilter().addAll(stepsToIgnore);
            } else {
                updateTestConfigurationWithExcludingRunSteps(testConfiguration, stepsToIgnore);
            }

            testConfigurationEntry.setPayload(serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);

            externalConfigurationStoreEntryDao.update(testConfigurationEntry, batchMode);
        } else {
            // A new entry for the organization, with a fresh configuration that excludes exactly
            // the given steps.
            ExternalConfigurationStoreEntry testConfigurationEntry = new ExternalConfigurationStoreEntry();
            testConfigurationEntry.setOrganizationId(organizationId);
            testConfigurationEntry.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);

            IntegrationObject.TestConfiguration testConfiguration = new IntegrationObject.TestConfiguration();
            updateTestConfigurationWithExcludingRunSteps(testConfiguration, stepsToIgnore);

            testConfigurationEntry.setPayload(serializeTestConfiguration(testConfiguration).getBytes(StandardCharsets.UTF_8));
            testConfigurationEntry.setPayloadSize(testConfigurationEntry.getPayload().length);

            // The object is pointed at the new entry's id before the entry is inserted and the
            // object updated, as in addToIgnoreList.
            integrationObject.setTestConfigurationId(testConfigurationEntry.getId());

            externalConfigurationStoreEntryDao.insert(testConfigurationEntry, batchMode);
            integrationObjectDao.update(integrationObject, batchMode);
        }
    }

    /**
     * Replaces, not merges: turns off only-finishing-run-steps, selects EXCLUDE_RUN_STEPS and sets
     * the filter to a new HashSet of the steps, so [s1, s1, s2] becomes {s1, s2}.
     */
    private void updateTestConfigurationWithExcludingRunSteps(IntegrationObject.TestConfiguration testConfiguration, List<String> stepsToIgnore) {
        testConfiguration.setUseOnlyFinishingRunSteps(false);
        testConfiguration.setRunStepsSelectionStrategy(RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS);
        testConfiguration.setRunStepsFilter(new HashSet<>(stepsToIgnore));
    }
}
