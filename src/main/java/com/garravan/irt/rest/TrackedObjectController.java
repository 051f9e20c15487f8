/*
 * Serves an organization's tracked objects and starts and reads agent synchronizations. Reads go
 * through TrackedObjectSearchService, then through the parent's substituteChangeByValue, before
 * they are returned. startSynchronization runs nothing itself: it sends a message with the agent,
 * the organization and a CttSynchronizationRequest as headers to a Camel route, and returns at
 * once. getSynchronizationResult then reads two Hazelcast maps, from agent id to synchronization
 * id and from that id to its result, so progress is visible only while the pipeline keeps both
 * maps filled.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.dto.TrackedObjectInitializationParameters;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.TrackedObjectsRequest;
import com.hazelcast.core.HazelcastInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Tracked objects (CTT) of the caller's organization, with changeBy showing the IRT user name, and
 * the synchronization of an agent's tracked objects through the CTT synchronization pipeline.
 */
@Slf4j
@RestController
@RequestMapping("/api/ctt")
public class TrackedObjectController extends TrackedObjectAbstractController {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgentSearchService agentSearchService;
    /**
     * Camel producer used only to hand synchronization requests to the pipeline route.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Cluster-wide store of running synchronizations; this controller only reads from it.
     */
    private final HazelcastInstance hazelcastInstance;

    public TrackedObjectController(UserSearchService userSearchService, UserDao userDao, TrackedObjectSearchService trackedObjectSearchService,
                                   AgentSearchService agentSearchService, ProducerTemplate producerTemplate, HazelcastInstance hazelcastInstance) {
        // The parent keeps userSearchService and userDao; this class uses them through
        // userSearchService and substituteChangeByValue.
        super(userSearchService, userDao);
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.agentSearchService = agentSearchService;
        this.producerTemplate = producerTemplate;
        this.hazelcastInstance = hazelcastInstance;
    }

    @GetMapping(value = "/tracked-object/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getTrackedObject(@PathVariable String id) {
        log.debug("GET /api/ctt/tracked-object/{}", id);
        // The organization comes from the current user, so the lookup is scoped to the caller's
        // organization and not to anything in the path.
        String organizationId = userSearchService.retrieveOrganizationId();
        // Loads the linked objects and initialises the tags, so the answer carries both.
        TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdWithLinkedObjects(id, organizationId,
            TrackedObjectInitializationParameters.builder().initTags(true).build(), false);
        // A null result becomes an ApplicationException rather than an answer with empty data.
        if (trackedObject == null) {
            throw new ApplicationException(String.format("Tracked object with id %s wasn't found", id));
        }
        // Replaces the stored changeBy with the user name for display, after the lookup and before
        // the object leaves the controller.
        substituteChangeByValue(trackedObject, organizationId);
        return ResponseDto.create().data(trackedObject);
    }

    /**
     * The last versions of the agent's objects that match the table filter.
     */
    @PostMapping(value = "/agent/{agentId}/tracked-objects/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto searchTrackedObjects(@PathVariable String agentId, @RequestBody TrackedObjectsRequest trackedObjectsRequest) {
        log.debug("POST /api/ctt/agent/{}/tracked-objects/search Request body: {}", agentId, trackedObjectsRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setAgentId(agentId);
        // Restricts the result to the last version of each object, so older versions do not show
        // up as extra rows.
        criteria.setIsLastObjects(true);
        TrackedObjectFilter trackedObjectFilter = trackedObjectsRequest.toTrackedObjectFilter(organizationId);
        trackedObjectFilter.wrapParams();
        criteria.setTrackedObjectFilter(trackedObjectFilter);
        List<TrackedObject> trackedObjects = trackedObjectSearchService.searchByCriteria(criteria, true, false);
        substituteChangeByValue(trackedObjects, organizationId);
        return ResponseDto.create().data(trackedObjects);
    }

    /**
     * Asks the pipeline to synchronize the agent's objects (all registries when none are given).
     * The pipeline runs asynchronously and assigns the synchronization id itself (a request covered
     * by a running one gets that one's id), so the running synchronization is read through
     * {@link #getSynchronizationResult(String)}.
     */
    @PostMapping(value = "/agent/{agentId}/synchronization", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto startSynchronization(@PathVariable String agentId,
                                            @RequestParam(required = false, defaultValue = "") List<RegistryType> registryTypes,
                                            @RequestParam(defaultValue = "false") boolean synchronizeForcibly) {
        // When the registryTypes parameter is absent, the empty default binds an empty list, and
        // createRequest receives that empty list.
        log.debug("POST /api/ctt/agent/{}/synchronization registryTypes={}, synchronizeForcibly={}", agentId, registryTypes, synchronizeForcibly);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The returned agent is discarded; the call runs before anything is sent, so whatever it
        // raises stops the request there.
        agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequest(registryTypes);
        synchronizationRequest.setAgentId(agentId);
        synchronizationRequest.setSynchronizeTrackedObjectsForcibly(synchronizeForcibly);
        // The headers carry all the data: the route gets a null body and must read the agent, the
        // organization and the request from these three keys.
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", agentId);
        headers.put("organizationId", organizationId);
        headers.put("synchronizationRequest", synchronizationRequest);
        producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, null, headers);
        // The answer carries only a fixed message and no synchronization id; callers poll
        // getSynchronizationResult to see progress.
        return ResponseDto.create().message("Synchronization is requested");
    }

    /**
     * The running synchronization of the agent (its id, stage and progress per object type); null
     * data when none is running, as the pipeline drops a result when its run finishes.
     */
    @GetMapping(value = "/agent/{agentId}/synchronization", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getSynchronizationResult(@PathVariable String agentId) {
        log.debug("GET /api/ctt/agent/{}/synchronization", agentId);
        // Checks the agent against the caller's organization before either map is read.
        agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, userSearchService.retrieveOrganizationId());
        // First map: agent id to the id of its current synchronization, or null when none is
        // recorded.
        String synchronizationId = hazelcastInstance.<String, String>getMap("cttAgentSynchronizations").get(agentId);
        // Second map: synchronization id to its result. A missing id short-circuits to null data
        // without a second lookup, and an id whose result has been dropped also gives null.
        CttSynchronizationResult synchronizationResult = synchronizationId == null ? null
            : hazelcastInstance.<String, CttSynchronizationResult>getMap("cttAgentSynchronizationResults").get(synchronizationId);
        return ResponseDto.create().data(synchronizationResult);
    }
}
