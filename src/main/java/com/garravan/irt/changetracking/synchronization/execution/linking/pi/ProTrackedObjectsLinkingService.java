/*
 * Links the PI repository and integration directory objects changed in the synchronization to the
 * objects they name. It can also link given transport objects to their content. The type set is
 * derived from each type's registry, then serves both for finding changed parents and as the
 * target types. The number of stored links is only logged.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.pi;

import com.garravan.irt.changetracking.synchronization.execution.linking.LinkByNameSupport;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Links the PI objects created or updated by a synchronization to the objects they name (channels to systems, ICOs to channels and interfaces, ...), and the synchronized transports to their content.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;

    public void buildLinksBetweenTrackedObjects(CttSynchronizationResult synchronizationResult, Agent agent, Set<String> linkedTransportTrackedObjectIds) {
        Set<TrackedObjectType> proTypes = EnumSet.noneOf(TrackedObjectType.class);
        // Every type whose registryType is REPOSITORY or INTEGRATION_DIRECTORY is taken, so new
        // enum constants of these registries join automatically.
        for (TrackedObjectType objectType : TrackedObjectType.values()) {
            if (objectType.registryType() == com.garravan.irt.common.model.enumeration.RegistryType.REPOSITORY
                || objectType.registryType() == com.garravan.irt.common.model.enumeration.RegistryType.INTEGRATION_DIRECTORY) {
                proTypes.add(objectType);
            }
        }
        List<TrackedObject> changedObjects = LinkByNameSupport.getChangedObjects(trackedObjectDao, synchronizationResult, agent, proTypes);
        // Null or empty transport ids leave the parents as the changed objects alone.
        if (linkedTransportTrackedObjectIds != null && !linkedTransportTrackedObjectIds.isEmpty()) {
            // The list is copied so that adding transports never modifies the list returned by
            // getChangedObjects in place.
            changedObjects = new ArrayList<>(changedObjects);
            com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria searchCriteria =
                new com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria(agent.getOrganizationId());
            // Transports are searched by id and organization only, with no agent, type, latest or
            // deleted filter, so the given ids alone decide which objects are added.
            searchCriteria.setTrackedObjectIds(new ArrayList<>(linkedTransportTrackedObjectIds));
            changedObjects.addAll(trackedObjectDao.searchByCriteria(searchCriteria, true));
        }
        // Transports act only as parents; their references still resolve only to objects of the PI
        // types.
        List<TrackedObjectToTrackedObjectLink> links = LinkByNameSupport.linkByNames(trackedObjectDao, agent, changedObjects, proTypes);
        log.debug("{} links were built between PI objects of agent {}", links.size(), agent.getSystemId());
    }
}
