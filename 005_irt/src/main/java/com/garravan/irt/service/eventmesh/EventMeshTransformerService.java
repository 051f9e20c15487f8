/*
 * Builds virtual tracked objects for the event mesh topics of an agent. After the agent is checked
 * against the organization, all of its subscriptions are fetched and their topic patterns are
 * deduplicated. One topic virtual object is then created per distinct pattern.
 */
package com.garravan.irt.service.eventmesh;

import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectsFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.testing.eventmesh.application.EventMeshCrudService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class EventMeshTransformerService {

    private final EventMeshCrudService eventMeshCrudService;
    private final AgentSearchService agentSearchService;

    public List<TrackedObject> getVirtualTopics(String agentId, String organizationId) {
        log.debug("#getVirtualTopics: agentId={}, organizationId={}", agentId, organizationId);
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        return createTopicTrackedObjects(agent);
    }

    /**
     * Collecting the patterns into a set means subscriptions that share a topic pattern yield a
     * single object. The order of the returned list follows the set, so it is not guaranteed.
     */
    private List<TrackedObject> createTopicTrackedObjects(Agent agent) {
        List<SubscriptionMetadata> allSubscriptions = eventMeshCrudService.getAllSubscriptionsMetadata(
            agent.getId(),
            agent.getOrganizationId()
        );
        Set<String> topics = allSubscriptions.stream()
            .map(SubscriptionMetadata::getTopicPattern)
            .collect(Collectors.toSet());
        return topics.stream()
            .map(topic -> CpiTrackedObjectsFactory.createTopicVirtualObject(topic, agent))
            .toList();
    }
}
