/*
 * Polls CPI message processing logs for one integration object (a single IFlow or an IFlow chain)
 * and hands each message it finds to a pending regression test run or recording request.
 * checkAndPollMessages reads the current polling request from the polling cache and prepares its
 * recording-request and test-run sub-requests. It then computes a lookup window no older than 55
 * minutes, resolves the runtime location from the first IFlow's tracked object and loads the logs
 * through MessageProcessingLogsRetriever. processMessageProcessingLogs walks the logs in
 * start-time order, skips messages already in the shared Hazelcast map
 * "messageEntryPollingRequestsMap" or unrelated to any sub-request, loads run steps, attaches
 * messages with the same correlation id as dependents, and delegates matching and payload download
 * to the test-run or recording-request polling service. Messages no service takes are counted and
 * listed as skipped root entries on the polling request.
 */
package com.garravan.irt.testing.polling.cpi;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.integrationobject.cpi.CpiRunStepsFilterService;
import com.garravan.irt.testing.polling.IntegrationObjectPollingCache;
import com.garravan.irt.testing.polling.WsPollingCommonService;
import com.garravan.irt.testing.polling.cpi.dto.LoadMessageProcessingLogsRequest;
import com.garravan.irt.testing.polling.cpi.dto.RegressionTestCorrelationId;
import com.garravan.irt.testing.polling.cpi.iflow.CpiIFlowRecordingRequestPollingService;
import com.garravan.irt.testing.polling.cpi.iflow.CpiIFlowTestRunPollingService;
import com.garravan.irt.testing.polling.cpi.iflow.MessageProcessingLogsRetriever;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequestStatus;
import com.garravan.irt.testing.polling.model.RecordingRequestPollingRequest;
import com.garravan.irt.testing.polling.model.TestRunPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

/**
 * Inherits from WsPollingCommonService the polling cache, the Hazelcast instance and the helpers
 * filterRecordingRequestPollingRequests, filterTestRuns and defineLeftBoundDate, which are not
 * defined here.
 */
@Slf4j
@Service
public class CpiIFlowPollingService extends WsPollingCommonService {

    /**
     * Upper limit on how far back the lookup window may reach. With the clock at 12:00 the left
     * bound is never earlier than 11:05.
     */
    private static final int MAX_LOOKUP_PERIOD_IN_MINUTES = 55;

    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiRunStepsFilterService cpiRunStepsFilterService;
    private final CpiRegressionTestCorrelationUtilsService cpiRegressionTestCorrelationUtilsService;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final MessageProcessingLogsRetriever messageProcessingLogsRetriever;
    private final CpiIFlowTestRunPollingService cpiIFlowTestRunPollingService;
    private final CpiIFlowRecordingRequestPollingService cpiIFlowRecordingRequestPollingService;

    /**
     * The first five dependencies go to the superclass and the rest are kept for the CPI-specific
     * steps below.
     */
    public CpiIFlowPollingService(
        RecordingRequestDao recordingRequestDao,
        MessageDao messageDao,
        TestRunResultDao testRunResultDao,
        IntegrationObjectPollingCache integrationObjectPollingCache,
        HazelcastInstance hazelcastInstance,
        TrackedObjectsUtilsService trackedObjectsUtilsService,
        RequestContextCreationService requestContextCreationService,
        CpiRunStepsFilterService cpiRunStepsFilterService,
        CpiRegressionTestCorrelationUtilsService cpiRegressionTestCorrelationUtilsService,
        MessageProcessingLogsRetriever messageProcessingLogsRetriever,
        IntegrationObjectSearchService integrationObjectSearchService,
        CpiIFlowTestRunPollingService cpiIFlowTestRunPollingService,
        CpiIFlowRecordingRequestPollingService cpiIFlowRecordingRequestPollingService
    ) {
        super(recordingRequestDao, messageDao, testRunResultDao, integrationObjectPollingCache, hazelcastInstance);
        this.trackedObjectsUtilsService = trackedObjectsUtilsService;
        this.requestContextCreationService = requestContextCreationService;
        this.cpiRunStepsFilterService = cpiRunStepsFilterService;
        this.cpiRegressionTestCorrelationUtilsService = cpiRegressionTestCorrelationUtilsService;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.messageProcessingLogsRetriever = messageProcessingLogsRetriever;
        this.cpiIFlowTestRunPollingService = cpiIFlowTestRunPollingService;
        this.cpiIFlowRecordingRequestPollingService = cpiIFlowRecordingRequestPollingService;
    }

    /**
     * Entry point for one polling pass. The argument is used only for its id: the working request
     * is the instance currently held in the polling cache. The method returns without loading
     * anything when filtering leaves no active sub-requests. It throws ApplicationException when
     * the integration object has no tracked IFlow objects. It also returns when no logs are found,
     * and otherwise passes the logs to processMessageProcessingLogs.
     */
    public void checkAndPollMessages(
        Agent agent,
        IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest
    ) {

        log.debug("#checkAndPollMessages: agent={}, initialIntegrationObjectPollingRequest={}",
            agent.getSystemId(), initialIntegrationObjectPollingRequest);

        boolean batchMode = false;
        String integrationObjectPollingRequestId = initialIntegrationObjectPollingRequest.getIntegrationObjectPollingRequestId();
        // Fetched from the cache rather than taken from the argument, so status, sub-requests and
        // counters reflect the shared state that other steps also update.
        IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);

        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
        integrationObjectPollingRequest.logProgress("Started polling for integration object %s of type %s from agent %s. Debug mode enabled: %s".formatted(
            cpiIntegrationObjectData.getTechnicalName(),
            integrationObject.getObjectType(),
            agent.getSystemId(),
            integrationObjectPollingRequest.isDebugMode()
        ));

        integrationObjectPollingRequest.logProgress("Count of recording request polling requests: " + integrationObjectPollingRequest.getRecordingRequestPollingRequests().size());

        integrationObjectPollingRequest.logProgress("Count of test run polling requests: " + integrationObjectPollingRequest.getTestRunPollingRequests().size());

        // For a chain this is the sender IFlow loaded by id. For any other object type it is the
        // integration object itself. Its technical name selects the tracked object and the
        // runtime.
        IntegrationObject firstIFlowIntegrationObject = resolveFirstIFlowIntegrationObject(integrationObject, cpiIntegrationObjectData, integrationObjectPollingRequest);

        // Both preparations run before the early return below, so every sub-request gets its
        // filter result, its required message count and any run-step warning even if the pass
        // stops afterwards.
        RecordingRequestPollingRequestsPreparationResult recordingRequestPollingRequestsPreparationResult =
            prepareRecordingRequestPollingRequests(integrationObjectPollingRequest);

        TestRunPollingRequestsPreparationResult testRunPollingRequestsPreparationResult = prepareTestRunPollingRequests(integrationObjectPollingRequest);

        // Stops only when both filters report that all recording requests and all test runs are
        // skipped. One active sub-request of either kind is enough to continue.
        if (!recordingRequestPollingRequestsPreparationResult.hasNotSkippedRecordingRequests() && !testRunPollingRequestsPreparationResult.hasNotSkippedTestRuns()) {
            return;
        }

        Date messagesLookupLeftBoundDate = calculateMessagesLookupLeftBoundDate(integrationObjectPollingRequest);

        // Keyed by IFlow technical name, as the lookup by the first IFlow's technical name below
        // relies on.
        Map<String, TrackedObject> iflowTrackedObjectMap = trackedObjectsUtilsService.getIflowTrackedObjectsMap(integrationObject, false);

        if (iflowTrackedObjectMap.isEmpty()) {
            throw new ApplicationException(String.format(
                "Can't find tracked objects for %s (%s)",
                cpiIntegrationObjectData.getTechnicalName(),
                integrationObject.getObjectType()
            ));
        }

        // For a chain the tracked object of the sender IFlow is used, because the runtime location
        // and the message lookup start from that IFlow.
        TrackedObject firstIFlowTrackedObject = iflowTrackedObjectMap.get(firstIFlowIntegrationObject.getCpiIntegrationObjectData().getTechnicalName());

        // A blank value means the default runtime. Any other value names an edge runtime, as the
        // progress line below reports.
        String runtimeLocationId = firstIFlowTrackedObject.getDeserializedAdditionalData().getRuntimeLocationId();

        integrationObjectPollingRequest.logProgress("Target runtime: " + (StringUtils.isBlank(runtimeLocationId) ? "default" : "edge " + runtimeLocationId));

        // Built once and reused for every later retrieval call in this pass, so all log, run and
        // step requests target the same runtime.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);

        // The retriever gets the time window, the test IFlow name and the log ids collected from
        // recording requests together with the "lookup by ids only" flag. Which logs it returns is
        // decided there.
        List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogsRetriever.loadMessageProcessingLogsForPolling(
            new LoadMessageProcessingLogsRequest(
                integrationObjectPollingRequest,
                agent,
                firstIFlowIntegrationObject,
                iflowTrackedObjectMap,
                firstIFlowTrackedObject,
                testRunPollingRequestsPreparationResult.testIFlowTechnicalName(),
                messagesLookupLeftBoundDate,
                recordingRequestPollingRequestsPreparationResult.messageGuidsFromRecordingRequests(),
                recordingRequestPollingRequestsPreparationResult.allRecordingsHaveOnlyLookupByIdsPolicy(),
                requestContext
            )
        );

        // Nothing was found in the window, so there is nothing to distribute and no counters
        // change.
        if (messageProcessingLogs.isEmpty()) {
            return;
        }

        processMessageProcessingLogs(
            agent,
            integrationObjectPollingRequest,
            firstIFlowIntegrationObject,
            iflowTrackedObjectMap,
            testRunPollingRequestsPreparationResult.testIFlowTechnicalName(),
            messageProcessingLogs,
            requestContext
        );
    }

    /**
     * Picks the IFlow whose messages start the flow. For a chain this is the sender IFlow stored
     * in the chain's additional data, loaded within the object's organization. For any other type
     * the object itself is returned unchanged.
     */
    private IntegrationObject resolveFirstIFlowIntegrationObject(
        IntegrationObject integrationObject,
        CpiIntegrationObjectData cpiIntegrationObjectData,
        IntegrationObjectPollingRequest integrationObjectPollingRequest
    ) {
        IntegrationObject firstIFlowIntegrationObject;
        if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
            // Runs before the sender IFlow id is read from the chain's additional data on the next
            // step.
            integrationObject.throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain();

            firstIFlowIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(
                cpiIntegrationObjectData.getDeserializedAdditionalData().getSenderIFlow().getId(),
                integrationObject.getOrganizationId()
            );
            integrationObjectPollingRequest.logProgress("Sender IFlow of the chain: " + firstIFlowIntegrationObject.getCpiIntegrationObjectData().getTechnicalName());
        } else {
            firstIFlowIntegrationObject = integrationObject;
        }
        return firstIFlowIntegrationObject;
    }

    /**
     * Runs the inherited filter, then, for each sub-request, sets how many messages are still
     * needed. Example: 10 expected and 4 received inbound leaves 6. The method also collects the
     * log ids stored on the recordings and checks whether every active recording avoids the future
     * and historic fetch policies. With no active recordings the flag stays true and the id set
     * stays empty.
     */
    private RecordingRequestPollingRequestsPreparationResult prepareRecordingRequestPollingRequests(
        IntegrationObjectPollingRequest integrationObjectPollingRequest
    ) {
        // The filter may change sub-request statuses, and the loop below reads those updated
        // statuses. So this call must come first.
        boolean hasNotSkippedRecordingRequests = filterRecordingRequestPollingRequests(integrationObjectPollingRequest.getRecordingRequestPollingRequests());
        integrationObjectPollingRequest.logProgress("Has recording requests to process after filtering: " + hasNotSkippedRecordingRequests);

        Set<String> messageGuidsFromRecordingRequests = new HashSet<>();

        boolean allRecordingsHaveOnlyLookupByIdsPolicy = true;

        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {

            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();

            IntegrationObject.RecordingConfiguration usedRecordingConfiguration = recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration();

            // Skipped and duplicate-skipped sub-requests contribute no count, no log ids and no
            // fetch policy.
            if (!WsPollingStatus.isSkippedOrSkippedAsDuplicate(recordingRequestPollingRequest.getStatus())) {
                recordingRequestPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(
                    recordingRequest.getMessageCount() - recordingRequest.getReceivedInboundCount()
                );

                messageGuidsFromRecordingRequests.addAll(recordingRequest.getDeserializedAdditionalData().getMessageProcessingLogIds());

                // One active recording with a future or historic fetch policy is enough to make
                // the combined flag false. Only recordings that rely purely on known log ids keep
                // it true.
                if (FetchPolicyType.futureOrHistoricFetchPolicyTypes().contains(recordingRequest.getDeserializedAdditionalData().getFetchPolicy())) {
                    allRecordingsHaveOnlyLookupByIdsPolicy = false;
                }
            }

            // The run-step warning is checked for plain skipped sub-requests too. Only duplicates
            // are excluded.
            if (!WsPollingStatus.SKIPPED_AS_DUPLICATE.equals(recordingRequestPollingRequest.getStatus())) {
                String warningMessage = cpiRunStepsFilterService.getWarningAboutNotFoundRunStepIdsForRecordingConfig(
                    integrationObjectPollingRequest.getIntegrationObject(),
                    usedRecordingConfiguration
                );

                if (StringUtils.isNotBlank(warningMessage)) {
                    integrationObjectPollingRequest.logProgress(
                        Level.WARN,
                        "Recording request %s: %s".formatted(recordingRequest.getId(), warningMessage)
                    );

                    // The warning is stored as the sub-request's error message, but polling of
                    // that sub-request continues.
                    recordingRequestPollingRequest.setErrorMessage(warningMessage);
                }
            }

            // Debug-only trace of the run-step filter: either "only finishing run steps" or the
            // selection strategy followed by the filter.
            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                "Recording request %s run steps filter: %s".formatted(
                    recordingRequest.getId(),
                    usedRecordingConfiguration.isUseOnlyFinishingRunSteps()
                        ? "only finishing run steps"
                        : "%s %s".formatted(
                            usedRecordingConfiguration.getRunStepsSelectionStrategy(),
                            usedRecordingConfiguration.getRunStepsFilter()
                        )
                )
            );
        }

        return new RecordingRequestPollingRequestsPreparationResult(
            messageGuidsFromRecordingRequests,
            hasNotSkippedRecordingRequests,
            allRecordingsHaveOnlyLookupByIdsPolicy
        );
    }

    /**
     * Mirrors the recording preparation for test runs. It sets each active test run's required
     * count to its number of results not yet received, attaches run-step warnings, and reports the
     * target IFlow name used for the log lookup and for sender metadata.
     */
    private TestRunPollingRequestsPreparationResult prepareTestRunPollingRequests(
        IntegrationObjectPollingRequest integrationObjectPollingRequest
    ) {

        // Stays null when every test run is skipped. The sender-metadata map then holds only the
        // first IFlow.
        String testIFlowTechnicalName = null;

        boolean hasNotSkippedTestRuns = filterTestRuns(
            integrationObjectPollingRequest.getTestRunPollingRequests(),
            integrationObjectPollingRequest.getIntegrationObject().getOrganizationId()
        );
        integrationObjectPollingRequest.logProgress("Has test runs to process after filtering: " + hasNotSkippedTestRuns);

        for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {

            TestRun testRun = testRunPollingRequest.getTestRun();

            IntegrationObject.TestConfiguration usedTestConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();

            if (!WsPollingStatus.isSkippedOrSkippedAsDuplicate(testRunPollingRequest.getStatus())) {

                // Overwritten on every active test run, so the last one wins. Example: active runs
                // targeting flow X and then flow Y yield Y.
                testIFlowTechnicalName = testRun.getDeserializedAdditionalData().getTargetIFlowName();

                testRunPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(
                    testRun.getNotReceivedTestRunResultCount()
                );
            }

            // As with recordings, only duplicate-skipped test runs are excluded from the run-step
            // warning check.
            if (!WsPollingStatus.SKIPPED_AS_DUPLICATE.equals(testRunPollingRequest.getStatus())) {
                String warningMessage = cpiRunStepsFilterService.getWarningAboutNotFoundRunStepIdsForTestConfig(
                    integrationObjectPollingRequest.getIntegrationObject(),
                    testRun.getDeserializedAdditionalData().getUsedTestConfiguration()
                );

                if (StringUtils.isNotBlank(warningMessage)) {
                    integrationObjectPollingRequest.logProgress(
                        Level.WARN,
                        "Test run %s: %s".formatted(testRun.getId(), warningMessage)
                    );

                    testRunPollingRequest.setErrorMessage(warningMessage);
                }
            }

            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                "Test run %s run steps filter: %s".formatted(
                    testRun.getId(),
                    usedTestConfiguration.isUseOnlyFinishingRunSteps()
                        ? "only finishing run steps"
                        : "%s %s".formatted(
                            usedTestConfiguration.getRunStepsSelectionStrategy(),
                            usedTestConfiguration.getRunStepsFilter()
                        )
                )
            );
        }

        return new TestRunPollingRequestsPreparationResult(testIFlowTechnicalName, hasNotSkippedTestRuns);
    }

    /**
     * Computes the start of the lookup window from all sub-requests through the inherited
     * defineLeftBoundDate. It moves that start one minute earlier and then clamps it to the last
     * 55 minutes. Example: a bound of 10:00 becomes 09:59, and with the clock at 11:30 the minimum
     * is 10:35, so 10:35 is used. A bound of 11:10 becomes 11:09 and is kept.
     */
    private Date calculateMessagesLookupLeftBoundDate(
        IntegrationObjectPollingRequest integrationObjectPollingRequest
    ) {
        Date messagesLookupLeftBoundDate = defineLeftBoundDate(
            integrationObjectPollingRequest.getRecordingRequestPollingRequests(),
            integrationObjectPollingRequest.getTestRunPollingRequests()
        );

        // Widens the window by one minute; for example 10:00 becomes 09:59.
        messagesLookupLeftBoundDate = DateUtils.addMinutes(messagesLookupLeftBoundDate, -1);

        integrationObjectPollingRequest.logProgress(
            "Calculated left bound date from all recordings and test runs from integration object polling request: "
                + ProgressLogger.DATE_FORMAT_FOR_TRACES.format(messagesLookupLeftBoundDate)
        );

        // Computed from the current time on each call, so the clamp moves forward as polling
        // continues.
        Date minEffectiveLookupDate = DateUtils.addMinutes(new Date(), -MAX_LOOKUP_PERIOD_IN_MINUTES);
        if (minEffectiveLookupDate.after(messagesLookupLeftBoundDate)) {
            // Traces are available for the last hour only, so the left bound date is limited to the last 55 minutes
            messagesLookupLeftBoundDate = minEffectiveLookupDate;

            integrationObjectPollingRequest.logProgress(
                "Determined left bound date is too old to be used for fetching traces (that are available for last 1h only). Left bound date to be used: "
                    + ProgressLogger.DATE_FORMAT_FOR_TRACES.format(messagesLookupLeftBoundDate)
            );
        }

        return messagesLookupLeftBoundDate;
    }

    /**
     * Distributes the loaded logs one root message at a time. The steps are: skip dependents
     * already handled, skip cached messages, classify by the regression-test correlation id, load
     * the first run and its steps, apply the sender-adapter rules, collect dependents with the
     * same correlation id, and hand the result to the test-run or recording-request service. Each
     * message that is not handed off is recorded as a skipped root entry.
     */
    private void processMessageProcessingLogs(
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        IntegrationObject firstIFlowIntegrationObject,
        Map<String, TrackedObject> iflowTrackedObjectMap,
        String testIFlowTechnicalName,
        List<MessageProcessingLog> messageProcessingLogs,
        RequestContext requestContext
    ) {

        boolean batchMode = false;
        // Distributed map shared across polls, keyed by message GUID. Entries written here make
        // later passes treat the message as already handled, unless the request ignores the cache
        // or runs in debug mode.
        IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap =
            hazelcastInstance.getMap("messageEntryPollingRequestsMap");

        // Per-call cache passed to the retriever on every run lookup, for both root and dependent
        // messages.
        Map<String, MessageProcessingLog> messageProcessingLogCache = new HashMap<>();

        // For a chain, dependents are searched even when the sender step has no link to another
        // process in the IFlow.
        boolean integrationObjectIsChain = integrationObjectPollingRequest.getIntegrationObject().getObjectType() == IntegrationObjectType.CHAIN;

        Map<String, Map<String, SenderMetadata>> technicalNameToSenderMetadataMap = getTechnicalNameToSenderMetadataMap(
            firstIFlowIntegrationObject,
            testIFlowTechnicalName
        );

        // Sorts the caller's list in place by log start, so earlier messages become roots first.
        // Later messages with the same correlation id are then claimed as dependents before their
        // own turn comes.
        messageProcessingLogs.sort(Comparator.comparing(MessageProcessingLog::getLogStart));

        Map<String, List<MessageProcessingLog>> correlationIdToMessageProcessingLogs =
            Utils.buildIdToObjectsMapFromList(messageProcessingLogs, MessageProcessingLog::getCorrelationId);

        // Starts with every loaded log and also receives each dependent added below, so the
        // delegated services can resolve any involved GUID.
        Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap =
            Utils.buildIdToObjectMap(messageProcessingLogs, MessageProcessingLog::getMessageGuid);

        // The status is checked once, before the loop. NEED_TO_CANCEL is turned into CANCELED with
        // a progress line. Any other status that is not IN_PROGRESS ends the call without a
        // change.
        if (!WsPollingStatus.IN_PROGRESS.equals(integrationObjectPollingRequest.getStatus())) {
            if (WsPollingStatus.NEED_TO_CANCEL.equals(integrationObjectPollingRequest.getStatus())) {
                integrationObjectPollingRequest.setStatus(WsPollingStatus.CANCELED);

                integrationObjectPollingRequest.logProgress("Polling canceled by request");
            }
            return;
        }

        // GUIDs already attached to an earlier root. When such a message comes up as a root it is
        // skipped, so its steps are not distributed twice.
        List<String> allDependedMessageProcessingLogIds = new ArrayList<>();
        // GUIDs dropped by the non-standard sender adapter rule. The dependent search consults
        // this set so such messages are not attached to other roots.
        Set<String> ignoredMessageProcessingLogIds = new HashSet<>();

        integrationObjectPollingRequest.logProgress(
            "Checking %d found messages if they match recording requests or test runs in the Integration Object polling request".formatted(messageProcessingLogs.size())
        );

        for (MessageProcessingLog messageProcessingLog : messageProcessingLogs) {

            // Re-read from the polling cache for every message, so each message is handled against
            // the latest stored state of the request.
            integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequest.getIntegrationObjectPollingRequestId());

            String messageGuid = messageProcessingLog.getMessageGuid();

            if (allDependedMessageProcessingLogIds.contains(messageGuid)) {
                log.trace("Message {} is skipped because it was processed earlier as dependent message", messageGuid);
                continue;
            }

            // On a cache hit the helper has already counted and listed the message as skipped, so
            // the loop only moves on.
            MessageEntryPollingRequest messageEntryPollingRequestInCache =
                tryToFindMessageEntryPollingRequestInCache(integrationObjectPollingRequest, messageProcessingLog, messageEntryPollingRequestsMap, requestContext.getRuntimeLocationId());

            if (messageEntryPollingRequestInCache != null) {
                continue;
            }

            // A message counts as test-related when its correlation id parses to an inbound
            // message id and a test run id. The second check also requires the regression test to
            // exist in the agent's organization.
            RegressionTestCorrelationId regressionTestCorrelationId = cpiRegressionTestCorrelationUtilsService.tryParseRegressionTestCorrelationId(messageProcessingLog);
            boolean messageIsRelatedToTestRuns = cpiRegressionTestCorrelationUtilsService.checkIfInboundMessageIdAndTestRunIdAreNotNull(regressionTestCorrelationId);
            boolean messageIsRelatedToTestRunsWithNotReceivedResults =
                messageIsRelatedToTestRuns
                    && cpiRegressionTestCorrelationUtilsService.checkIfInboundMessageIdAndTestRunIdAreNotNullAndRegressionTestExists(
                    regressionTestCorrelationId,
                    agent.getOrganizationId()
                );

            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: is%s related to regression test".formatted(messageGuid, (!messageIsRelatedToTestRuns ? " not" : "")));

            // Three early skips: a test-related message but no test-run sub-requests; a
            // test-related message whose regression test check fails; a non-test message but no
            // recording sub-requests. Example: a message with an ordinary correlation id and only
            // test runs in the request takes the third branch.
            if (messageIsRelatedToTestRuns && integrationObjectPollingRequest.getTestRunPollingRequests().isEmpty()) {
                skipNotDistributedMessage(
                    "Message %s: skipped because it's related to regression test runs but there are no test runs in polling request. Correlation id: %s".formatted(messageGuid, messageProcessingLog.getCorrelationId()),
                    integrationObjectPollingRequest,
                    messageProcessingLog,
                    null,
                    requestContext.getRuntimeLocationId()
                );
                continue;

            } else if (messageIsRelatedToTestRuns && !messageIsRelatedToTestRunsWithNotReceivedResults) {
                skipNotDistributedMessage(
                    "Message %s: skipped because it's related to regression test runs that don't have not received results. Correlation id: %s".formatted(
                        messageGuid,
                        messageProcessingLog.getCorrelationId()
                    ),
                    integrationObjectPollingRequest,
                    messageProcessingLog,
                    null,
                    requestContext.getRuntimeLocationId()
                );
                continue;

            } else if (!messageIsRelatedToTestRuns && integrationObjectPollingRequest.getRecordingRequestPollingRequests().isEmpty()) {
                skipNotDistributedMessage(
                    "Message %s: skipped because it's related to recordings but there are no recording requests in polling request. Correlation id: %s".formatted(
                        messageGuid,
                        messageProcessingLog.getCorrelationId()
                    ),
                    integrationObjectPollingRequest,
                    messageProcessingLog,
                    null,
                    requestContext.getRuntimeLocationId()
                );
                continue;
            }

            // Captured from the root log and passed to the recording-request matcher.
            Date logStartDate = messageProcessingLog.getLogStart();

            List<MessageProcessingLogRun> runsMetadata = messageProcessingLogsRetriever.getMessageProcessingLogRuns(requestContext, messageProcessingLogCache, messageProcessingLog);

            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: found %d runs".formatted(messageGuid, runsMetadata.size()));

            // When no runs come back, the helper stores a FAILED entry in the shared map and
            // counts the message as skipped, so later passes find it in the cache.
            boolean runsMetadataIsEmpty = checkIfRunsMetadataIsEmpty(
                integrationObjectPollingRequest,
                messageEntryPollingRequestsMap,
                messageProcessingLog,
                runsMetadata
            );

            if (runsMetadataIsEmpty) {
                continue;
            }

            // Only the first run is distributed. initRunSteps must load its steps before they are
            // read for sender metadata or marked below.
            MessageProcessingLogRun messageProcessingLogRun = runsMetadata.get(0);

            messageProcessingLogsRetriever.initRunSteps(requestContext, messageProcessingLogRun);

            SenderMetadata senderMetadataOfTheFirstStep = determineSenderMetadataOfTheFirstStep(
                messageProcessingLogRun,
                messageProcessingLog,
                integrationObjectPollingRequest,
                technicalNameToSenderMetadataMap
            );

            if (senderMetadataOfTheFirstStep != null) {
                // Applies only when sender metadata was found. A non-simple component type
                // combined with the object's ignore option drops the message. Unlike the other
                // skips, it is not counted or stored in the shared map; it is only added to the
                // ignored set.
                boolean isComponentTypeSimple = IFlowModelParser.isComponentTypeSimple(senderMetadataOfTheFirstStep.getComponentType());

                boolean ignoreMplsFromNotStandardSenderAdapters = integrationObjectPollingRequest.getIntegrationObject().getCpiIntegrationObjectData()
                    .getDeserializedAdditionalData().isIgnoreMplsFromNotStandardSenderAdapters();

                if (!isComponentTypeSimple && ignoreMplsFromNotStandardSenderAdapters) {
                    ignoredMessageProcessingLogIds.add(messageProcessingLog.getMessageGuid());

                    integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: skipping message because it's related to not standard sender adapter and 'Ignore messages from not standard sender adapters' is enabled on integration object".formatted(messageProcessingLog.getMessageGuid())
                    );
                    continue;
                }
            }

            // Must run before the marking loop below, so steps prepended from an XI run are
            // flagged as belonging to the first log too.
            loadAndPrependAdditionalRunStepsForXiAdapterIfNeeds(
                messageProcessingLogRun,
                messageProcessingLog,
                runsMetadata,
                integrationObjectPollingRequest,
                requestContext,
                senderMetadataOfTheFirstStep
            );

            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: found %d run steps for the first run %s".formatted(
                messageGuid,
                messageProcessingLogRun.getRunSteps().size(),
                messageProcessingLogRun.getId()
            ));

            // Flags every step currently in the first run. Steps of dependents are appended after
            // this loop, so it does not touch them.
            for (MessageProcessingLogRunStep messageProcessingLogRunStep : messageProcessingLogRun.getRunSteps()) {
                messageProcessingLogRunStep.setRelatesToFirstMpl(true);
            }

            // Returns an empty list in every case where no dependent search applies. The loop
            // below then adds nothing.
            List<MessageProcessingLog> dependentMessageProcessingLogs = determineDependentMessageProcessingLogs(
                requestContext,
                integrationObjectPollingRequest,
                messageEntryPollingRequestsMap,
                messageProcessingLogCache,
                technicalNameToSenderMetadataMap,
                correlationIdToMessageProcessingLogs,
                messageProcessingLog,
                ignoredMessageProcessingLogIds,
                integrationObjectIsChain
            );

            // GUIDs of this root's dependents only. They are passed to the recording-request
            // matcher, while the list above spans all roots.
            List<String> dependentMessageProcessingLogIds = new ArrayList<>();
            for (MessageProcessingLog dependentMessageProcessingLog : dependentMessageProcessingLogs) {

                allDependedMessageProcessingLogIds.add(dependentMessageProcessingLog.getMessageGuid());
                dependentMessageProcessingLogIds.add(dependentMessageProcessingLog.getMessageGuid());
                messageIdToMessageProcessingLogMap.put(dependentMessageProcessingLog.getMessageGuid(), dependentMessageProcessingLog);
                // Appends the dependent's first-run steps, which were loaded in
                // determineDependentMessageProcessingLogs, after the root's own steps. The
                // combined run therefore lists root steps first and then dependents in their
                // sorted order.
                messageProcessingLogRun.getRunSteps().addAll(dependentMessageProcessingLog.getRuns().get(0).getRunSteps());
            }

            // Test-related messages go only to the test-run service and all others only to the
            // recording-request service. There is no fallback from one to the other.
            boolean handledByTestRun;
            if (messageIsRelatedToTestRuns) {
                handledByTestRun = cpiIFlowTestRunPollingService.findMatchingTestRunAndDownloadPayloads(
                    agent,
                    integrationObjectPollingRequest,
                    firstIFlowIntegrationObject,
                    iflowTrackedObjectMap,
                    messageEntryPollingRequestsMap,
                    requestContext,
                    messageProcessingLog,
                    messageProcessingLogRun,
                    messageIdToMessageProcessingLogMap,
                    regressionTestCorrelationId,
                    dependentMessageProcessingLogs
                );
                if (handledByTestRun) {
                    continue;
                }

            } else {
                boolean handledByRecordingRequest = cpiIFlowRecordingRequestPollingService.findMatchingRecordingRequestAndDownloadPayloads(
                    agent,
                    integrationObjectPollingRequest,
                    firstIFlowIntegrationObject,
                    iflowTrackedObjectMap,
                    messageEntryPollingRequestsMap,
                    requestContext,
                    messageProcessingLog,
                    logStartDate,
                    dependentMessageProcessingLogIds,
                    messageProcessingLogRun,
                    messageIdToMessageProcessingLogMap,
                    dependentMessageProcessingLogs,
                    false
                );

                if (handledByRecordingRequest) {
                    continue;
                }
            }

            // Reached when the chosen service did not take the message. Unlike the earlier skips,
            // the entry carries the first run id.
            skipNotDistributedMessage(
                String.format("Message %s: wasn't distributed neither to test run nor to recording request", messageGuid),
                integrationObjectPollingRequest,
                messageProcessingLog,
                messageProcessingLogRun.getId(),
                requestContext.getRuntimeLocationId()
            );
        }
    }

    /**
     * Records a root message that was not distributed. The trace text appears in progress only in
     * debug mode, but it is always stored on the skipped entry. The request's skipped counter is
     * incremented. Nothing is written to the shared message map, so a later cache lookup will not
     * find this message.
     */
    private void skipNotDistributedMessage(String traceMessage, IntegrationObjectPollingRequest integrationObjectPollingRequest, MessageProcessingLog rootMessage, String messageProcessingLogRunId, String runtimeLocationId) {
        integrationObjectPollingRequest.logProgressIfDebugEnabled(traceMessage);
        integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
        integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(
            MessageEntryPollingRequest.createForSkippedRootEntryForCpi(
                rootMessage.getMessageGuid(),
                integrationObjectPollingRequest.getIntegrationObject().getId(),
                messageProcessingLogRunId,
                traceMessage,
                rootMessage.getLogStart(),
                runtimeLocationId
            )
        );
    }

    /**
     * Builds IFlow technical name → (model step id → sender metadata), using only the given
     * object's additional data. The first IFlow always gets an entry, empty if no metadata is
     * listed. The test IFlow is added only when it is non-null and differs. Example: first IFlow
     * "A" and test IFlow "B" give keys A and B, while a null test name gives only A. Messages from
     * any other IFlow find no entry.
     */
    private Map<String, Map<String, SenderMetadata>> getTechnicalNameToSenderMetadataMap(
        IntegrationObject integrationObject,
        String testIflowTechnicalName
    ) {
        Map<String, Map<String, SenderMetadata>> technicalNameToSenderMetadataMap = new HashMap<>();
        CpiIntegrationObjectData cpiIntegrationObjectData = (CpiIntegrationObjectData)integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);

        technicalNameToSenderMetadataMap.put(
            cpiIntegrationObjectData.getTechnicalName(),
            getModelStepIdToSenderMetadataMap(
                cpiIntegrationObjectData.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().getOrDefault(
                    cpiIntegrationObjectData.getTechnicalName(),
                    new ArrayList<>()
                )
            )
        );

        // An IFlow missing from the metadata list gets an empty inner map rather than no entry, so
        // later lookups warn about the model step id instead of the IFlow.
        if (testIflowTechnicalName != null && !testIflowTechnicalName.equals(cpiIntegrationObjectData.getTechnicalName())) {
            technicalNameToSenderMetadataMap.put(
                testIflowTechnicalName,
                getModelStepIdToSenderMetadataMap(
                    cpiIntegrationObjectData.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().getOrDefault(
                        testIflowTechnicalName,
                        new ArrayList<>()
                    )
                )
            );
        }

        return technicalNameToSenderMetadataMap;
    }

    /**
     * Flattens the sender list so that each model step id belonging to a sender's process points
     * at that sender. When two senders list the same id, the later one in the list wins because
     * HashMap.put overwrites.
     */
    private Map<String, SenderMetadata> getModelStepIdToSenderMetadataMap(List<SenderMetadata> senderMetadataList) {
        Map<String, SenderMetadata> modelStepIdToSenderMetadataMap = new HashMap<>();
        for (SenderMetadata senderMetadata : senderMetadataList) {
            for (String modelStepId: senderMetadata.getIdsRelatedToThisProcess()) {
                modelStepIdToSenderMetadataMap.put(modelStepId, senderMetadata);
            }
        }
        return modelStepIdToSenderMetadataMap;
    }

    /**
     * Returns false for a non-empty run list. For an empty one it logs a warning and stores a
     * FAILED entry under the message GUID in the shared map. It also increments the skipped
     * counter and lists a skipped root entry, then returns true so the caller moves on. It is used
     * for roots and dependents alike.
     */
    private boolean checkIfRunsMetadataIsEmpty(
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
        MessageProcessingLog messageProcessingLog,
        List<MessageProcessingLogRun> runsMetadata
    ) {
        if (CollectionUtils.isNotEmpty(runsMetadata)) {
            return false;
        }

        String errorMessage =
            "Unexpected state detected during polling of message %s: runs metadata is empty".formatted(messageProcessingLog.getMessageGuid());

        integrationObjectPollingRequest.logProgress(Level.WARN, errorMessage);

        String runtimeLocationId = null;
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        // The runtime location is taken from the integration object's own data, and only for CPI
        // platform objects. Otherwise it stays null.
        if (integrationObject.getPlatform().isCpi()) {
            runtimeLocationId = integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getRuntimeLocationId();
        }

        MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
            messageProcessingLog.getMessageGuid(),
            integrationObject.getId(),
            true,
            null,
            MessageEntryPollingRequestStatus.FAILED,
            CollectionUtils.isNotEmpty(runsMetadata) ? runsMetadata.get(0).getId() : null,
            messageProcessingLog.getLogStart(),
            runtimeLocationId
        );

        messageEntryPollingRequest.setAdditionalMessage(errorMessage);
        // Putting the FAILED entry into the shared map makes later passes skip this GUID through
        // tryToFindMessageEntryPollingRequestInCache.
        messageEntryPollingRequestsMap.put(messageProcessingLog.getMessageGuid(), messageEntryPollingRequest);

        integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
        integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(
            MessageEntryPollingRequest.createForSkippedRootEntryForCpi(
                messageProcessingLog.getMessageGuid(),
                integrationObject.getId(),
                CollectionUtils.isNotEmpty(runsMetadata) ? runsMetadata.get(0).getId() : null,
                errorMessage,
                messageProcessingLog.getLogStart(),
                runtimeLocationId
            )
        );

        return true;
    }

    /**
     * Looks up a message GUID in the shared map. It returns null when there is no entry. When the
     * request ignores the cache or runs in debug mode, it deletes the entry and returns null, so
     * the message is processed again. Otherwise it counts and lists the message as a skipped root
     * entry, reusing the cached run id, and returns the entry; callers must then skip the message.
     */
    private MessageEntryPollingRequest tryToFindMessageEntryPollingRequestInCache(
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        MessageProcessingLog messageProcessingLog,
        IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
        String runtimeLocationId
    ) {
        MessageEntryPollingRequest messageEntryPollingRequestInCache = messageEntryPollingRequestsMap.get(messageProcessingLog.getMessageGuid());

        if (messageEntryPollingRequestInCache == null) {
            return null;
        }

        if (integrationObjectPollingRequest.isIgnoreMessagesCache() || integrationObjectPollingRequest.isDebugMode()) {
            messageEntryPollingRequestsMap.remove(messageProcessingLog.getMessageGuid());
            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                "Message %s: was already in cache but now removed from it for reprocessing".formatted(messageProcessingLog.getMessageGuid())
            );
            return null;
        }

        String errorMessage = "Message %s is already in cache. It could be handled for test run or recording request before".formatted(messageProcessingLog.getMessageGuid());

        log.debug(errorMessage);

        integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
        integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(
            MessageEntryPollingRequest.createForSkippedRootEntryForCpi(
                messageProcessingLog.getMessageGuid(),
                integrationObjectPollingRequest.getIntegrationObject().getId(),
                messageEntryPollingRequestInCache.getRunId(),
                errorMessage,
                messageProcessingLog.getLogStart(),
                runtimeLocationId
            )
        );

        return messageEntryPollingRequestInCache;
    }

    /**
     * Merges steps from the second run in front of the first run's steps when the sender adapter
     * is XI. Example: first run [CallActivity_1, …] and second run [MessageFlow_3, …] become
     * [MessageFlow_3, …, CallActivity_1, …]. A non-null sender metadata implies the first run
     * already has at least one step, which the check on its first step relies on.
     */
    private void loadAndPrependAdditionalRunStepsForXiAdapterIfNeeds(
        MessageProcessingLogRun messageProcessingLogRun,
        MessageProcessingLog messageProcessingLog,
        List<MessageProcessingLogRun> runsMetadata,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        RequestContext requestContext,
        SenderMetadata senderMetadataOfTheFirstStep
    ) {

        // if sender adapter is XI, the run steps of the second run starting with a MessageFlow_ step are prepended to the first run
        if (senderMetadataOfTheFirstStep != null && senderMetadataOfTheFirstStep.getComponentType().equals("XI")) {

            // With one run there is no second run to take steps from.
            if (runsMetadata.size() == 1) {
                return;
            }

            MessageProcessingLogRun messageProcessingLogRunWithXiStep = runsMetadata.get(1);

            // The second run's steps are loaded only here, and only for XI senders.
            messageProcessingLogsRetriever.initRunSteps(requestContext, messageProcessingLogRunWithXiStep);

            if (messageProcessingLogRunWithXiStep.getRunSteps().isEmpty()) {
                return;
            }

            // The second condition leaves the run unchanged when it already starts with a
            // MessageFlow_ step, so steps are not prepended twice.
            if (messageProcessingLogRunWithXiStep.getRunSteps().get(0).getModelStepId().startsWith("MessageFlow_")
                && !messageProcessingLogRun.getRunSteps().get(0).getModelStepId().startsWith("MessageFlow_")) {

                List<MessageProcessingLogRunStep> consolidatedRunSteps = new ArrayList<>();

                consolidatedRunSteps.addAll(messageProcessingLogRunWithXiStep.getRunSteps());
                consolidatedRunSteps.addAll(messageProcessingLogRun.getRunSteps());

                // Replaces the step list with a new ArrayList, which the caller later extends with
                // dependent steps.
                messageProcessingLogRun.setRunSteps(consolidatedRunSteps);

                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                    "Message %s: prepended the latest message processing log run with XI adapter traces step".formatted(messageProcessingLog.getMessageGuid())
                );
            }
        }
    }

    /**
     * Finds the sender metadata for the first step of the run. It looks up the log's IFlow name in
     * the outer map and then the first step's model step id in the inner map. It returns null when
     * the run has no steps, when the IFlow is neither the first nor the test IFlow, or when the
     * step id is not a sender step. The last two cases are logged as warnings.
     */
    private SenderMetadata determineSenderMetadataOfTheFirstStep(
        MessageProcessingLogRun messageProcessingLogRun,
        MessageProcessingLog messageProcessingLog,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        Map<String, Map<String, SenderMetadata>> technicalNameToSenderMetadataMap
    ) {

        if (CollectionUtils.isEmpty(messageProcessingLogRun.getRunSteps())) {
            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                "Message %s: determination of sender metadata for the first run step skipped for because run steps were not found".formatted(messageProcessingLog.getMessageGuid())
            );

            return null;
        }

        MessageProcessingLogRunStep firstRunStep = messageProcessingLogRun.getRunSteps().get(0);

        // Keyed by the IFlow name reported on the log, which may differ from the first IFlow when
        // the test IFlow sends the message.
        Map<String, SenderMetadata> modelStepIdToSenderMetadataMap = technicalNameToSenderMetadataMap.get(messageProcessingLog.getIntegrationFlowName());

        if (modelStepIdToSenderMetadataMap == null) {
            integrationObjectPollingRequest.logProgress(
                Level.WARN,
                "Message %s: determination of sender metadata for the first run step skipped because sender metadata not found for IFlow %s".formatted(
                    messageProcessingLog.getMessageGuid(),
                    messageProcessingLog.getIntegrationFlowName()
                )
            );

            return null;
        }

        SenderMetadata senderMetadata = modelStepIdToSenderMetadataMap.get(firstRunStep.getModelStepId());

        if (senderMetadata == null) {
            integrationObjectPollingRequest.logProgress(
                Level.WARN,
                "Message %s: determination of sender metadata for the first run step skipped because sender metadata not found for IFlow %s and model step id %s".formatted(
                    messageProcessingLog.getMessageGuid(),
                    messageProcessingLog.getIntegrationFlowName(),
                    firstRunStep.getModelStepId()
                )
            );

            return null;
        }

        return senderMetadata;
    }

    /**
     * Collects the other logs with the root's correlation id whose first run should be merged into
     * the root. It repeats the sender-metadata checks and returns an empty list when there are no
     * candidates, steps or metadata. It also returns empty when the sender has no link to another
     * process and the object is not a chain. Candidates that are ignored, cached or have no runs
     * are left out, and the first run steps of the remaining ones are loaded.
     */
    private List<MessageProcessingLog> determineDependentMessageProcessingLogs(
        RequestContext requestContext,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
        Map<String, MessageProcessingLog> messageProcessingLogCache,
        Map<String, Map<String, SenderMetadata>> technicalNameToSenderMetadataMap,
        Map<String, List<MessageProcessingLog>> correlationIdToMessageProcessingLogs,
        MessageProcessingLog messageProcessingLog,
        Set<String> ignoredMessageProcessingLogIds,
        boolean pollIFlowChain
    ) {

        // Reads the run stored on the log itself rather than a run list passed in.
        MessageProcessingLogRun messageProcessingLogRun = messageProcessingLog.getRuns().get(0);

        // The root comes from the same list the correlation map was built from, so its correlation
        // id is a key. Excluding its own GUID leaves only the other candidates.
        List<MessageProcessingLog> messageProcessingLogsWithCommonCorrelationId = correlationIdToMessageProcessingLogs.get(messageProcessingLog.getCorrelationId())
            .stream()
            .filter(correlatedMpl -> !correlatedMpl.getMessageGuid().equals(messageProcessingLog.getMessageGuid()))
            .toList();

        if (messageProcessingLogsWithCommonCorrelationId.isEmpty()) {
            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                "Message %s: determination of dependent messages skipped because no other messages found with same correlation id %s".formatted(
                    messageProcessingLog.getMessageGuid(),
                    messageProcessingLog.getCorrelationId()
                )
            );

            return new ArrayList<>();
        }

        if (CollectionUtils.isEmpty(messageProcessingLogRun.getRunSteps())) {
            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                "Message %s: determination of dependent messages skipped for because run steps were not found".formatted(messageProcessingLog.getMessageGuid())
            );

            return new ArrayList<>();
        }

        MessageProcessingLogRunStep firstRunStep = messageProcessingLogRun.getRunSteps().get(0);

        Map<String, SenderMetadata> modelStepIdToSenderMetadataMap = technicalNameToSenderMetadataMap.get(messageProcessingLog.getIntegrationFlowName());

        if (modelStepIdToSenderMetadataMap == null) {
            integrationObjectPollingRequest.logProgress(
                Level.WARN,
                "Message %s: determination of dependent messages skipped because sender metadata not found for IFlow %s".formatted(
                    messageProcessingLog.getMessageGuid(),
                    messageProcessingLog.getIntegrationFlowName()
                )
            );

            return new ArrayList<>();
        }

        SenderMetadata senderMetadata = modelStepIdToSenderMetadataMap.get(firstRunStep.getModelStepId());

        if (senderMetadata == null) {
            integrationObjectPollingRequest.logProgress(
                Level.WARN,
                "Message %s: determination of dependent messages skipped because sender metadata not found for IFlow %s and model step id %s".formatted(
                    messageProcessingLog.getMessageGuid(),
                    messageProcessingLog.getIntegrationFlowName(),
                    firstRunStep.getModelStepId()
                )
            );

            return new ArrayList<>();
        }

        // For a chain, the missing link does not stop the search, because the chained IFlows share
        // the correlation id with the sender message.
        if (!senderMetadata.isHasLinkToAnotherProcessInTheIFlow() && !pollIFlowChain) {
            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                "Message %s: determination of dependent messages skipped because sender metadata related to model step id %s doesn't have a link to another process in the IFlow %s and integration object is not a chain".formatted(
                    messageProcessingLog.getMessageGuid(),
                    firstRunStep.getModelStepId(),
                    messageProcessingLog.getIntegrationFlowName()
                )
            );

            return new ArrayList<>();
        }

        integrationObjectPollingRequest.logProgressIfDebugEnabled(
            "Message %s: determination of dependent messages will be processed for %d messages with same correlation id %s".formatted(
                messageProcessingLog.getMessageGuid(),
                messageProcessingLogsWithCommonCorrelationId.size(),
                messageProcessingLog.getCorrelationId()
            )
        );

        List<MessageProcessingLog> dependentMessageProcessingLogs = new ArrayList<>();

        for (int dependentMplIndex = 0; dependentMplIndex < messageProcessingLogsWithCommonCorrelationId.size(); dependentMplIndex++) {

            MessageProcessingLog messageProcessingLogWithSameCorrelationId = messageProcessingLogsWithCommonCorrelationId.get(dependentMplIndex);

            // Candidates dropped earlier by the non-standard sender adapter rule are never
            // attached.
            if (ignoredMessageProcessingLogIds.contains(messageProcessingLogWithSameCorrelationId.getMessageGuid())) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                    "Message %s, dependent message %s (%d/%d): skipping because it was ignored before".formatted(
                        messageProcessingLog.getMessageGuid(),
                        messageProcessingLogWithSameCorrelationId.getMessageGuid(),
                        dependentMplIndex + 1,
                        messageProcessingLogsWithCommonCorrelationId.size()
                    )
                );
                continue;
            }

            // A cached candidate is left out and, through the helper, counted as a skipped root
            // entry even though it is considered here as a dependent.
            MessageEntryPollingRequest currentMessageEntryPollingRequestInCache =
                tryToFindMessageEntryPollingRequestInCache(integrationObjectPollingRequest, messageProcessingLogWithSameCorrelationId, messageEntryPollingRequestsMap, requestContext.getRuntimeLocationId());

            if (currentMessageEntryPollingRequestInCache != null) {
                continue;
            }

            List<MessageProcessingLogRun> runsMetadataForCurrentMessageProcessingLog =
                messageProcessingLogsRetriever.getMessageProcessingLogRuns(
                    requestContext,
                    messageProcessingLogCache,
                    messageProcessingLogWithSameCorrelationId
                );

            log.trace(
                "Message {}, dependent message {} ({}/{}): found {} runs",
                messageProcessingLog.getMessageGuid(),
                messageProcessingLogWithSameCorrelationId.getMessageGuid(),
                dependentMplIndex + 1,
                messageProcessingLogsWithCommonCorrelationId.size(),
                runsMetadataForCurrentMessageProcessingLog.size()
            );

            // A candidate without runs gets a FAILED entry in the shared map and is left out of
            // the result.
            boolean currentRunsMetadataIsEmpty = checkIfRunsMetadataIsEmpty(
                integrationObjectPollingRequest,
                messageEntryPollingRequestsMap,
                messageProcessingLogWithSameCorrelationId,
                runsMetadataForCurrentMessageProcessingLog
            );

            if (currentRunsMetadataIsEmpty) {
                continue;
            }

            MessageProcessingLogRun currentMessageProcessingLogRun = runsMetadataForCurrentMessageProcessingLog.get(0);

            // Steps must be loaded here because the caller appends this run's steps to the root
            // run right after the call.
            messageProcessingLogsRetriever.initRunSteps(requestContext, currentMessageProcessingLogRun);

            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                "Message %s, dependent message %s (%d/%d): found %d run steps for the first run".formatted(
                    messageProcessingLog.getMessageGuid(),
                    messageProcessingLogWithSameCorrelationId.getMessageGuid(),
                    dependentMplIndex + 1,
                    messageProcessingLogsWithCommonCorrelationId.size(),
                    currentMessageProcessingLogRun.getRunSteps().size()
                )
            );

            dependentMessageProcessingLogs.add(messageProcessingLogWithSameCorrelationId);
        }

        integrationObjectPollingRequest.logProgressIfDebugEnabled(
            "Message %s: %d dependent messages were determined".formatted(
                messageProcessingLog.getMessageGuid(),
                dependentMessageProcessingLogs.size()
            )
        );

        return dependentMessageProcessingLogs;
    }

    /**
     * Output of prepareRecordingRequestPollingRequests. It holds the log ids collected from active
     * recordings, whether any recording survived filtering, and whether every active recording
     * relies only on lookup by ids.
     */
    private record RecordingRequestPollingRequestsPreparationResult(
        Set<String> messageGuidsFromRecordingRequests,
        boolean hasNotSkippedRecordingRequests,
        boolean allRecordingsHaveOnlyLookupByIdsPolicy
    ) {
    }

    /**
     * Output of prepareTestRunPollingRequests. It holds the target IFlow name of the last active
     * test run, or null, and whether any test run survived filtering.
     */
    private record TestRunPollingRequestsPreparationResult(
        String testIFlowTechnicalName,
        boolean hasNotSkippedTestRuns
    ) {
    }
}
