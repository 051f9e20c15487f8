/*
 * Forwards Event Mesh browsing and metadata requests for an agent. Every endpoint adds the
 * caller's organization id from the user service and returns the service result directly as the
 * body, with no ResponseDto wrapper. Peeking messages goes through the browser, queue and
 * subscription metadata through the CRUD service, and virtual queues through the transformer
 * service.
 */
package com.garravan.irt.rest;

import com.garravan.integration.cpi.entity.event_mesh.QueueMetadata;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.monitoring.eventmesh.infrastructure.listener.EventMeshBrowser;
import com.garravan.irt.rest.publicapi.v1.dto.eventMesh.EventMeshBrowseRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.eventMesh.EventMeshBrowseResponseV1;
import com.garravan.irt.service.eventmesh.EventMeshTransformerService;
import com.garravan.irt.testing.eventmesh.application.EventMeshCrudService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/event-mesh")
@RequiredArgsConstructor
public class EventMeshController {

    private final EventMeshCrudService eventMeshCrudService;
    private final EventMeshBrowser eventMeshBrowser;
    private final EventMeshTransformerService eventMeshTransformerService;
    private final UserSearchService userSearchService;

    @PostMapping(value = "/peek-messages")
    @ResponseStatus(HttpStatus.OK)
    public EventMeshBrowseResponseV1 peekMessages(@RequestBody EventMeshBrowseRequestV1 eventMeshBrowseRequest) {
        log.debug("POST /api/event-mesh/peek-messages, Request body: {}", eventMeshBrowseRequest);
        return eventMeshBrowser.peekMessages(eventMeshBrowseRequest.getQueue(), eventMeshBrowseRequest.getAgentId(), userSearchService.retrieveOrganizationId());
    }

    @GetMapping(value = "/agents/{agentId}/queues/metadata")
    @ResponseStatus(HttpStatus.OK)
    public List<QueueMetadata> getAllQueuesMetadata(@PathVariable String agentId) {
        log.debug("GET /api/event-mesh//agents/{}/queues/metadata", agentId);
        return eventMeshCrudService.getAllQueuesMetadata(agentId, userSearchService.retrieveOrganizationId());
    }

    @GetMapping(value = "/agents/{agentId}/subscriptions/metadata")
    @ResponseStatus(HttpStatus.OK)
    public List<SubscriptionMetadata> getAllSubscriptionsMetadata(@PathVariable String agentId) {
        log.debug("GET /api/event-mesh/agents/{}/subscriptions/metadata", agentId);
        return eventMeshCrudService.getAllSubscriptionsMetadata(agentId, userSearchService.retrieveOrganizationId());
    }

    @GetMapping(value = "/agents/{agentId}/virtual-queues")
    @ResponseStatus(HttpStatus.OK)
    public List<TrackedObject> getAllVirtualQueues(@PathVariable String agentId) {
        log.debug("GET /api/event-mesh/agents/{}/virtual-queues", agentId);
        return eventMeshTransformerService.getVirtualTopics(agentId, userSearchService.retrieveOrganizationId());
    }
}
