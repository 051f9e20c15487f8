/*
 * Turns a check-messages request into a tree of polling requests: global, then agent, then
 * integration object, then one entity request per recording request or test run.
 * createAndRegisterGlobalPollingRequest builds and stores the tree, and pollGlobalPollingRequest
 * walks it object by object. Integration object requests live in IntegrationObjectPollingCache,
 * and agent requests hold only their ids, so object state is always read through the cache. The
 * Hazelcast map of global requests is shared by creation, polling, the covering check and the
 * status merge. Polling re-reads the map between objects, so a NEED_TO_CANCEL written to the
 * stored copy stops the objects that remain.
 */
package com.garravan.irt.testing.polling;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.polling.cpi.CpiIFlowPollingService;
import com.garravan.irt.testing.polling.model.AbstractEntityPollingRequest;
import com.garravan.irt.testing.polling.model.AbstractPollingRequest;
import com.garravan.irt.testing.polling.model.AgentPollingRequest;
import com.garravan.irt.testing.polling.model.CheckMessagesRequest;
import com.garravan.irt.testing.polling.model.CheckMessagesRequest.SkippedGlobalPollingRequestsRegistrationStrategy;
import com.garravan.irt.testing.polling.model.GlobalPollingRequest;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.RecordingRequestPollingRequest;
import com.garravan.irt.testing.polling.model.TestRunPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

/**
 * Builds global polling requests (agent -> integration object -> recording requests / test runs),
 * keeps them in the Hazelcast map "globalPollingRequests" and runs them on the
 * WS_POLLING_GLOBAL_ROUTE consumer. A recording request or test run already polled by another
 * unfinished global request is skipped and that request is recorded as covering.
 */
@Slf4j
@Service("wsPollingService")
@RequiredArgsConstructor
public class WsPollingService {

    /**
     * Map keyed by global polling request id. Creation, polling and updateGlobalPollingRequestsMap
     * read and write it, and the covering check scans all of its values.
     */
    private static final String GLOBAL_POLLING_REQUESTS_MAP = "globalPollingRequests";

    private final RecordingRequestDao recordingRequestDao;
    private final TestRunDao testRunDao;
    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    /**
     * Agent requests keep only the ids of their object requests, so every status check and roll-up
     * looks the objects up here.
     */
    private final IntegrationObjectPollingCache integrationObjectPollingCache;
    private final CpiIFlowPollingService cpiIFlowPollingService;
    private final HazelcastInstance hazelcastInstance;

    /**
     * Loads the requested recording requests and test runs within the organization and groups them
     * by agent and integration object. Each entity already open in another unfinished request is
     * marked skipped. Object requests are cached and rolled up per agent before the global outcome
     * is decided. The request is put in the map only at the end, so the covering check never finds
     * the request that is being built. Empty id lists skip their lookups and leave the request
     * with no agents.
     */
    public GlobalPollingRequest createAndRegisterGlobalPollingRequest(CheckMessagesRequest checkMessagesRequest, String organizationId, String username) {
        log.debug("#createAndRegisterGlobalPollingRequest: request={}, organizationId={}, username={}", checkMessagesRequest, organizationId, username);
        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap(GLOBAL_POLLING_REQUESTS_MAP);
        GlobalPollingRequest globalPollingRequest = new GlobalPollingRequest(UUID.randomUUID().toString(), organizationId, username);
        globalPollingRequest.setIgnoreMessagesCache(checkMessagesRequest.isIgnoreMessagesCache());

        List<RecordingRequest> recordingRequests = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(checkMessagesRequest.getRecordingRequestIds())) {
            RecordingRequestSearchCriteria criteria = new RecordingRequestSearchCriteria(organizationId);
            criteria.setRecordingRequestIds(checkMessagesRequest.getRecordingRequestIds());
            recordingRequests.addAll(recordingRequestDao.searchByCriteria(criteria, false));
        }
        List<TestRun> testRuns = new ArrayList<>();
        // Test runs can be selected directly and by testing template run, and both searches add to
        // the same list.
        if (CollectionUtils.isNotEmpty(checkMessagesRequest.getTestRunIds()) || CollectionUtils.isNotEmpty(checkMessagesRequest.getTestingTemplateRunIds())) {
            if (CollectionUtils.isNotEmpty(checkMessagesRequest.getTestRunIds())) {
                TestRunSearchCriteria criteria = new TestRunSearchCriteria(organizationId);
                criteria.setTestRunIds(checkMessagesRequest.getTestRunIds());
                testRuns.addAll(testRunDao.searchByCriteria(criteria));
            }
            if (CollectionUtils.isNotEmpty(checkMessagesRequest.getTestingTemplateRunIds())) {
                TestRunSearchCriteria criteria = new TestRunSearchCriteria(organizationId);
                criteria.setTestingTemplateRunIds(checkMessagesRequest.getTestingTemplateRunIds());
                testRuns.addAll(testRunDao.searchByCriteria(criteria));
            }
        }

        // agent id -> integration object id -> polling request
        Map<String, Map<String, IntegrationObjectPollingRequest>> requestsByAgent = new LinkedHashMap<>();
        // LinkedHashMap keeps agents and objects in the order they are first met, and that order
        // becomes the polling order. A recording request gives its agent through its deserialized
        // additional data, and a test run gives its test system agent.
        for (RecordingRequest recordingRequest : recordingRequests) {
            IntegrationObjectPollingRequest integrationObjectPollingRequest = getOrCreateIntegrationObjectPollingRequest(
                requestsByAgent, globalPollingRequest, checkMessagesRequest,
                recordingRequest.getDeserializedAdditionalData().getAgentId(), recordingRequest.getAgentObjectId(), organizationId
            );
            RecordingRequestPollingRequest pollingRequest = new RecordingRequestPollingRequest(globalPollingRequest.getPollingRequestId(), recordingRequest);
            // The skip check runs before the entity joins its object request, so a skipped entity
            // is still listed and keeps its reason.
            skipIfCoveredByAnotherGlobalPollingRequest(pollingRequest, globalPollingRequest, globalPollingRequestsMap);
            integrationObjectPollingRequest.getRecordingRequestPollingRequests().add(pollingRequest);
        }
        for (TestRun testRun : testRuns) {
            IntegrationObjectPollingRequest integrationObjectPollingRequest = getOrCreateIntegrationObjectPollingRequest(
                requestsByAgent, globalPollingRequest, checkMessagesRequest, testRun.getTestSystemAgentId(), testRun.getTestObjectId(), organizationId
            );
            TestRunPollingRequest pollingRequest = new TestRunPollingRequest(globalPollingRequest.getPollingRequestId(), testRun);
            skipIfCoveredByAnotherGlobalPollingRequest(pollingRequest, globalPollingRequest, globalPollingRequestsMap);
            integrationObjectPollingRequest.getTestRunPollingRequests().add(pollingRequest);
        }

        for (Map.Entry<String, Map<String, IntegrationObjectPollingRequest>> entry : requestsByAgent.entrySet()) {
            // Each agent is loaded once per group, within the organization, and its URL is copied
            // onto every object request of that agent.
            Agent agent = agentDao.getByIdAndOrganizationId(entry.getKey(), organizationId);
            AgentPollingRequest agentPollingRequest = new AgentPollingRequest(globalPollingRequest.getPollingRequestId(), agent);
            agentPollingRequest.setIgnoreMessagesCache(checkMessagesRequest.isIgnoreMessagesCache());
            for (IntegrationObjectPollingRequest integrationObjectPollingRequest : entry.getValue().values()) {
                integrationObjectPollingRequest.setUrlOfAgentToConnect(agent.getUrlRemovingDefaultPortIfNecessary());
                // Example: an object whose only recording request was skipped as covered, and
                // which has no test runs, gives true and is finished as SKIPPED.
                boolean nothingToPoll = integrationObjectPollingRequest.getRecordingRequestPollingRequests().stream().allMatch(AbstractPollingRequest::isFinished)
                    && integrationObjectPollingRequest.getTestRunPollingRequests().stream().allMatch(AbstractPollingRequest::isFinished);
                if (nothingToPoll) {
                    finish(integrationObjectPollingRequest, WsPollingStatus.SKIPPED, "All recording requests and test runs are polled by other polling requests");
                }
                // Every object request is cached, skipped ones included, so the agent roll-up and
                // later polling can find it by id.
                integrationObjectPollingCache.put(integrationObjectPollingRequest);
                agentPollingRequest.getIntegrationObjectPollingRequestIds().add(integrationObjectPollingRequest.getIntegrationObjectPollingRequestId());
            }
            globalPollingRequest.getAgentPollingRequests().add(agentPollingRequest);
            // Rolling up now lets an agent whose objects were all skipped finish as SKIPPED before
            // polling starts, and the global check below relies on that.
            aggregateResultsForAgentPollingRequest(agentPollingRequest);
        }

        // allMatch is true on an empty list, so a request that found no recording requests or test
        // runs at all also ends up here.
        boolean nothingToPoll = globalPollingRequest.getAgentPollingRequests().stream().allMatch(AbstractPollingRequest::isFinished);
        if (nothingToPoll) {
            globalPollingRequest.setStatus(WsPollingStatus.SKIPPED);
            globalPollingRequest.setFinished(true);
            globalPollingRequest.setEndTime(new Date());
            SkippedGlobalPollingRequestsRegistrationStrategy strategy = checkMessagesRequest.getSkippedGlobalPollingRequestsRegistrationStrategy();
            // The error is thrown only when nothing was found. Example: ids that match no records
            // give no agents and no covering ids, so THROW_AN_ERROR throws. If everything was
            // skipped because other requests cover it, the covering ids are not empty and the
            // skipped request is still registered.
            if (strategy == SkippedGlobalPollingRequestsRegistrationStrategy.THROW_AN_ERROR && globalPollingRequest.getCoveringGlobalPollingRequestIds().isEmpty()) {
                throw new ApplicationException("Nothing to poll: no recording requests or test runs found for the request");
            }
            // The skipped request is returned without being put in the map, although its object
            // requests are already in the cache.
            if (strategy == SkippedGlobalPollingRequestsRegistrationStrategy.DO_NOT_REGISTER) {
                return globalPollingRequest;
            }
        }
        // Storing it does not start polling here. The map copy is what the route consumer and
        // later covering checks read.
        globalPollingRequestsMap.put(globalPollingRequest.getPollingRequestId(), globalPollingRequest);
        return globalPollingRequest;
    }

    /**
     * Consumer of WS_POLLING_GLOBAL_ROUTE: polls every integration object of every agent in turn.
     * A failure of one object is kept on its request and the others go on.
     */
    public void pollGlobalPollingRequest(@Body GlobalPollingRequest initialGlobalPollingRequest) {
        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap(GLOBAL_POLLING_REQUESTS_MAP);
        String pollingRequestId = initialGlobalPollingRequest.getPollingRequestId();
        // The stored copy is preferred over the message body because it carries statuses written
        // after the request was sent, such as a cancellation. The body is used only when the map
        // has no entry.
        GlobalPollingRequest globalPollingRequest = globalPollingRequestsMap.getOrDefault(pollingRequestId, initialGlobalPollingRequest);
        // Only INITIAL moves to IN_PROGRESS, so a NEED_TO_CANCEL that is already set is kept and
        // stops each object below.
        if (globalPollingRequest.getStatus() == WsPollingStatus.INITIAL) {
            globalPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
        }
        updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);

        // The loop walks the agent list of the copy read above. Later reassignments of
        // globalPollingRequest do not change what is iterated.
        for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
            for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                // Re-read before each object, so a cancellation stored while earlier objects were
                // polled is seen before the next object starts.
                globalPollingRequest = globalPollingRequestsMap.getOrDefault(pollingRequestId, globalPollingRequest);
                IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
                // Objects missing from the cache, or finished earlier (for example, skipped at
                // creation), are passed over without polling.
                if (integrationObjectPollingRequest == null || integrationObjectPollingRequest.isFinished()) {
                    continue;
                }
                if (isCancelRequested(globalPollingRequest, agentPollingRequest, integrationObjectPollingRequest)) {
                    cancel(integrationObjectPollingRequest);
                    continue;
                }
                pollIntegrationObject(agentPollingRequest.getAgent(), integrationObjectPollingRequest);
            }
            // Rolled up after each agent, so its status is set as soon as its last object
            // finishes.
            aggregateResultsForAgentPollingRequest(agentPollingRequest);
        }

        // The final state is set on the latest stored copy. The status is CANCELED only if the
        // global request itself was marked NEED_TO_CANCEL. Failed objects still leave it
        // COMPLETED, and their failure shows on the agent and object levels.
        globalPollingRequest = globalPollingRequestsMap.getOrDefault(pollingRequestId, globalPollingRequest);
        globalPollingRequest.setFinished(true);
        globalPollingRequest.setEndTime(new Date());
        globalPollingRequest.setStatus(globalPollingRequest.getStatus() == WsPollingStatus.NEED_TO_CANCEL ? WsPollingStatus.CANCELED : WsPollingStatus.COMPLETED);
        summarizePollingResults(globalPollingRequest);
        globalPollingRequestsMap.put(pollingRequestId, globalPollingRequest);
    }

    /**
     * Always finishes the object request and never throws, so one object's failure does not stop
     * the loop in pollGlobalPollingRequest. The outcome is FAILED for a non-CPI agent, SKIPPED for
     * types other than IFLOW and CHAIN, FAILED with the exception message when anything throws,
     * and otherwise COMPLETED or CANCELED.
     */
    private void pollIntegrationObject(Agent agent, IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        // Read before the try, so the error log in the catch can name the object.
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        integrationObjectPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
        try {
            if (!agent.getPlatform().isCpi()) {
                finish(integrationObjectPollingRequest, WsPollingStatus.FAILED, "Polling is supported for Cloud Integration agents only");
                return;
            }
            if (integrationObject.getObjectType() != IntegrationObjectType.IFLOW && integrationObject.getObjectType() != IntegrationObjectType.CHAIN) {
                finish(integrationObjectPollingRequest, WsPollingStatus.SKIPPED,
                    "Messages of %s objects are received without polling".formatted(integrationObject.getObjectType()));
                return;
            }
            cpiIFlowPollingService.checkAndPollMessages(agent, integrationObjectPollingRequest);
            // Entities the CPI service left open are closed here. Only IN_PROGRESS becomes
            // COMPLETED, so a status set during the call, such as FAILED or CANCELED, is kept.
            for (AbstractEntityPollingRequest entityPollingRequest : entityPollingRequests(integrationObjectPollingRequest)) {
                if (!entityPollingRequest.isFinished()) {
                    entityPollingRequest.setFinished(true);
                    if (entityPollingRequest.getStatus() == WsPollingStatus.IN_PROGRESS) {
                        entityPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                    }
                }
            }
            // A cancellation that reached the object during the call makes the outcome CANCELED
            // instead of COMPLETED.
            WsPollingStatus status = integrationObjectPollingRequest.getStatus() == WsPollingStatus.CANCELED
                || integrationObjectPollingRequest.getStatus() == WsPollingStatus.NEED_TO_CANCEL
                ? WsPollingStatus.CANCELED
                : WsPollingStatus.COMPLETED;
            finish(integrationObjectPollingRequest, status, null);
        } catch (Exception ex) {
            log.error("Polling failed for integration object {}", integrationObject.getId(), ex);
            integrationObjectPollingRequest.setErrorMessage(ExceptionUtils.getMessage(ex));
            integrationObjectPollingRequest.logProgress(Level.ERROR, "Polling failed: " + ExceptionUtils.getMessage(ex));
            finish(integrationObjectPollingRequest, WsPollingStatus.FAILED, ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * Sets the time figures; the counts of the integration objects are read live from the cache.
     */
    public void summarizePollingResults(GlobalPollingRequest globalPollingRequest) {
        // While the request is still running there is no end time, so the duration equals the time
        // passed so far. Example: started 10:00:00, ended 10:00:30 and summarized 10:01:00 gives a
        // duration of 30000 ms and a time passed of 60000 ms. A start time must be set.
        Date end = globalPollingRequest.getEndTime() != null ? globalPollingRequest.getEndTime() : new Date();
        long duration = end.getTime() - globalPollingRequest.getStartTime().getTime();
        globalPollingRequest.setDuration(duration);
        globalPollingRequest.setTimePassed(new Date().getTime() - globalPollingRequest.getStartTime().getTime());
    }

    /**
     * An agent request is finished once all its integration object requests are; it is CANCELED
     * if one was canceled, FAILED if one failed, otherwise COMPLETED.
     */
    public void aggregateResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest) {
        // Object ids missing from the cache are dropped. An agent whose ids all miss therefore
        // counts as finished and COMPLETED, because allMatch on an empty list is true and the
        // SKIPPED branch needs a non-empty list.
        List<IntegrationObjectPollingRequest> integrationObjectPollingRequests = agentPollingRequest.getIntegrationObjectPollingRequestIds().stream()
            .map(integrationObjectPollingCache::get)
            .filter(Objects::nonNull)
            .toList();
        // While any object is open the agent is left untouched, and a later call rolls it up.
        if (!integrationObjectPollingRequests.stream().allMatch(AbstractPollingRequest::isFinished)) {
            return;
        }
        agentPollingRequest.setFinished(true);
        // Checks run in order of precedence: CANCELED, then FAILED, then SKIPPED. Example: objects
        // SKIPPED and COMPLETED give COMPLETED, SKIPPED and FAILED give FAILED, and only an
        // all-skipped set gives SKIPPED.
        if (integrationObjectPollingRequests.stream().anyMatch(request -> request.getStatus() == WsPollingStatus.CANCELED)) {
            agentPollingRequest.setStatus(WsPollingStatus.CANCELED);
        } else if (integrationObjectPollingRequests.stream().anyMatch(request -> request.getStatus() == WsPollingStatus.FAILED)) {
            agentPollingRequest.setStatus(WsPollingStatus.FAILED);
        } else if (!integrationObjectPollingRequests.isEmpty()
            && integrationObjectPollingRequests.stream().allMatch(request -> WsPollingStatus.isSkippedOrSkippedAsDuplicate(request.getStatus()))) {
            agentPollingRequest.setStatus(WsPollingStatus.SKIPPED);
        } else {
            agentPollingRequest.setStatus(WsPollingStatus.COMPLETED);
        }
    }

    /**
     * Pushes a status down the whole tree. The global status is always overwritten, while the
     * agent, object and entity levels change only while they are unfinished.
     */
    public void setStatusToGlobalPollingRequest(GlobalPollingRequest globalPollingRequest, WsPollingStatus status) {
        globalPollingRequest.setStatus(status);
        globalPollingRequest.getAgentPollingRequests().forEach(agentPollingRequest -> setStatusToAgentPollingRequest(agentPollingRequest, status));
    }

    /**
     * The objects are visited even when the agent is finished; their own finished check then
     * blocks the change.
     */
    public void setStatusToAgentPollingRequest(AgentPollingRequest agentPollingRequest, WsPollingStatus status) {
        if (!agentPollingRequest.isFinished()) {
            agentPollingRequest.setStatus(status);
        }
        agentPollingRequest.getIntegrationObjectPollingRequestIds().stream()
            .map(integrationObjectPollingCache::get)
            .filter(Objects::nonNull)
            .forEach(integrationObjectPollingRequest -> setStatusToIntegrationObjectPollingRequest(integrationObjectPollingRequest, status));
    }

    /**
     * A finished object keeps its status, and so do all of its entities.
     */
    public void setStatusToIntegrationObjectPollingRequest(IntegrationObjectPollingRequest integrationObjectPollingRequest, WsPollingStatus status) {
        if (integrationObjectPollingRequest.isFinished()) {
            return;
        }
        integrationObjectPollingRequest.setStatus(status);
        entityPollingRequests(integrationObjectPollingRequest).forEach(entityPollingRequest ->
            setStatusToAbstractEntityPollingRequest(entityPollingRequest, status, integrationObjectPollingRequest));
    }

    /**
     * Each change is written to the owning object's progress log with the entity type and owner
     * id.
     */
    public void setStatusToAbstractEntityPollingRequest(AbstractEntityPollingRequest entityPollingRequest, WsPollingStatus status,
                                                        IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        if (entityPollingRequest.isFinished()) {
            return;
        }
        entityPollingRequest.setStatus(status);
        integrationObjectPollingRequest.logProgress("Status of %s %s set to %s".formatted(
            entityPollingRequest.getEntityType(), entityPollingRequest.getOwnerEntity().getId(), status
        ));
    }

    /**
     * Stores the request, keeping a cancellation that reached the stored copy meanwhile.
     */
    public void updateGlobalPollingRequestsMap(GlobalPollingRequest globalPollingRequest, IMap<String, GlobalPollingRequest> globalPollingRequestsMap) {
        // Only the global and agent statuses are merged, with agents matched by entity id, and
        // updateStatusIfNecessary decides per pair which status survives. Object state lives in
        // the cache and is not touched here. The incoming request then replaces the stored one.
        GlobalPollingRequest storedGlobalPollingRequest = globalPollingRequestsMap.get(globalPollingRequest.getPollingRequestId());
        if (storedGlobalPollingRequest != null) {
            AbstractPollingRequest.updateStatusIfNecessary(storedGlobalPollingRequest, globalPollingRequest);
            for (AgentPollingRequest storedAgentPollingRequest : storedGlobalPollingRequest.getAgentPollingRequests()) {
                globalPollingRequest.getAgentPollingRequests().stream()
                    .filter(agentPollingRequest -> agentPollingRequest.getEntityId().equals(storedAgentPollingRequest.getEntityId()))
                    .forEach(agentPollingRequest -> AbstractPollingRequest.updateStatusIfNecessary(storedAgentPollingRequest, agentPollingRequest));
            }
        }
        globalPollingRequestsMap.put(globalPollingRequest.getPollingRequestId(), globalPollingRequest);
    }

    /**
     * The integration object is fetched and its request built only the first time an agent and
     * object id pair is seen, and later entities of the same pair share that request. The same
     * object under two agents gets two separate requests.
     */
    private IntegrationObjectPollingRequest getOrCreateIntegrationObjectPollingRequest(
        Map<String, Map<String, IntegrationObjectPollingRequest>> requestsByAgent,
        GlobalPollingRequest globalPollingRequest,
        CheckMessagesRequest checkMessagesRequest,
        String agentId,
        String integrationObjectId,
        String organizationId
    ) {
        return requestsByAgent
            .computeIfAbsent(agentId, key -> new LinkedHashMap<>())
            .computeIfAbsent(integrationObjectId, key -> {
                IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId);
                IntegrationObjectPollingRequest request = new IntegrationObjectPollingRequest(globalPollingRequest.getPollingRequestId(), integrationObject);
                request.setIgnoreMessagesCache(checkMessagesRequest.isIgnoreMessagesCache());
                request.setDebugMode(checkMessagesRequest.isDebugMode());
                return request;
            });
    }

    /**
     * Scans every stored global request of the same organization that is not finished. The entity
     * is covered when any unfinished entity request there has the same owner id, and the first
     * covering request is recorded before the scan stops. Example: test run R, still open in
     * unfinished request A, makes R's new entry SKIPPED with a reason naming A, and A's id is
     * added to the covering ids.
     */
    private void skipIfCoveredByAnotherGlobalPollingRequest(AbstractEntityPollingRequest pollingRequest,
                                                            GlobalPollingRequest globalPollingRequest,
                                                            IMap<String, GlobalPollingRequest> globalPollingRequestsMap) {
        String entityId = pollingRequest.getOwnerEntity().getId();
        for (GlobalPollingRequest otherGlobalPollingRequest : globalPollingRequestsMap.values()) {
            if (otherGlobalPollingRequest.isFinished() || !otherGlobalPollingRequest.getOrganizationId().equals(globalPollingRequest.getOrganizationId())) {
                continue;
            }
            boolean covered = otherGlobalPollingRequest.getAgentPollingRequests().stream()
                .flatMap(agentPollingRequest -> agentPollingRequest.getIntegrationObjectPollingRequestIds().stream())
                .map(integrationObjectPollingCache::get)
                .filter(Objects::nonNull)
                .flatMap(request -> entityPollingRequests(request).stream())
                .anyMatch(other -> !other.isFinished() && other.getOwnerEntity().getId().equals(entityId));
            if (covered) {
                pollingRequest.setStatus(WsPollingStatus.SKIPPED);
                pollingRequest.setFinished(true);
                pollingRequest.setReason("Already polled by polling request " + otherGlobalPollingRequest.getPollingRequestId());
                globalPollingRequest.getCoveringGlobalPollingRequestIds().add(otherGlobalPollingRequest.getPollingRequestId());
                return;
            }
        }
    }

    /**
     * The agent check uses the agents of the global copy just re-read from the map, matched by
     * entity id. The agent from the loop comes from the first copy and would not show a
     * cancellation stored later.
     */
    private boolean isCancelRequested(GlobalPollingRequest globalPollingRequest, AgentPollingRequest agentPollingRequest,
                                      IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        return globalPollingRequest.getStatus() == WsPollingStatus.NEED_TO_CANCEL
            || globalPollingRequest.getAgentPollingRequests().stream()
            .anyMatch(stored -> stored.getEntityId().equals(agentPollingRequest.getEntityId()) && stored.getStatus() == WsPollingStatus.NEED_TO_CANCEL)
            || integrationObjectPollingRequest.getStatus() == WsPollingStatus.NEED_TO_CANCEL;
    }

    /**
     * Entities already finished keep their status, and the object ends CANCELED with a reason
     * either way.
     */
    private void cancel(IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        entityPollingRequests(integrationObjectPollingRequest).forEach(entityPollingRequest -> {
            if (!entityPollingRequest.isFinished()) {
                entityPollingRequest.setStatus(WsPollingStatus.CANCELED);
                entityPollingRequest.setFinished(true);
            }
        });
        finish(integrationObjectPollingRequest, WsPollingStatus.CANCELED, "Polling canceled by request");
    }

    /**
     * Shared end step for every outcome. The reason is stored and logged only when one is given,
     * so a plain completion leaves no reason. The total counts test run entities only: two test
     * runs that polled 3 and 2 give 5, and recording requests add nothing.
     */
    private static void finish(IntegrationObjectPollingRequest integrationObjectPollingRequest, WsPollingStatus status, String reason) {
        integrationObjectPollingRequest.setStatus(status);
        integrationObjectPollingRequest.setFinished(true);
        if (reason != null) {
            integrationObjectPollingRequest.setReason(reason);
            integrationObjectPollingRequest.logProgress(reason);
        }
        integrationObjectPollingRequest.setTotalCountOfTestRunResults(integrationObjectPollingRequest.getTestRunPollingRequests().stream()
            .mapToInt(AbstractEntityPollingRequest::getCountOfPolledMessagesOrGroups)
            .sum());
    }

    /**
     * Returns a new list, recording requests first and then test runs, so callers can iterate or
     * extend it without changing the request's own lists.
     */
    private static List<AbstractEntityPollingRequest> entityPollingRequests(IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        List<AbstractEntityPollingRequest> entityPollingRequests = new ArrayList<>(integrationObjectPollingRequest.getRecordingRequestPollingRequests());
        entityPollingRequests.addAll(integrationObjectPollingRequest.getTestRunPollingRequests());
        return entityPollingRequests;
    }
}
