/*
 * Exposes REST endpoints under /api/polling that start message polling for recording requests,
 * test runs and testing template runs, report its progress and results, and cancel it at several
 * levels. Global polling requests are held in the Hazelcast map "globalPollingRequests", keyed by
 * polling request id. Agent requests inside them refer by id to integration object polling
 * requests kept in IntegrationObjectPollingCache, and those hold the per-test-run and
 * per-recording-request entries. Each read goes through getGlobalPollingRequest, which checks the
 * caller's organization, aggregates unfinished agent results and summarizes them, and then through
 * mergeGlobalPollingRequestIfNecessary, which fills skipped entity entries with results from the
 * covering global requests.
 */
package com.garravan.irt.testing.rest;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.service.TestRunSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.polling.IntegrationObjectPollingCache;
import com.garravan.irt.testing.polling.WsPollingService;
import com.garravan.irt.testing.polling.model.AbstractEntityPollingRequest;
import com.garravan.irt.testing.polling.model.AgentPollingRequest;
import com.garravan.irt.testing.polling.model.CancelPollingRequestRequest;
import com.garravan.irt.testing.polling.model.CheckMessagesRequest;
import com.garravan.irt.testing.polling.model.GlobalPollingRequest;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.RecordingRequestPollingRequest;
import com.garravan.irt.testing.polling.model.TestRunPollingRequest;
import com.garravan.irt.testing.rest.dto.polling.PollingRequestsTransformer;
import com.garravan.irt.testing.rest.dto.polling.PollingResultsFilter;
import com.garravan.irt.testing.rest.publicapi.v1.dto.polling.GlobalPollingRequestUIDataV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.polling.PollMessagesAndResultsRequestV1;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.common.jobs.Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE;
import static com.garravan.irt.common.model.enumeration.EntityType.RECORDING_REQUEST;
import static com.garravan.irt.common.model.enumeration.EntityType.TEST_RUN;
import static com.garravan.irt.common.model.enumeration.TestCaseType.BASELINE;
import static com.garravan.irt.testing.polling.model.CheckMessagesRequest.SkippedGlobalPollingRequestsRegistrationStrategy.THROW_AN_ERROR;
import static com.garravan.irt.testing.polling.model.WsPollingStatus.NEED_TO_CANCEL;
import static com.garravan.irt.testing.polling.model.WsPollingStatus.SKIPPED;
import static com.garravan.irt.testing.polling.model.WsPollingStatus.SKIPPED_AS_DUPLICATE;

/**
 * Lombok builds the constructor from the final fields below, so adding a dependency only needs a
 * new final field.
 */
@Slf4j
@RestController
@RequestMapping("/api/polling")
@RequiredArgsConstructor
public class PollingController {

    private final RecordingRequestDao recordingRequestDao;
    private final TestRunSearchService testRunSearchService;
    private final WsPollingService wsPollingService;
    private final PollingRequestsTransformer pollingRequestsTransformer;
    private final UserSearchService userSearchService;
    private final ProducerTemplate producerTemplate;
    /**
     * Supplies the "globalPollingRequests" map, which every handler here looks up by name on each
     * call rather than holding it in a field.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * Holds the integration object polling requests: agent requests are resolved through get(id),
     * and the results and active endpoints search it with findByIntegrationObjectId.
     */
    private final IntegrationObjectPollingCache integrationObjectPollingCache;

    /**
     * Expands the request into recording request ids, registers a global polling request, hands
     * unfinished ones to the Camel polling route, and returns UI data for the registered request,
     * merged with covering requests when there are any.
     */
    @PostMapping(value = "/poll-messages", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto pollMessages(@RequestBody PollMessagesAndResultsRequestV1 request) {
        log.info("POST /api/polling/poll-messages, Request body: {}", request);
        // The organization id scopes both test run and recording request searches and is stored as
        // the owner of the new global request, which later lookups compare against.
        String organizationId = userSearchService.retrieveOrganizationId();

        // Runs before the expansion below, so the debug limits apply to the ids as the client sent
        // them, not to the recording requests added from test runs.
        validateDebugMode(request);

        // Turns the given test runs, plus the baseline test runs of the given template runs, into
        // their recording requests. For example, testRunIds [t1] and a template run s1 with
        // baseline runs b1 and b2 search recording requests for [t1, b1, b2].
        if (CollectionUtils.isNotEmpty(request.getTestRunIds()) || CollectionUtils.isNotEmpty(request.getTestingTemplateRunIds())) {
            List<String> baselineTestRunIds = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(request.getTestRunIds())) {
                baselineTestRunIds.addAll(request.getTestRunIds());
            }

            if (CollectionUtils.isNotEmpty(request.getTestingTemplateRunIds())) {
                TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
                testRunSearchCriteria.setTestingTemplateRunIds(new ArrayList<>(request.getTestingTemplateRunIds()));
                // Only BASELINE test runs of the template runs are collected; other test case
                // types in those runs add no recording requests.
                testRunSearchCriteria.setTestCaseType(BASELINE);
                List<TestRun> testRuns = testRunSearchService.searchByCriteria(testRunSearchCriteria);

                baselineTestRunIds.addAll(Utils.getValuesList(testRuns, AbstractEntity::getId));
            }

            RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
            recordingRequestSearchCriteria.setTestRunIds(baselineTestRunIds);

            // The found ids are appended to the request's own list, so that list must be
            // modifiable; the original test run and template run ids are still passed on below as
            // well.
            request.getRecordingRequestIds().addAll(
                Utils.getValuesList(recordingRequestDao.searchByCriteria(
                    recordingRequestSearchCriteria,
                    false
                ), AbstractEntity::getId)
            );
        }

        // Recording request ids only grow during the expansion, so this throws only when all three
        // lists arrived empty.
        if (
            CollectionUtils.isEmpty(request.getRecordingRequestIds())
                && CollectionUtils.isEmpty(request.getTestRunIds())
                && CollectionUtils.isEmpty(request.getTestingTemplateRunIds())
        ) {
            throw new ApplicationException("At least one collection in the request must be not empty.");
        }

        // Fresh copies keep the check request from sharing lists with the request body; debug and
        // cache flags are passed through unchanged.
        CheckMessagesRequest checkMessagesRequest = CheckMessagesRequest.create(
            new ArrayList<>(request.getRecordingRequestIds()),
            new ArrayList<>(request.getTestRunIds()),
            new ArrayList<>(request.getTestingTemplateRunIds()),
            request.isIgnoreMessagesCache(),
            request.isDebugMode(),
            THROW_AN_ERROR
        );

        // The current user name and organization are recorded on the registered request, and the
        // returned object may already be finished.
        GlobalPollingRequest globalPollingRequest = wsPollingService.createAndRegisterGlobalPollingRequest(
            checkMessagesRequest, organizationId, userSearchService.retrieveCurrentUserName()
        );

        // Only an unfinished request is queued on the route, with its id in the
        // "globalPollingRequestId" header; a finished one is answered right away without further
        // polling.
        if (!globalPollingRequest.isFinished()) {
            producerTemplate.sendBodyAndHeader(
                WS_POLLING_GLOBAL_ROUTE.sourceChannel,
                globalPollingRequest,
                "globalPollingRequestId",
                globalPollingRequest.getPollingRequestId()
            );
        }

        // When other global requests cover part of this one, it is reloaded through
        // getGlobalPollingRequest to aggregate and summarize, then merged so the skipped entities
        // show the covering results.
        if (CollectionUtils.isNotEmpty(globalPollingRequest.getCoveringGlobalPollingRequestIds())) {
            GlobalPollingRequest mergedGlobalPollingRequest = getGlobalPollingRequest(globalPollingRequest.getPollingRequestId(), organizationId);
            mergeGlobalPollingRequestIfNecessary(mergedGlobalPollingRequest);
            return ResponseDto.create().data(pollingRequestsTransformer.prepareDataForUI(mergedGlobalPollingRequest));
        }
        return ResponseDto.create().data(pollingRequestsTransformer.prepareDataForUI(globalPollingRequest));
    }

    /**
     * Lists UI data for global polling requests of the caller's organization, either all of them
     * or only those owning entity requests for one integration object.
     */
    @PostMapping(value = "/results", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getGlobalPollingResultsByFilter(@RequestBody PollingResultsFilter filter) {
        log.info("POST /api/polling/results, filter: {}", filter);
        String organizationId = userSearchService.retrieveOrganizationId();
        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");
        List<GlobalPollingRequestUIDataV1> filteredGlobalPollingRequests;

        if (filter.getIntegrationObjectId() == null) {
            // Without an integration object id every global request in the map is scanned, keeping
            // only those of the caller's organization.
            filteredGlobalPollingRequests = globalPollingRequestsMap.values()
                .stream()
                .filter(globalPollingRequest -> globalPollingRequest.getOrganizationId().equals(organizationId))
                .peek(wsPollingService::summarizePollingResults)
                .map(GlobalPollingRequestUIDataV1::buildFromGlobalPollingRequest)
                .collect(Collectors.toList());
        } else {
            // The filter is validated only in this branch; the unfiltered branch ignores all other
            // filter fields.
            filter.validate();
            // Walks the recording request and test run entries of every integration object polling
            // request found for the id, then maps the surviving entries to their owning global
            // requests.
            filteredGlobalPollingRequests = integrationObjectPollingCache.findByIntegrationObjectId(filter.getIntegrationObjectId())
                .stream()
                .flatMap(integrationObjectPollingRequest ->
                    Stream.concat(
                        integrationObjectPollingRequest.getRecordingRequestPollingRequests().stream(),
                        integrationObjectPollingRequest.getTestRunPollingRequests().stream()
                    )
                )
                .filter(entityPollingRequest ->
                    entityPollingRequest.getEntityType() != RECORDING_REQUEST
                        || !filter.isSkipRecordingRequestPollingResults()
                        && (
                        CollectionUtils.isEmpty(filter.getRecordingRequestIds())
                            || filter.getRecordingRequestIds().contains(entityPollingRequest.asRecording().getRecordingRequest().getId())
                    )
                )
                .filter(entityPollingRequest ->
                    entityPollingRequest.getEntityType() != TEST_RUN
                        || !filter.isSkipTestRunPollingResults()
                        && (
                        CollectionUtils.isEmpty(filter.getTestRunIds())
                            || filter.getTestRunIds().contains(entityPollingRequest.asTestRun().getTestRun().getId())
                    )
                )
                .map(AbstractEntityPollingRequest::getOwnerGlobalPoolingRequestId)
                .distinct()
                .map(globalPollingRequestsMap::get)
                .filter(Objects::nonNull)
                .filter(globalPollingRequest -> globalPollingRequest.getOrganizationId().equals(organizationId))
                .peek(wsPollingService::summarizePollingResults)
                .map(GlobalPollingRequestUIDataV1::buildFromGlobalPollingRequest)
                .collect(Collectors.toList());
        }

        return ResponseDto.create().data(filteredGlobalPollingRequests);
    }

    /**
     * Returns UI data for one global request after aggregation, summarization and merging; an
     * unknown id or another organization's request throws "wasn't found".
     */
    @GetMapping(value = "/result/{pollingRequestId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getPollingResult(@PathVariable("pollingRequestId") String pollingRequestId) {
        log.info("GET /api/polling/result/{}", pollingRequestId);
        GlobalPollingRequest globalPollingRequest = getGlobalPollingRequest(pollingRequestId, userSearchService.retrieveOrganizationId());
        mergeGlobalPollingRequestIfNecessary(globalPollingRequest);
        return ResponseDto.create().data(pollingRequestsTransformer.prepareDataForUI(globalPollingRequest));
    }

    /**
     * Same as getPollingResult, but the UI data is built through the given filter.
     */
    @PostMapping(value = "/result/{pollingRequestId}/filter", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getFilteredPollingResult(
        @PathVariable("pollingRequestId") String pollingRequestId,
        @RequestBody PollingResultsFilter filter
    ) {
        log.info("POST /api/polling/result/{}/filter, filter: {}", pollingRequestId, filter);
        // A filter is validated and kept only when it names an integration object; a null filter
        // or one without an integration object id is replaced by a default filter, so its other
        // fields are not applied.
        if (filter != null && filter.getIntegrationObjectId() != null) {
            filter.validate();
        } else {
            filter = new PollingResultsFilter();
        }
        GlobalPollingRequest globalPollingRequest = getGlobalPollingRequest(pollingRequestId, userSearchService.retrieveOrganizationId());
        mergeGlobalPollingRequestIfNecessary(globalPollingRequest);
        return ResponseDto.create().data(pollingRequestsTransformer.prepareDataForUI(globalPollingRequest, filter));
    }

    /**
     * Returns the owner global request id of the first unfinished integration object polling
     * request found for the id, or null data when none is active.
     */
    @GetMapping(value = "/active", produces = "application/json")
    public ResponseDto getActivePollingRequestId(@RequestParam String integrationObjectId) {
        log.info("GET /api/polling/active?integrationObjectId={}", integrationObjectId);
        if (integrationObjectId == null) {
            throw new IllegalArgumentException("Parameter integrationObjectId must be defined!");
        }

        String globalPollingRequestId = integrationObjectPollingCache.findByIntegrationObjectId(integrationObjectId)
            .stream()
            .filter(integrationObjectPollingRequest -> !integrationObjectPollingRequest.isFinished())
            .findFirst()
            .map(IntegrationObjectPollingRequest::getOwnerGlobalPoolingRequestId)
            .orElse(null);

        return ResponseDto.create().data(globalPollingRequestId);
    }

    /**
     * Returns the message entry polling requests of the test run or recording request with the
     * given id inside one global request. Within each integration object request test run entries
     * are checked before recording entries, and the first match in agent order wins.
     */
    @GetMapping(value = "/result/{pollingRequestId}/{testRunOrRecordingRequestId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageEntryPollingRequests(
            @PathVariable("pollingRequestId") String pollingRequestId,
            @PathVariable("testRunOrRecordingRequestId") String testRunOrRecordingRequestId) {
        log.info("GET /api/polling/result/{}/{}", pollingRequestId, testRunOrRecordingRequestId);
        GlobalPollingRequest globalPollingRequest = getGlobalPollingRequest(pollingRequestId, userSearchService.retrieveOrganizationId());
        mergeGlobalPollingRequestIfNecessary(globalPollingRequest);
        for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
            for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
                for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
                    if (testRunPollingRequest.getEntityId().equals(testRunOrRecordingRequestId)) {
                        return ResponseDto.create().data(testRunPollingRequest.getMessageEntryPollingRequestMap().values());
                    }
                }
                for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                    if (recordingRequestPollingRequest.getEntityId().equals(testRunOrRecordingRequestId)) {
                        return ResponseDto.create().data(recordingRequestPollingRequest.getMessageEntryPollingRequestMap().values());
                    }
                }
            }
        }
        // Reached when no agent, integration object or entity entry matches the id.
        throw new ApplicationException(String.format("Can't find message entry polling request for owner entity with id %s. Global polling request id: %s", testRunOrRecordingRequestId, pollingRequestId));
    }

    /**
     * Marks a whole global request, or one agent, integration object, recording request or test
     * run inside it, as NEED_TO_CANCEL and writes the global request back to the map. A null
     * entity type cancels the whole request; otherwise the first entity whose id matches is
     * cancelled.
     */
    @PostMapping(value = "/cancel-polling-request", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelPollingRequest(@RequestBody CancelPollingRequestRequest cancelPollingRequestRequest) {
        log.debug("POST /api/polling/cancel-polling-request. Body: {}", cancelPollingRequestRequest);

        String organizationId = userSearchService.retrieveOrganizationId();
        String pollingRequestId = cancelPollingRequestRequest.getPollingRequestId();
        String entityId = cancelPollingRequestRequest.getEntityId();
        EntityType entityType = cancelPollingRequestRequest.getEntityType();
        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");
        GlobalPollingRequest globalPollingRequest = globalPollingRequestsMap.get(pollingRequestId);
        // Requests of another organization are reported as not found, the same as missing ones.
        if (globalPollingRequest == null || !organizationId.equals(globalPollingRequest.getOrganizationId())) {
            throw new ApplicationException(String.format("Polling result %s wasn't found!", pollingRequestId));
        }

        // Finished requests are never changed and fall through to the error at the end.
        if (!globalPollingRequest.isFinished()) {
            if (entityType == null) {
                wsPollingService.setStatusToGlobalPollingRequest(globalPollingRequest, NEED_TO_CANCEL);
                // The status change is written back to the map so other readers of the map see it.
                wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                return ResponseDto.create().message("Whole polling request will be canceled");
            }

            // Agents are searched in list order; for AGENT only agent ids are compared and the
            // integration object loop below is skipped.
            for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
                if (EntityType.AGENT.equals(entityType)) {
                    if (agentPollingRequest.getAgent().getId().equals(entityId)) {
                        wsPollingService.setStatusToAgentPollingRequest(agentPollingRequest, NEED_TO_CANCEL);
                        wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                        return ResponseDto.create().message("Agent polling request will be canceled");
                    }
                    continue;
                }

                for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                    IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);

                    // For INTEGRATION_OBJECT the id of the integration object itself is compared,
                    // not the id of its polling request.
                    if (EntityType.INTEGRATION_OBJECT.equals(entityType)) {
                        if (integrationObjectPollingRequest.getIntegrationObject().getId().equals(entityId)) {
                            wsPollingService.setStatusToIntegrationObjectPollingRequest(integrationObjectPollingRequest, NEED_TO_CANCEL);
                            wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                            return ResponseDto.create().message("Integration object polling request will be canceled");
                        }
                        continue;
                    }

                    if (EntityType.RECORDING_REQUEST.equals(entityType)) {
                        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                            if (recordingRequestPollingRequest.getRecordingRequest().getId().equals(entityId)) {
                                // The owning integration object request is passed along with the
                                // entity entry being cancelled.
                                wsPollingService.setStatusToAbstractEntityPollingRequest(recordingRequestPollingRequest, NEED_TO_CANCEL, integrationObjectPollingRequest);
                                wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                                return ResponseDto.create().message("Recording request polling request will be canceled");
                            }
                        }
                        continue;
                    }

                    // An unmatched entity type other than the five handled here finds nothing and
                    // ends in the error below.
                    if (EntityType.TEST_RUN.equals(entityType)) {
                        for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
                            if (testRunPollingRequest.getTestRun().getId().equals(entityId)) {
                                wsPollingService.setStatusToAbstractEntityPollingRequest(testRunPollingRequest, NEED_TO_CANCEL, integrationObjectPollingRequest);
                                wsPollingService.updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                                return ResponseDto.create().message("Test run polling request will be canceled");
                            }
                        }
                    }
                }
            }
        }
        // Thrown for finished requests and when no entity of the given type and id is found.
        throw new ApplicationException(String.format("Cannot cancel request by the following parameters: pollingRequestId = %s, entityId = %s, entityType = %s", pollingRequestId, entityId, entityType));
    }

    /**
     * Loads a global request, rejects missing ones and those of another organization, aggregates
     * results for each unfinished agent while the global request is unfinished, and always
     * summarizes before returning it.
     */
    private GlobalPollingRequest getGlobalPollingRequest(String pollingRequestId, String organizationId) {
        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");
        GlobalPollingRequest globalPollingRequest = globalPollingRequestsMap.get(pollingRequestId);
        if (globalPollingRequest == null || !organizationId.equals(globalPollingRequest.getOrganizationId())) {
            throw new ApplicationException(String.format("Polling result %s wasn't found!", pollingRequestId));
        }
        // Finished agents are skipped, and no aggregation runs once the global request is
        // finished, so the summary then uses the stored results.
        if (!globalPollingRequest.isFinished()) {
            for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
                if (agentPollingRequest.isFinished()) {
                    continue;
                }
                wsPollingService.aggregateResultsForAgentPollingRequest(agentPollingRequest);
            }
        }
        wsPollingService.summarizePollingResults(globalPollingRequest);
        return globalPollingRequest;
    }

    /**
     * Copies results from the covering global requests into entity entries of the main request
     * that were skipped because another request polls them. Nothing happens without covering ids.
     */
    private void mergeGlobalPollingRequestIfNecessary(GlobalPollingRequest mainGlobalPollingRequest) {
        if (CollectionUtils.isEmpty(mainGlobalPollingRequest.getCoveringGlobalPollingRequestIds())) {
            return;
        }

        List<GlobalPollingRequest> globalPollingRequests = new ArrayList<>();
        // Each covering request is loaded through getGlobalPollingRequest with the main request's
        // organization, so it is also aggregated and summarized, and a missing one makes the whole
        // call throw.
        for (String pollingRequestId : mainGlobalPollingRequest.getCoveringGlobalPollingRequestIds()) {
            GlobalPollingRequest globalPollingRequest = getGlobalPollingRequest(pollingRequestId, mainGlobalPollingRequest.getOrganizationId());
            globalPollingRequests.add(globalPollingRequest);
        }
        // Both maps are keyed by entity id; if two covering requests poll the same entity, the
        // entry from the later request in the list replaces the earlier one.
        Map<String, TestRunPollingRequest> testRunPollingRequestMap = new HashMap<>();
        Map<String, RecordingRequestPollingRequest> recordingRequestPollingRequestMap = new HashMap<>();
        for (GlobalPollingRequest globalPollingRequest : globalPollingRequests) {
            for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
                for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                    IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);

                    for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
                        testRunPollingRequestMap.put(testRunPollingRequest.getEntityId(), testRunPollingRequest);
                    }
                    for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                        recordingRequestPollingRequestMap.put(recordingRequestPollingRequest.getEntityId(), recordingRequestPollingRequest);
                    }
                }
            }
        }

        // Skipped entity requests that are covered by other global requests take over their results
        for (AgentPollingRequest agentPollingRequest : mainGlobalPollingRequest.getAgentPollingRequests()) {
            for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);

                for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
                    // Only SKIPPED entries with a covering match change, to SKIPPED_AS_DUPLICATE;
                    // an entry already marked that way no longer matches SKIPPED, so it is not
                    // merged again on the same object.
                    if (SKIPPED.equals(testRunPollingRequest.getStatus()) && testRunPollingRequestMap.containsKey(testRunPollingRequest.getEntityId())) {
                        testRunPollingRequest.setStatus(SKIPPED_AS_DUPLICATE);
                        mergeAbstractEntityPollingRequest(testRunPollingRequest, testRunPollingRequestMap.get(testRunPollingRequest.getEntityId()));
                    }
                }
                for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
                    if (SKIPPED.equals(recordingRequestPollingRequest.getStatus()) && recordingRequestPollingRequestMap.containsKey(recordingRequestPollingRequest.getEntityId())) {
                        recordingRequestPollingRequest.setStatus(SKIPPED_AS_DUPLICATE);
                        mergeAbstractEntityPollingRequest(recordingRequestPollingRequest, recordingRequestPollingRequestMap.get(recordingRequestPollingRequest.getEntityId()));
                    }
                }
            }
        }
    }

    /**
     * Takes over the covering entry's counts, statistics and message entries. The message entry
     * map is cleared before putAll, so keys present only in the skipped entry do not survive; for
     * example keys {a, b} merged with {b, c} leave {b, c}.
     */
    private void mergeAbstractEntityPollingRequest(AbstractEntityPollingRequest abstractEntityPollingRequest, AbstractEntityPollingRequest coveringAbstractEntityPollingRequest) {
        abstractEntityPollingRequest.setCountOfPolledMessagesOrGroups(coveringAbstractEntityPollingRequest.getCountOfPolledMessagesOrGroups());
        abstractEntityPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(coveringAbstractEntityPollingRequest.getCountOfRequiredForPollingMessagesOrGroups());
        abstractEntityPollingRequest.setPollingStatistics(coveringAbstractEntityPollingRequest.getPollingStatistics());
        abstractEntityPollingRequest.getMessageEntryPollingRequestMap().clear();
        abstractEntityPollingRequest.getMessageEntryPollingRequestMap().putAll(coveringAbstractEntityPollingRequest.getMessageEntryPollingRequestMap());
    }

    /**
     * Debug mode accepts at most one recording request id or one test run id and no template run
     * ids. For example, recording ids [r1] with no test runs pass, while [r1, r2] or r1 with t1
     * throw. All lists empty also passes here but fails the emptiness check in pollMessages.
     */
    private void validateDebugMode(PollMessagesAndResultsRequestV1 request) {
        if (!request.isDebugMode()) {
            return;
        }

        // The id lists are dereferenced directly here, as they are when copied in pollMessages, so
        // they are expected to be non-null.
        if (!request.getTestingTemplateRunIds().isEmpty()) {
            throw new IllegalArgumentException("It's not possible to use debug mode for polling because test suite run ids are not empty in polling request. Debug is possible only for 1 recording request or 1 test run.");
        }
        if (!request.getRecordingRequestIds().isEmpty() && !request.getTestRunIds().isEmpty()) {
            throw new IllegalArgumentException("It's not possible to use debug mode for polling because both recording request ids and test run ids are defined in polling request. Debug is possible only for 1 recording request or 1 test run.");
        }
        if (request.getRecordingRequestIds().size() > 1) {
            throw new IllegalArgumentException("It's not possible to use debug mode for polling because several recording request ids are defined in polling request. Debug is possible only for 1 recording request or 1 test run.");
        }
        if (request.getTestRunIds().size() > 1) {
            throw new IllegalArgumentException("It's not possible to use debug mode for polling because several test run ids are defined in polling request. Debug is possible only for 1 recording request or 1 test run.");
        }
    }
}
