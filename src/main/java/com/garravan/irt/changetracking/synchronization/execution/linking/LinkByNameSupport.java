/*
 * Finds the objects a synchronization run touched and links them, parent to child, to the latest
 * non-deleted objects named in their additional data. getChangedObjects collects, for each
 * requested type, the created ids and the right element of each updated pair from the
 * CttSynchronizationResult, then loads those objects through the DAO, scoped to the agent and its
 * organization. linkByNames loads every candidate target of the target types once and indexes them
 * by type and name or external id. It then resolves each listed reference against that index and
 * writes each link through the DAO. Callers pass the first method's result as the parents of the
 * second; both methods keep no state.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Shared step of the linkers: links the objects that a synchronization created or updated to the
 * latest objects they name in their additional data (linkedTrackedObjectNames).
 */
public final class LinkByNameSupport {

    private LinkByNameSupport() {
    }

    /**
     * Ids of the objects of the given types created or given a new version in this run (all latest
     * objects of the types when rebuilding is forced).
     */
    public static List<TrackedObject> getChangedObjects(TrackedObjectDao trackedObjectDao, CttSynchronizationResult result, Agent agent,
                                                        Collection<TrackedObjectType> objectTypes) {
        List<String> ids = new ArrayList<>();
        for (TrackedObjectType objectType : objectTypes) {
            CttSynchronizationResultItem item = result.getObjectInfoByObjectType(objectType);
            if (item != null) {
                ids.addAll(item.getCreatedObjectIds());
                // Updated objects contribute only the right element of their pair, so only that id
                // is searched for.
                item.getUpdatedObjectIds().stream().map(Pair::getRight).forEach(ids::add);
            }
        }
        // With nothing changed and no forced rebuild no query runs at all; with a forced rebuild
        // an empty id list still goes on to the search.
        if (ids.isEmpty() && !result.isRebuildLinksForcefully()) {
            return new ArrayList<>();
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setObjectTypes(new ArrayList<>(objectTypes));
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        // On a forced rebuild the id filter is left off, so every latest non-deleted object of the
        // types for this agent comes back, not just the changed ones.
        if (!result.isRebuildLinksForcefully()) {
            searchCriteria.setTrackedObjectIds(ids);
        }
        return trackedObjectDao.searchByCriteria(searchCriteria, true);
    }

    /**
     * Adds a parent-to-child link from each object to every latest object it names. Returns the
     * links added.
     */
    public static List<TrackedObjectToTrackedObjectLink> linkByNames(TrackedObjectDao trackedObjectDao, Agent agent, List<TrackedObject> parents,
                                                                     Set<TrackedObjectType> targetTypes) {
        List<TrackedObjectToTrackedObjectLink> links = new ArrayList<>();
        // Empty parents return before the target query, so callers may pass a filtered list
        // without checking it first.
        if (parents.isEmpty()) {
            return links;
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setObjectTypes(new ArrayList<>(targetTypes));
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        // Keys are the object type, a "|" and then a name or an external id, so a reference can
        // hit a target by either value as long as the type matches.
        Map<String, TrackedObject> targetsByTypeAndName = new HashMap<>();
        for (TrackedObject target : trackedObjectDao.searchByCriteria(searchCriteria, true)) {
            // put replaces: of two targets with the same type and name, the one later in the
            // search result wins, and a name key also replaces an external-id key stored by an
            // earlier target.
            targetsByTypeAndName.put(target.getObjectType() + "|" + target.getName(), target);
            if (target.getExternalId() != null) {
                // putIfAbsent lets an external id fill only a free key, so it never displaces a
                // name or external id already indexed.
                targetsByTypeAndName.putIfAbsent(target.getObjectType() + "|" + target.getExternalId(), target);
            }
        }
        for (TrackedObject parent : parents) {
            for (TrackedObject.AdditionalData.LinkToTrackedObjectByName linkByName : parent.getDeserializedAdditionalData().getLinkedTrackedObjectNames()) {
                TrackedObject target = targetsByTypeAndName.get(linkByName.getObjectType() + "|" + linkByName.getName());
                // Unknown references and references that resolve to the parent itself are skipped
                // without a link and without an error.
                if (target == null || target.getId().equals(parent.getId())) {
                    continue;
                }
                TrackedObjectToTrackedObjectLink link = new TrackedObjectToTrackedObjectLink(parent.getId(), target.getId());
                // Each link is written at once and also collected, so callers get exactly the
                // links stored in this call.
                trackedObjectDao.addLinkToTrackedObject(link, true);
                links.add(link);
            }
        }
        return links;
    }
}
