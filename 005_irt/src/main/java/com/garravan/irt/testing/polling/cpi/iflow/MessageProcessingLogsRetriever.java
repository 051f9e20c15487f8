/*
 * Collects finished TRACE-level message processing logs from the CPI client for one integration
 * object polling request. loadMessageProcessingLogsForPolling runs its lookups in a fixed order:
 * the first IFlow by left-bound date, then the requested message GUIDs and their correlation
 * siblings, then a distinct test IFlow, then chained IFlows. The chained lookup uses the
 * correlation ids of everything found before it. The private helpers share two mutable sets owned
 * by that method: the collected logs and the involved IFlow names. The method then builds a
 * message monitor link, drops correlation groups that lack an inbound log, and records an error on
 * the request when nothing remains. The public paging, run and step helpers can also be called on
 * their own.
 */
package com.garravan.irt.testing.polling.cpi.iflow;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.criteria.common.DateCriteria;
import com.garravan.integration.cpi.entity.criteria.common.DateOperator;
import com.garravan.integration.cpi.entity.criteria.common.OrderBy;
import com.garravan.integration.cpi.entity.criteria.common.PageConfig;
import com.garravan.integration.cpi.entity.criteria.common.PageResult;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.Filter;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.LogLevel;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.MessageProcessingLogSearchCriteria;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.Status;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.service.CpiRuntimeArtifactService;
import com.garravan.irt.testing.polling.cpi.dto.LoadMessageProcessingLogsRequest;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.compare.ComparableUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MessageProcessingLogsRetriever {

    /**
     * Used for every log, run and run-step query in this class; the artifact service below is only
     * consulted when explaining why no messages were found.
     */
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;

    /**
     * Base front-end address that buildUrlToMessageMonitor prefixes to the message monitor path.
     */
    @Value("${irt.front-end-url}")
    private String garravanToolFrontendUrl;

    /**
     * Page size passed to fetchAllMessageProcessingLogsByFilter for each request; it defaults to
     * 1000 when the property is absent.
     */
    @Value("${irt.testing.cpi.max-dependent-mpls-on-page:1000}")
    private int maxDependentMplsOnPage;

    /**
     * Returns the unique logs in the order they were added, or a new empty list after storing an
     * error message on the polling request. The URL is set on the request before the group filter
     * and the not-found analysis run, so both see it.
     */
    public List<MessageProcessingLog> loadMessageProcessingLogsForPolling(LoadMessageProcessingLogsRequest request) {
        log.debug("loadMessageProcessingLogsForPolling: request={}", request);

        IntegrationObjectPollingRequest integrationObjectPollingRequest = request.integrationObjectPollingRequest();
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        CpiIntegrationObjectData firstIFlowIntegrationObjectData = request.firstIFlowIntegrationObject().getCpiIntegrationObjectData();

        // Insertion order keeps the first IFlow first, then the test IFlow, then chained IFlows.
        // That order reaches the iflowNames query part of the link and the per-IFlow progress
        // lines.
        Set<String> iFlowTechnicalNamesInvolvedToPolling = new LinkedHashSet<>(); // Garravan internal test iflow can be included
        iFlowTechnicalNamesInvolvedToPolling.add(firstIFlowIntegrationObjectData.getTechnicalName());

        //Find messages by artifact id
        Set<MessageProcessingLog> messageProcessingLogs = new LinkedHashSet<>();

        // Skip initial left-bound lookup when all recordings use only the lookup-by-ids policy
        // and there are no test run polling requests.
        boolean skipInitialLeftBoundLookup = request.allRecordingsHaveOnlyLookupByIdsPolicy()
                && integrationObjectPollingRequest.getTestRunPollingRequests().isEmpty();
        // When skipped, the set stays empty here, so anything found comes only from the GUID, test
        // IFlow and chained lookups below.
        if (skipInitialLeftBoundLookup) {
            integrationObjectPollingRequest.logProgress(
                "Skipped messages lookup for IFlow %s by left bound date because all %d recording request(s) in context have only the MPL_IDS fetch policy and there are no test run polling requests"
                    .formatted(firstIFlowIntegrationObjectData.getTechnicalName(), integrationObjectPollingRequest.getRecordingRequestPollingRequests().size())
            );
        } else {
            // Only the items of the single returned result are taken. No skip loop is run here,
            // unlike fetchAllMessageProcessingLogsByFilter.
            messageProcessingLogs.addAll(
                messageProcessingLogClient.getMessageProcessingLogsByCriteria(
                    request.requestContext(),
                    createFinishedMplsWithTraceLevelByIFlowTechnicalNamesAndLeftBoundDateCriteria(
                        IrtUtils.linkedHashSet(firstIFlowIntegrationObjectData.getTechnicalName()),
                        request.messagesLookupLeftBoundDate()
                    )
                ).items()
            );
            // The set holds only this lookup's results at this point, so its size is this IFlow's
            // count.
            integrationObjectPollingRequest.logProgress("Found %d messages for IFlow %s with TRACE log level and status COMPLETED, FAILED or ESCALATED"
                .formatted(messageProcessingLogs.size(), firstIFlowIntegrationObjectData.getTechnicalName()));
        }

        // Runs before the chained lookup so that correlation ids of logs found by GUID also feed
        // the chained IFlow search. It returns null when no GUIDs were given or none matched.
        Date minStartDateOfTheMplsLoadedByIds = loadMessageProcessingLogsByGuidsFromRecordingRequestsIfNeeds(messageProcessingLogs,
            request.messageGuidsFromRecordingRequests(),
            request.requestContext(),
            firstIFlowIntegrationObjectData,
            integrationObjectPollingRequest
        );

        // Must run before the chained lookup, whose correlation ids are taken from every log
        // already in the set, including these.
        loadMessageProcessingLogsForClonedTestIFlowIfNeeds(
            messageProcessingLogs,
            request.iflowTrackedObjectMap(),
            iFlowTechnicalNamesInvolvedToPolling,
            request.testIflowTechnicalName(),
            firstIFlowIntegrationObjectData,
            request.firstIFlowTrackedObject(),
            request.requestContext(),
            request.messagesLookupLeftBoundDate(),
            integrationObjectPollingRequest
        );

        // Runs last because it searches by the correlation ids of all logs gathered so far, and
        // adds chained IFlow names to the shared name set.
        loadMessageProcessingLogsForChainedIFlowsIfNeeds(
            messageProcessingLogs,
            iFlowTechnicalNamesInvolvedToPolling,
            integrationObject,
            request.requestContext(),
            integrationObjectPollingRequest
        );
        // This count is taken before groups without an inbound log are removed, so it can exceed
        // the final result size.
        integrationObjectPollingRequest.logProgress("Total count of found unique messages with TRACE log level: " + messageProcessingLogs.size());
        // The link is built only after every lookup has added its IFlow names. It has to be set on
        // the request before the not-found analysis, because that analysis appends
        // getUrlToGarravanCpiMessageBrowser to its error text.
        String urlToMessageMonitor = buildUrlToMessageMonitor(
            request.agent(),
            request.requestContext().getRuntimeLocationId(),
            minStartDateOfTheMplsLoadedByIds == null || minStartDateOfTheMplsLoadedByIds.after(request.messagesLookupLeftBoundDate())
                ? request.messagesLookupLeftBoundDate()
                : minStartDateOfTheMplsLoadedByIds,
            iFlowTechnicalNamesInvolvedToPolling
        );
        // The link's dateFrom is the earlier of the left bound and the earliest LogStart loaded by
        // GUID. For example, a left bound of 10:00 with a GUID log that started at 09:20 gives
        // 09:20. A GUID start of 10:30, or no GUID logs, keeps 10:00.
        integrationObjectPollingRequest.setUrlToGarravanCpiMessageBrowser(urlToMessageMonitor);

        // Removes logs from the shared set in place; the returned counter tells the analysis below
        // which error wording to use.
        MutableInt countOfSkippedMessagesDueToMissingInboundMessage = skipMessageGroupsThatDoNotHaveInboundMplTraced(
            messageProcessingLogs,
            iFlowTechnicalNamesInvolvedToPolling,
            request.testIflowTechnicalName(),
            firstIFlowIntegrationObjectData,
            integrationObjectPollingRequest
        );

        // Reached both when nothing was found at all and when every found log was removed by the
        // group filter.
        if (messageProcessingLogs.isEmpty()) {
            analyzeTheReasonOfNotFoundMessagesAndSaveAsErrorMessageInPollingRequest(
                integrationObjectPollingRequest,
                request.agent(),
                iFlowTechnicalNamesInvolvedToPolling,
                request.requestContext().getRuntimeLocationId(),
                countOfSkippedMessagesDueToMissingInboundMessage,
                request.messagesLookupLeftBoundDate(),
                request.messageGuidsFromRecordingRequests(),
                firstIFlowIntegrationObjectData,
                request.testIflowTechnicalName()
            );
            return new ArrayList<>();
        }
        // Copies the set in insertion order; duplicates from overlapping lookups collapse
        // according to MessageProcessingLog's equals and hashCode.
        return new ArrayList<>(messageProcessingLogs);
    }

    /**
     * Pages through all logs matching the filter, with orderBy LogEnd and the flag false, and
     * collects them in a LinkedHashSet. It stops when the set size equals the server's total
     * count, when a page is empty, or when a page adds nothing new. For example, with a total of
     * 2300 and page size 1000, the skips are 0, 1000 and 2000, and the third page of 300 reaches
     * 2300.
     */
    public List<MessageProcessingLog> fetchAllMessageProcessingLogsByFilter(RequestContext requestContext, Filter filter) {
        Set<MessageProcessingLog> result = new LinkedHashSet<>();
        // Offset of the next page; it grows by the number of items actually returned.
        int skip = 0;
        while (true) {
            // Remembered so the guard below can detect a page that contributed no new logs.
            int resultSizeBeforeFetch = result.size();
            PageResult<MessageProcessingLog> searchResult = messageProcessingLogClient.getMessageProcessingLogsByCriteria(
                requestContext,
                MessageProcessingLogSearchCriteria.builder()
                    .orderBy(new OrderBy("LogEnd", false))
                    .filter(filter)
                    .pageConfig(PageConfig.createWithInlineCountAllPages(maxDependentMplsOnPage, skip))
                    .build()
            );
            result.addAll(searchResult.items());

            // Compares the server's total against the deduplicated set size. If pages overlap, the
            // set can stay below the total, and the next check ends the loop instead.
            if (searchResult.totalCount().equals(result.size()) || searchResult.items().isEmpty()) {
                return new ArrayList<>(result);
            }

            // Without this guard, a non-empty page made only of already-seen logs would leave the
            // loop running while the totals never match.
            if (resultSizeBeforeFetch == result.size()) {
                log.warn("Infinite loop guard detected the unexpected state. Check for API changes. Current parameters:\n" +
                        " Top: {}, skip: {}, filter: {}",
                    maxDependentMplsOnPage,
                    skip,
                    filter
                );
                return new ArrayList<>(result);
            }

            // Advancing by the returned item count rather than by the page size keeps the offset
            // correct when the server returns fewer items than requested.
            skip += searchResult.items().size();
        }
    }

    /**
     * Returns runs for a log, using the optional cache keyed by message GUID. On a hit, it returns
     * the runs of the cached log instance without touching the given one. On a miss, it fetches
     * runs, attaches them to the given log and caches that log. A null cache means runs are
     * fetched every time.
     */
    public List<MessageProcessingLogRun> getMessageProcessingLogRuns(RequestContext requestContext,
                                                                     Map<String, MessageProcessingLog> messageProcessingLogCache,
                                                                     MessageProcessingLog messageProcessingLog) {
        List<MessageProcessingLogRun> runsMetadata;
        if (messageProcessingLogCache != null && messageProcessingLogCache.containsKey(messageProcessingLog.getMessageGuid())) {
            runsMetadata = messageProcessingLogCache.get(messageProcessingLog.getMessageGuid()).getRuns();
        } else {
            // The runs are stored on the passed log itself, so callers holding that object see
            // them afterwards.
            messageProcessingLog.setRuns(
                messageProcessingLogClient.getRunsMetadata(
                    requestContext,
                    messageProcessingLog.getMessageGuid()
                )
            );
            runsMetadata = messageProcessingLog.getRuns();
            // The whole log is cached, not only its runs, so a later call for the same GUID
            // returns this fetched list.
            if (messageProcessingLogCache != null) {
                messageProcessingLogCache.put(messageProcessingLog.getMessageGuid(), messageProcessingLog);
            }
        }
        return runsMetadata;
    }


    /**
     * Fetches run steps only when the run has none yet, then appends them to the run's own list.
     * If every fetched step is filtered out, the list stays empty and a later call fetches again.
     */
    public void initRunSteps(RequestContext requestContext, MessageProcessingLogRun messageProcessingLogRun) {
        if (CollectionUtils.isEmpty(messageProcessingLogRun.getRunSteps())) {
            List<MessageProcessingLogRunStep> runSteps = messageProcessingLogClient.getRunSteps(
                requestContext,
                messageProcessingLogRun.getId()
            );
            for (MessageProcessingLogRunStep runStep : runSteps) {
                // Each step is tagged with the run's log id before the filter below, including
                // steps that end up skipped.
                runStep.setMessageProcessingLogId(messageProcessingLogRun.getMessageProcessingLogId());
                // Steps whose model step id starts with "auth" are dropped only when the request
                // context carries a non-blank runtime location id.
                if (StringUtils.isNotBlank(requestContext.getRuntimeLocationId()) &&
                    runStep.getModelStepId().startsWith("auth")) {
                    continue;
                }
                messageProcessingLogRun.getRunSteps().add(runStep);
            }
        }
    }

    /**
     * Only acts for CHAIN integration objects with at least one chained IFlow. It adds their
     * finished TRACE logs that share a correlation id with any log already collected.
     */
    private void loadMessageProcessingLogsForChainedIFlowsIfNeeds(Set<MessageProcessingLog> messageProcessingLogs,
                                                                  Set<String> iFlowTechnicalNamesInvolvedToPolling,
                                                                  IntegrationObject chainIntegrationObject,
                                                                  RequestContext requestContext,
                                                                  ProgressLogger progressLogger) {
        if (chainIntegrationObject.getObjectType() != IntegrationObjectType.CHAIN) {
            return;
        }
        List<String> processedChainedIFlows = chainIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData()
            .getChainedIFlows()
            .stream()
            .map(CpiObjectShortInfo::getTechnicalName)
            .collect(Collectors.toList()); // chained iflows
        if (CollectionUtils.isEmpty(processedChainedIFlows)) {
            return;
        }
        // Gathered from every log collected so far, whether found by date, by GUID or from the
        // test IFlow.
        Set<String> correlationIds = messageProcessingLogs.stream()
            .map(MessageProcessingLog::getCorrelationId)
            .collect(Collectors.toSet());
        // This paged search has no date bound; the correlation ids alone limit it.
        List<MessageProcessingLog> mplsRelatedToChainedIFlows = fetchAllFinishedMessageProcessingLogsByNamesAndCorrelationIds(
            requestContext,
            new LinkedHashSet<>(processedChainedIFlows),
            correlationIds
        );
        messageProcessingLogs.addAll(mplsRelatedToChainedIFlows);
        // Names are added even when no logs were found, so they still appear in the link, the
        // per-IFlow counts and the artifact check.
        iFlowTechnicalNamesInvolvedToPolling.addAll(processedChainedIFlows);
        progressLogger.logProgress(
            "Found %d messages for chained IFlows %s with TRACE log level and status COMPLETED, FAILED or ESCALATED"
                .formatted(mplsRelatedToChainedIFlows.size(), processedChainedIFlows)
        );
    }

    /**
     * Looks up the test IFlow by the same left-bound criteria as the first IFlow, but only when
     * its name is set and differs from the first IFlow's name.
     */
    private void loadMessageProcessingLogsForClonedTestIFlowIfNeeds(Set<MessageProcessingLog> messageProcessingLogs,
                                                                    Map<String, TrackedObject> iflowTrackedObjectMap,
                                                                    Set<String> iFlowTechnicalNamesInvolvedToPolling,
                                                                    String testIflowTechnicalName,
                                                                    CpiIntegrationObjectData firstIFlowIntegrationObjectData,
                                                                    TrackedObject firstIFlowTrackedObject,
                                                                    RequestContext requestContext,
                                                                    Date leftBoundDate,
                                                                    ProgressLogger progressLogger) {
        // look up messages of the test iflow too when it differs from the first iflow
        if (testIflowTechnicalName != null
            && !StringUtils.equals(testIflowTechnicalName, firstIFlowIntegrationObjectData.getTechnicalName())) {
            // Mutates the caller's map so that logs of the test IFlow resolve to the first IFlow's
            // tracked object.
            iflowTrackedObjectMap.put(testIflowTechnicalName, firstIFlowTrackedObject);

            List<MessageProcessingLog> mplsRelatedToGarravanTestIFlow = messageProcessingLogClient.getMessageProcessingLogsByCriteria(
                requestContext,
                createFinishedMplsWithTraceLevelByIFlowTechnicalNamesAndLeftBoundDateCriteria(
                    IrtUtils.linkedHashSet(testIflowTechnicalName),
                    leftBoundDate
                )
            ).items();
            messageProcessingLogs.addAll(mplsRelatedToGarravanTestIFlow);
            // Added after the lookup, so the name appears in the link even when this lookup
            // returns nothing.
            iFlowTechnicalNamesInvolvedToPolling.add(testIflowTechnicalName);
            progressLogger.logProgress(
                "Found %d messages for Garravan Test IFlow %s with TRACE log level and status COMPLETED, FAILED or ESCALATED"
                    .formatted(mplsRelatedToGarravanTestIFlow.size(), testIflowTechnicalName)
            );
        }
    }

    /**
     * Loads finished TRACE logs of the first IFlow by the given GUIDs, then every finished TRACE
     * log of that IFlow sharing their correlation ids. It returns the earliest LogStart among the
     * GUID hits, or null when no GUIDs were given or none matched.
     */
    private Date loadMessageProcessingLogsByGuidsFromRecordingRequestsIfNeeds(
            Set<MessageProcessingLog> messageProcessingLogs,
            Set<String> messageGuids,
            RequestContext requestContext,
            CpiIntegrationObjectData firstIFlowIntegrationObjectData,
            ProgressLogger progressLogger) {

        Date minStartDateOfTheMplsLoadedByIds = null;
        if (CollectionUtils.isEmpty(messageGuids)) {
            return minStartDateOfTheMplsLoadedByIds;
        }

        progressLogger.logProgress(
            "Integration Object polling request has %d concrete message ids to check: %s"
                .formatted(messageGuids.size(), IrtUtils.joinFirst(messageGuids, 10))
        );

        // Unlike the left-bound lookup, only the 55-minute window limits LogStart here; the
        // request's left bound is not applied.
        List<MessageProcessingLog> messageProcessingLogsByMessageGuids = messageProcessingLogClient.getMessageProcessingLogsByCriteria(
            requestContext,
            MessageProcessingLogSearchCriteria.builder()
                .orderBy(new OrderBy("LogEnd", false))
                .filter(
                    Filter.builder()
                        .logLevel(LogLevel.TRACE)
                        .iflowTechnicalNames(IrtUtils.linkedHashSet(firstIFlowIntegrationObjectData.getTechnicalName()))
                        .messageIds(messageGuids)
                        .statuses(IrtUtils.linkedHashSet(Status.COMPLETED, Status.FAILED, Status.ESCALATED))
                        .logStart(new DateCriteria(shiftDateTo55MinutesBackFromNow(), DateOperator.GT))
                        .build()
                )
                .build()
        ).items();

        progressLogger.logProgress(
            "Found %d finished messages for IFlow %s with TRACE log level, status COMPLETED, FAILED or ESCALATED and LogStart not older than 55 min from now, fetched by message ids"
                .formatted(messageProcessingLogsByMessageGuids.size(), firstIFlowIntegrationObjectData.getTechnicalName())
        );

        messageProcessingLogs.addAll(messageProcessingLogsByMessageGuids);

        // Only the direct GUID hits set this minimum; logs found through correlation ids below do
        // not move it.
        minStartDateOfTheMplsLoadedByIds = messageProcessingLogsByMessageGuids.stream()
                .map(MessageProcessingLog::getLogStart).min(Comparator.naturalOrder()).orElse(null);

        // One correlation id can cover several GUID hits, so this set can be smaller than the hit
        // list.
        Set<String> correlationIds = messageProcessingLogsByMessageGuids
            .stream()
            .map(MessageProcessingLog::getCorrelationId)
            .collect(Collectors.toSet());
        // in case of self-executed iflows
        if (CollectionUtils.isEmpty(correlationIds)) {
            return minStartDateOfTheMplsLoadedByIds;
        }
        progressLogger.logProgress(
            "%s correlation ids were parsed from found messages at the previous step"
                .formatted(correlationIds.size())
        );
        // Paged and without a date bound, so it also returns the GUID hits again; the shared set
        // absorbs those duplicates.
        List<MessageProcessingLog> mplsFoundByIFlowAndCorrelationIds = fetchAllFinishedMessageProcessingLogsByNamesAndCorrelationIds(
            requestContext,
            IrtUtils.linkedHashSet(firstIFlowIntegrationObjectData.getTechnicalName()),
            correlationIds
        );
        // The "extra" figure assumes the GUID hits are part of this result. For example, 3 GUID
        // hits and 5 correlation matches are reported as 2 extra.
        progressLogger.logProgress(
            "Found %d extra messages by IFlow %s and correlation ids %s.\nThis lookup is needed to detect other messages from \"self-executed\" IFlows"
                .formatted(
                    mplsFoundByIFlowAndCorrelationIds.size() - messageProcessingLogsByMessageGuids.size(),
                    firstIFlowIntegrationObjectData.getTechnicalName(),
                    IrtUtils.joinFirst(correlationIds, 10)
                )
        );
        messageProcessingLogs.addAll(mplsFoundByIFlowAndCorrelationIds);
        return minStartDateOfTheMplsLoadedByIds;
    }

    /**
     * Groups the collected logs by correlation id and keeps a group only if one of its logs
     * belongs to the first IFlow or to the test IFlow. Each dropped log is added to the returned
     * counter. For example, a group holding only two chained IFlow logs adds 2 and is removed. An
     * empty set returns a zero counter straight away.
     */
    private MutableInt skipMessageGroupsThatDoNotHaveInboundMplTraced(Set<MessageProcessingLog> messageProcessingLogs,
                                                                      Set<String> iFlowTechnicalNamesInvolvedToPolling,
                                                                      String testIflowTechnicalName,
                                                                      CpiIntegrationObjectData firstIFlowIntegrationObjectData,
                                                                      ProgressLogger progressLogger) {
        MutableInt countOfSkippedMessagesDueToMissingInboundMessage = new MutableInt(0);
        if (messageProcessingLogs.isEmpty()) {
            return countOfSkippedMessagesDueToMissingInboundMessage;
        }
        // Per-IFlow counts for progress only; involved names with no logs are reported as 0.
        Map<String, Long> iFlowNameToMessagesCountMap = messageProcessingLogs.stream()
            .collect(
                Collectors.groupingBy(
                    MessageProcessingLog::getIntegrationFlowName,
                    Collectors.counting()
                ));
        iFlowTechnicalNamesInvolvedToPolling.forEach(iFlowName ->
            progressLogger.logProgress(
                "IFlow %s: found %d messages with TRACE log level and status COMPLETED, FAILED or ESCALATED"
                    .formatted(iFlowName, iFlowNameToMessagesCountMap.getOrDefault(iFlowName, 0L))
            )
        );
        // Both maps are built from the set before any removal. The loop below iterates these maps,
        // so removing from the set inside it does not disturb the iteration.
        Map<String, List<String>> correlationIdToMessageIdsMap = messageProcessingLogs.stream()
            .collect(Collectors.groupingBy(MessageProcessingLog::getCorrelationId,
                Collectors.mapping(MessageProcessingLog::getMessageGuid, Collectors.toList())
            ));
        Map<String, List<String>> correlationIdToIFlowNamesMap = messageProcessingLogs.stream()
            .collect(Collectors.groupingBy(MessageProcessingLog::getCorrelationId,
                Collectors.mapping(MessageProcessingLog::getIntegrationFlowName, Collectors.toList())
            ));
        // A final copy is needed because the lambda below captures it.
        final String testIflowTechnicalNameConst = testIflowTechnicalName;
        correlationIdToIFlowNamesMap.forEach((correlationId, iFlowNames) -> {
            // With no test IFlow name, a group is kept only when it contains a log of the first
            // IFlow.
            if (!iFlowNames.contains(firstIFlowIntegrationObjectData.getTechnicalName())
                && (testIflowTechnicalNameConst == null || !iFlowNames.contains(testIflowTechnicalNameConst))) {
                progressLogger.logProgress(
                    Level.WARN,
                    """
                        %d messages with correlation id %s don't include message related to the first IFlow in execution chain %s%s.
                        These %d messages will not be processed: %s""".formatted(
                        correlationIdToMessageIdsMap.get(correlationId).size(),
                        correlationId,
                        firstIFlowIntegrationObjectData.getTechnicalName(),
                        testIflowTechnicalNameConst != null && !testIflowTechnicalNameConst.equals(firstIFlowIntegrationObjectData.getTechnicalName())
                            ? " or its internal Garravan test IFlow %s".formatted(testIflowTechnicalNameConst)
                            : "",
                        correlationIdToMessageIdsMap.get(correlationId).size(),
                        IrtUtils.joinFirst(correlationIdToMessageIdsMap.get(correlationId), 10)
                    ));
                // Counts logs from the map built before removal, which equals the number of logs
                // the next line removes from the set.
                countOfSkippedMessagesDueToMissingInboundMessage.add(correlationIdToMessageIdsMap.get(correlationId).size());
                messageProcessingLogs.removeIf(messageProcessingLog -> messageProcessingLog.getCorrelationId().equals(correlationId));
            }
        });
        progressLogger.logProgress(
            "Total count of found unique messages with TRACE log level after filtering message groups that don't have traced inbound message: "
                + messageProcessingLogs.size());
        return countOfSkippedMessagesDueToMissingInboundMessage;
    }

    /**
     * Builds the error text for an empty result and stores it on the polling request, also sending
     * it as progress. It reports either that nothing was found or that the group filter dropped
     * everything. It also lists the involved IFlows whose deployed log configuration does not give
     * active TRACE logging.
     */
    private void analyzeTheReasonOfNotFoundMessagesAndSaveAsErrorMessageInPollingRequest(IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                                                         Agent agent,
                                                                                         Set<String> iFlowTechnicalNamesInvolvedToPolling,
                                                                                         String runtimeLocationId,
                                                                                         MutableInt countOfSkippedMessagesDueToMissingInboundMessage,
                                                                                         Date leftBoundDate,
                                                                                         Set<String> messageGuidsFromRecordingRequests,
                                                                                         CpiIntegrationObjectData firstIFlowIntegrationObjectData,
                                                                                         String testIflowTechnicalName) {
        List<IntegrationContent> runtimeArtifacts = cpiRuntimeArtifactService.getRuntimeArtifactsWithLogAndErrorInformation(
            new ArrayList<>(iFlowTechnicalNamesInvolvedToPolling),
            runtimeLocationId,
            agent
        );
        // Artifacts without a log configuration are not listed. An artifact is flagged when trace
        // is not enabled, trace is not active, or the log level is not "TRACE".
        List<IntegrationContent> runtimeArtifactsWithNotEnabledOrActiveTrace = runtimeArtifacts.stream()
            .filter(
                runtimeArtifact -> runtimeArtifact.getLogConfiguration() != null &&
                    (
                        !runtimeArtifact.getLogConfiguration().isTraceEnabled() ||
                            !runtimeArtifact.getLogConfiguration().isTraceActive() ||
                            !"TRACE".equals(runtimeArtifact.getLogConfiguration().getLogLevel())
                    )
            )
            .toList();
        StringBuilder errorMessageBuilder = new StringBuilder();
        // The set is empty here, so a zero counter means nothing was found at all, while a
        // positive one means the group filter removed everything.
        if (countOfSkippedMessagesDueToMissingInboundMessage.intValue() == 0) {
            errorMessageBuilder.append(
                "Messages with TRACE log level and status COMPLETED, FAILED or ESCALATED were not found for IFlows %s (agent: %s) since %s%s"
                    .formatted(
                        iFlowTechnicalNamesInvolvedToPolling,
                        agent.getSystemId(),
                        ProgressLogger.DATE_FORMAT_FOR_TRACES.format(leftBoundDate),
                        CollectionUtils.isNotEmpty(messageGuidsFromRecordingRequests) ? " or by specified %d message ids".formatted(messageGuidsFromRecordingRequests.size()) : ""
                    )
            );
        } else {
            errorMessageBuilder.append(
                "All %d found messages were skipped because they don't have inbound message related to IFlow %s%s with TRACE log level and status COMPLETED, FAILED or ESCALATED."
                    .formatted(
                        countOfSkippedMessagesDueToMissingInboundMessage.intValue(),
                        firstIFlowIntegrationObjectData.getTechnicalName(),
                        testIflowTechnicalName != null && !testIflowTechnicalName.equals(firstIFlowIntegrationObjectData.getTechnicalName())
                            ? " or " + testIflowTechnicalName
                            : ""
                    )

            );
        }
        if (!runtimeArtifactsWithNotEnabledOrActiveTrace.isEmpty()) {
            errorMessageBuilder.append("\n")
                .append("The following IFlows have trace logging not enabled or not active at the moment of time: %s"
                    .formatted(
                        runtimeArtifactsWithNotEnabledOrActiveTrace.stream()
                            .map(IntegrationContent::getId)
                            .toList()
                    )
                );
            // This hint about the agent flag is added only when some IFlow was flagged above and
            // the agent is an Integration Suite agent with the propagate flag off.
            if (agent.isIntegrationSuite() && !agent.getDeserializedAdditionalData().isPropagateRuntimeLocationId()) {
                errorMessageBuilder.append("\n")
                    .append(
                        "The flag 'Propagate Runtime Location Id' is disabled on Agent. "
                            + "It should be always enabled when Cloud Integration Runtime version of your IS system is 8.*.* or higher."
                            + " For older runtimes, follow instructions from Agent page."
                    );
            }
        }
        // Appends the message monitor link already stored on the request, followed by a bracketed
        // label.
        errorMessageBuilder
            .append("\n")
            .append(integrationObjectPollingRequest.getUrlToGarravanCpiMessageBrowser())
            .append("[Browse CPI messages without log level and status filter]");
        String errorMessage = errorMessageBuilder.toString();
        integrationObjectPollingRequest.logProgress(errorMessage);
        integrationObjectPollingRequest.setErrorMessage(errorMessage);
    }


    /**
     * Package-private helper that fetches every finished TRACE log for the given IFlow names and
     * correlation ids through the paging loop, with no date bound.
     */
    List<MessageProcessingLog> fetchAllFinishedMessageProcessingLogsByNamesAndCorrelationIds(RequestContext requestContext,
                                                                                             Set<String> iFlowTechnicalNames,
                                                                                             Set<String> correlationIds) {
        return fetchAllMessageProcessingLogsByFilter(
            requestContext,
            Filter.builder()
                .logLevel(LogLevel.TRACE)
                .statuses(IrtUtils.linkedHashSet(Status.COMPLETED, Status.FAILED, Status.ESCALATED))
                .iflowTechnicalNames(iFlowTechnicalNames)
                .correlationIds(correlationIds)
                .build()
        );
    }

    /**
     * Builds the single-page criteria for the left-bound lookups; the LogStart lower bound is the
     * later of the left bound and now minus 55 minutes. For example, at 10:30 a left bound of
     * 09:00 becomes 09:35, while a left bound of 10:00 stays 10:00.
     */
    private MessageProcessingLogSearchCriteria createFinishedMplsWithTraceLevelByIFlowTechnicalNamesAndLeftBoundDateCriteria(Set<String> iFlowTechnicalNames,
                                                                                                                             Date leftBoundDate) {
        return MessageProcessingLogSearchCriteria.builder()
            .orderBy(new OrderBy("LogEnd", false))
            .filter(
                Filter.builder()
                    .logLevel(LogLevel.TRACE)
                    .iflowTechnicalNames(iFlowTechnicalNames)
                    .statuses(IrtUtils.linkedHashSet(Status.COMPLETED, Status.FAILED, Status.ESCALATED))
                    .logStart(new DateCriteria(ComparableUtils.max(leftBoundDate, shiftDateTo55MinutesBackFromNow()), DateOperator.GT))
                    .build()
            )
            .build();
    }

    /**
     * Produces the front-end message monitor link with dateFrom, dateTo, an optional runtime part
     * and the comma-joined IFlow names. For example, agent S1 with runtime r1 gives the path
     * segment S1/r1-all-default. A non-null but blank runtime still adds the runtime query part,
     * while its path segment is all-default.
     */
    private String buildUrlToMessageMonitor(Agent agent,
                                            String runtimeLocationId,
                                            Date boundDate,
                                            Set<String> iFlowTechnicalNamesInvolvedToPolling) {
        List<String> queryParts = new ArrayList<>();
        queryParts.add("dateFrom=" + boundDate.getTime());
        // dateTo is the moment the link is built.
        queryParts.add("dateTo=" + System.currentTimeMillis());
        if (runtimeLocationId != null) {
            queryParts.add("runtime=" + runtimeLocationId);
        }
        queryParts.add("iflowNames=" + String.join(",", iFlowTechnicalNamesInvolvedToPolling));
        return "%s/index.html#/message-monitor/%s/%s?%s".formatted(
            garravanToolFrontendUrl,
            agent.getSystemId(),
            StringUtils.isNotBlank(runtimeLocationId) ? runtimeLocationId + "-all-default" : "all-default",
            String.join("&", queryParts)
        );
    }

    /**
     * Computed from the current time on each call, so the two 55-minute windows in one polling
     * pass can differ slightly.
     */
    private Date shiftDateTo55MinutesBackFromNow() {
        return DateUtils.addMinutes(new Date(), -55);
    }
}
