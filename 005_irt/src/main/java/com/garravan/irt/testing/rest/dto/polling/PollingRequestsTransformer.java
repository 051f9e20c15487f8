/*
 * Turns a global polling request into a tree of UI objects: the global request, its agent polling
 * requests, each agent's integration object polling requests, and under those the recording
 * request and test run polling requests. Agent requests hold only ids of integration object
 * requests, which are resolved through the injected cache, and ids that resolve to null are
 * dropped. A PollingResultsFilter is passed down the tree. It decides which recording request and
 * test run results are kept at the lowest level, and at the top it only sets the filtered flag.
 * Each source list is copied into a new ArrayList before it is streamed.
 */
package com.garravan.irt.testing.rest.dto.polling;

import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.testing.polling.IntegrationObjectPollingCache;
import com.garravan.irt.testing.polling.model.GlobalPollingRequest;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Spring bean; Lombok generates a constructor taking the final cache field, and Spring injects the
 * cache through it.
 */
@Component
@RequiredArgsConstructor
public class PollingRequestsTransformer {

    /**
     * Used only to look up integration object polling requests by the ids stored in each agent
     * polling request; it is only read here, never written.
     */
    private final IntegrationObjectPollingCache integrationObjectPollingCache;

    /**
     * Convenience overload that applies no filtering.
     */
    public GlobalPollingRequestForUI prepareDataForUI(GlobalPollingRequest globalPollingRequest) {
        // A fresh filter has a null integrationObjectId, empty id lists and both skip flags false,
        // so every recording request and test run result is kept and filtered comes out false.
        return prepareDataForUI(globalPollingRequest, new PollingResultsFilter());
    }

    /**
     * Builds the whole UI tree for one global request and hands pollingResultsFilter unchanged to
     * each integration object request conversion. A null list from any getter passed to copy makes
     * the ArrayList constructor throw NullPointerException, which fails the whole call.
     */
    public GlobalPollingRequestForUI prepareDataForUI(GlobalPollingRequest globalPollingRequest, PollingResultsFilter pollingResultsFilter) {
        // Each agent's integration object ids go through the cache, unresolved ones are skipped,
        // and the rest are converted by the overload below. The filtered flag is true only when
        // the filter has an integrationObjectId, and that id is not compared against anything in
        // this method. getDeserializedAdditionalData is called once for each of the two agent
        // fields read from it.
        return GlobalPollingRequestForUI.builder()
            .status(globalPollingRequest.getStatus())
            .ignoreMessagesCache(globalPollingRequest.isIgnoreMessagesCache())
            .reason(globalPollingRequest.getReason())
            .finished(globalPollingRequest.isFinished())
            .errorMessage(globalPollingRequest.getErrorMessage())
            .pollingRequestId(globalPollingRequest.getPollingRequestId())
            .organizationId(globalPollingRequest.getOrganizationId())
            .username(globalPollingRequest.getUsername())
            .agentPollingRequests(copy(globalPollingRequest.getAgentPollingRequests()).stream()
                .map(agentPollingRequest ->
                    AgentPollingRequestForUI.builder()
                        .status(agentPollingRequest.getStatus())
                        .ignoreMessagesCache(agentPollingRequest.isIgnoreMessagesCache())
                        .reason(agentPollingRequest.getReason())
                        .finished(agentPollingRequest.isFinished())
                        .errorMessage(agentPollingRequest.getErrorMessage())
                        .entityType(agentPollingRequest.getEntityType())
                        .entityId(agentPollingRequest.getEntityId())
                        .ownerGlobalPoolingRequestId(agentPollingRequest.getOwnerGlobalPoolingRequestId())
                        .agent(AgentDataForUI.builder()
                            .id(agentPollingRequest.getAgent().getId())
                            .systemId(agentPollingRequest.getAgent().getSystemId())
                            .platform(agentPollingRequest.getAgent().getPlatform())
                            .integrationSuite(agentPollingRequest.getAgent().isIntegrationSuite())
                            .urlRemovingDefaultPortIfNecessary(agentPollingRequest.getAgent().getUrlRemovingDefaultPortIfNecessary())
                            .openMessagesViaDispatcher(agentPollingRequest.getAgent().getDeserializedAdditionalData().isOpenMessagesViaDispatcher())
                            .defaultRuntimeLocationId(agentPollingRequest.getAgent().getDeserializedAdditionalData().getDefaultRuntimeLocationId())
                            .itspacesPrefix(agentPollingRequest.getAgent().getItspacesPrefix())
                            .build()
                        )
                        .integrationObjectPollingRequests(copy(agentPollingRequest.getIntegrationObjectPollingRequestIds()).stream()
                            .map(integrationObjectPollingCache::get)
                            .filter(Objects::nonNull)
                            .map(integrationObjectPollingRequest -> prepareDataForUI(integrationObjectPollingRequest, pollingResultsFilter))
                            .collect(Collectors.toList())
                        )
                        .useNewPollingStrategyForProRegressionTestRuns(agentPollingRequest.isUseNewPollingStrategyForProRegressionTestRuns())
                        .build()
                )
                .collect(Collectors.toList())
            )
            .startTime(globalPollingRequest.getStartTime())
            .endTime(globalPollingRequest.getEndTime())
            .duration(globalPollingRequest.getDuration())
            .timePassed(globalPollingRequest.getTimePassed())
            .filtered(!pollingResultsFilter.isEmpty())
            .overview(globalPollingRequest.buildOverview())
            .build();
    }

    /**
     * Converts one integration object polling request and applies the filter only to its recording
     * request and test run results; the filter's integrationObjectId plays no part here.
     * adviceEntityList and progressLogs get new lists through copy, while notFoundRunStepIds,
     * pollingStatistics and skippedMessageEntryPollingRequests are passed on without that step.
     */
    public IntegrationObjectPollingRequestForUI prepareDataForUI(IntegrationObjectPollingRequest integrationObjectPollingRequest, PollingResultsFilter pollingResultsFilter) {
        // A recording request result survives only if skipRecordingRequestPollingResults is false
        // and recordingRequestIds is either empty or contains the id of its recording request.
        // Test run results follow the same rule with skipTestRunPollingResults and testRunIds.
        // Example: with recordingRequestIds [r1] and the skip flag false, results for r1 are kept
        // and results for r2 are dropped; with the skip flag true every recording result is
        // dropped, whatever the ids. Each kept result keeps only the id and title of its recording
        // request or test run as a GeneralShortInfo, and its entity type becomes a string through
        // toString.
        return IntegrationObjectPollingRequestForUI.builder()
            .status(integrationObjectPollingRequest.getStatus())
            .ignoreMessagesCache(integrationObjectPollingRequest.isIgnoreMessagesCache())
            .reason(integrationObjectPollingRequest.getReason())
            .finished(integrationObjectPollingRequest.isFinished())
            .errorMessage(integrationObjectPollingRequest.getErrorMessage())
            .entityType(integrationObjectPollingRequest.getEntityType())
            .entityId(integrationObjectPollingRequest.getEntityId())
            .ownerGlobalPoolingRequestId(integrationObjectPollingRequest.getOwnerGlobalPoolingRequestId())
            .integrationObject(integrationObjectPollingRequest.getIntegrationObject())
            .adviceEntityList(copy(integrationObjectPollingRequest.getAdviceEntityList()))
            .progressLogs(copy(integrationObjectPollingRequest.getProgressLogs()))
            .recordingRequestPollingRequests(copy(integrationObjectPollingRequest.getRecordingRequestPollingRequests()).stream()
                .filter(recordingRequestPollingRequest -> !pollingResultsFilter.isSkipRecordingRequestPollingResults()
                    && (
                    pollingResultsFilter.getRecordingRequestIds().isEmpty()
                        || pollingResultsFilter.getRecordingRequestIds().contains(recordingRequestPollingRequest.getRecordingRequest().getId())
                )
                )
                .map(recordingRequestPollingRequest ->
                    RecordingRequestPollingRequestForUI.builder()
                        .status(recordingRequestPollingRequest.getStatus())
                        .ignoreMessagesCache(recordingRequestPollingRequest.isIgnoreMessagesCache())
                        .reason(recordingRequestPollingRequest.getReason())
                        .finished(recordingRequestPollingRequest.isFinished())
                        .errorMessage(recordingRequestPollingRequest.getErrorMessage())
                        .entityType(recordingRequestPollingRequest.getEntityType().toString())
                        .entityId(recordingRequestPollingRequest.getEntityId())
                        .ownerGlobalPoolingRequestId(recordingRequestPollingRequest.getOwnerGlobalPoolingRequestId())
                        .entityCreationDate(recordingRequestPollingRequest.getEntityCreationDate())
                        .countOfRequiredForPollingMessagesOrGroups(recordingRequestPollingRequest.getCountOfRequiredForPollingMessagesOrGroups())
                        .countOfPolledMessagesOrGroups(recordingRequestPollingRequest.getCountOfPolledMessagesOrGroups())
                        .messageEntryPollingRequestsSize(recordingRequestPollingRequest.getMessageEntryPollingRequestsSize())
                        .pollingStatistics(recordingRequestPollingRequest.getPollingStatistics())
                        .notFoundRunStepIds(recordingRequestPollingRequest.getNotFoundRunStepIds())
                        .recordingRequest(new GeneralShortInfo(
                            recordingRequestPollingRequest.getRecordingRequest().getId(),
                            recordingRequestPollingRequest.getRecordingRequest().getEntityTitle()
                        ))
                        .build()
                )
                .collect(Collectors.toList())
            )
            .testRunPollingRequests(copy(integrationObjectPollingRequest.getTestRunPollingRequests()).stream()
                .filter(recordingRequestPollingRequest -> !pollingResultsFilter.isSkipTestRunPollingResults()
                    && (
                    pollingResultsFilter.getTestRunIds().isEmpty()
                        || pollingResultsFilter.getTestRunIds().contains(recordingRequestPollingRequest.getTestRun().getId())
                )
                )
                .map(testRunPollingRequest ->
                    TestRunPollingRequestForUI.builder()
                        .status(testRunPollingRequest.getStatus())
                        .ignoreMessagesCache(testRunPollingRequest.isIgnoreMessagesCache())
                        .reason(testRunPollingRequest.getReason())
                        .finished(testRunPollingRequest.isFinished())
                        .errorMessage(testRunPollingRequest.getErrorMessage())
                        .entityType(testRunPollingRequest.getEntityType().toString())
                        .entityId(testRunPollingRequest.getEntityId())
                        .ownerGlobalPoolingRequestId(testRunPollingRequest.getOwnerGlobalPoolingRequestId())
                        .entityCreationDate(testRunPollingRequest.getEntityCreationDate())
                        .countOfRequiredForPollingMessagesOrGroups(testRunPollingRequest.getCountOfRequiredForPollingMessagesOrGroups())
                        .countOfPolledMessagesOrGroups(testRunPollingRequest.getCountOfPolledMessagesOrGroups())
                        .messageEntryPollingRequestsSize(testRunPollingRequest.getMessageEntryPollingRequestsSize())
                        .pollingStatistics(testRunPollingRequest.getPollingStatistics())
                        .notFoundRunStepIds(testRunPollingRequest.getNotFoundRunStepIds())
                        .testRun(new GeneralShortInfo(
                            testRunPollingRequest.getTestRun().getId(),
                            testRunPollingRequest.getTestRun().getEntityTitle()
                        ))
                        .build()
                )
                .collect(Collectors.toList())
            )
            .skippedMessageEntryPollingRequests(integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests())
            .totalCountOfTestRunResults(integrationObjectPollingRequest.getTotalCountOfTestRunResults())
            .countOfProcessedRootMessageEntries(integrationObjectPollingRequest.getCountOfProcessedRootMessageEntries())
            .countOfSkippedRootMessageEntries(integrationObjectPollingRequest.getCountOfSkippedRootMessageEntries())
            .useNewPollingStrategyForProRegressionTestRuns(integrationObjectPollingRequest.isUseNewPollingStrategyForProRegressionTestRuns())
            .urlOfAgentToConnect(integrationObjectPollingRequest.getUrlOfAgentToConnect())
            .hasGroupsWhichNeedsToBeTestedWithAggregator(integrationObjectPollingRequest.isHasGroupsWhichNeedsToBeTestedWithAggregator())
            .hasGroupsWhichWereTestedWithoutAggregator(integrationObjectPollingRequest.isHasGroupsWhichWereTestedWithoutAggregator())
            .integrationObjectPollingRequestId(integrationObjectPollingRequest.getIntegrationObjectPollingRequestId())
            .urlToGarravanCpiMessageBrowser(integrationObjectPollingRequest.getUrlToGarravanCpiMessageBrowser())
            .build();
    }

    /**
     * Shallow copy: the new ArrayList holds the same element objects, so only the list itself is
     * separate from the source. A null argument makes the ArrayList constructor throw
     * NullPointerException.
     */
    private <T> List<T> copy(List<T> list) {
        return new ArrayList<>(list);
    }

}
