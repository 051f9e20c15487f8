/*
 * Answers read queries for tracked objects, mostly by building a TrackedObjectSearchCriteria,
 * passing it to the DAO search and then optionally filling payloads, tags and parent ids through
 * the initialization service. The lookups differ in whether they throw, return null or fall back
 * when nothing or only deleted versions match. They also differ in whether the batchMode flag is
 * passed on or fixed to false. Link-based lookups first read link rows for the given ids, then
 * load the objects on the other side of those links.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.dto.TrackedObjectInitializationParameters;
import com.garravan.irt.dao.exception.ApplicationDaoException;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Read-side lookups of tracked objects. "Last version" is the version without a successor
 * (nextVersionId is null), deleted or not; "latest not deleted" additionally excludes deleted
 * objects.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectSearchService {

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    /**
     * Tags are filled in place on the returned list only when initTags is set, using the
     * organization id taken from the criteria.
     */
    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean initTags, boolean batchMode) {
        log.debug("#searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean initTags, boolean batchMode): {}, {}, {}", trackedObjectSearchCriteria, initTags, batchMode);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (initTags) {
            trackedObjectModelInitializationService.initTags(trackedObjects, trackedObjectSearchCriteria.getOrganizationId(), batchMode);
        }
        return trackedObjects;
    }

    /**
     * Null when the organization has no object with this id.
     */
    public TrackedObject getObjectByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        log.debug("#getObjectByIdAndOrganizationId(String id, String organizationId, boolean batchMode): {}, {}, {}", id, organizationId, batchMode);
        // Plain pass-through; no payload, tags or parent ids are filled on the result.
        return trackedObjectDao.getByIdAndOrganizationId(id, organizationId, batchMode);
    }

    /**
     * The object with the ids of its parent objects, plus the payload and tags when the parameters
     * ask for them. Null when the organization has no object with this id.
     */
    public TrackedObject getObjectByIdWithLinkedObjects(
        String id,
        String organizationId,
        TrackedObjectInitializationParameters trackedObjectInitializationParameters,
        boolean batchMode
    ) {
        log.debug("#getObjectByIdWithLinkedObjects(String id, String organizationId, TrackedObjectInitializationParameters trackedObjectInitializationParameters, boolean batchMode): {}, {}, {}, {}",
            id, organizationId, trackedObjectInitializationParameters, batchMode);
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (trackedObject == null) {
            return null;
        }
        // Reads the links where this object is the child and collects the parent side. The list is
        // empty, not null, when there are no links, and it is built as a mutable ArrayList before
        // being set on the object.
        List<String> parentIds = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(
                Collections.singletonList(trackedObject.getId()),
                batchMode
            ).stream()
            .map(TrackedObjectToTrackedObjectLink::getParentObjectId)
            .collect(Collectors.toCollection(ArrayList::new));
        trackedObject.setParentObjectIds(parentIds);
        // Payload and tags are filled independently, each only when its flag is set, on the same
        // instance that is returned.
        if (trackedObjectInitializationParameters.isInitPayload()) {
            trackedObjectModelInitializationService.initPayload(trackedObject, batchMode);
        }
        if (trackedObjectInitializationParameters.isInitTags()) {
            trackedObjectModelInitializationService.initTags(Collections.singletonList(trackedObject), organizationId, batchMode);
        }
        return trackedObject;
    }

    public TrackedObject getByIdWithInitializedPayloadAndThrowExceptionIfNotFoundOrDeleted(String id, String organizationId) {
        log.debug("#getByIdWithInitializedPayloadAndThrowExceptionIfNotFoundOrDeleted(String id, String organizationId): {}, {}", id, organizationId);
        // Always runs outside batch mode; this flag is used for both the lookup and the payload
        // load.
        boolean batchMode = false;
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        // Missing and deleted objects are rejected with different messages before the payload is
        // loaded, so a deleted object never gets its payload filled here.
        if (trackedObject == null) {
            throw new ApplicationDaoException(String.format("Tracked object with id %s wasn't found", id));
        }
        if (trackedObject.isDeleted()) {
            throw new ApplicationDaoException(String.format("Tracked object %s with id %s is deleted", trackedObject.getName(), id));
        }
        trackedObjectModelInitializationService.initPayload(trackedObject, batchMode);
        return trackedObject;
    }

    /**
     * The version of the group that has no successor. Throws when the group has none.
     */
    public TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId) {
        log.debug("#getLastVersionOfObjectByGroupId(String groupId, String organizationId): {}, {}", groupId, organizationId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .groupIds(Collections.singletonList(groupId))
            .isActualVersion(true)
            .build();
        // With isActualVersion set, the search returns versions without a successor; if several
        // match, the first in the DAO's order is returned.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
        if (CollectionUtils.isEmpty(trackedObjects)) {
            throw new ApplicationDaoException(String.format("Last version of tracked object with group id %s wasn't found", groupId));
        }
        return trackedObjects.get(0);
    }

    /**
     * Throws when no object of this name, type and agent exists.
     */
    public TrackedObject getLastVersionOfObjectByNameTypeAndAgentId(String name, TrackedObjectType objectType, String agentId, String organizationId) {
        // Passes returnNullIfNotFound=false and batchMode=false, so an empty search result throws.
        return getLastVersionOfObjectByNameTypeAndAgentId(name, objectType, agentId, organizationId, false, false);
    }

    /**
     * When several groups share the name (an object deleted and created again), the last version
     * that is not deleted wins.
     */
    public TrackedObject getLastVersionOfObjectByNameTypeAndAgentId(
        String name,
        TrackedObjectType objectType,
        String agentId,
        String organizationId,
        boolean returnNullIfNotFound,
        boolean batchMode
    ) {
        log.debug("#getLastVersionOfObjectByNameTypeAndAgentId(String name, TrackedObjectType objectType, String agentId, String organizationId, boolean returnNullIfNotFound, boolean batchMode): {}, {}, {}, {}, {}, {}",
            name, objectType, agentId, organizationId, returnNullIfNotFound, batchMode);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .agentId(agentId)
            .objectNames(Collections.singletonList(name))
            .objectTypes(Collections.singletonList(objectType))
            .isActualVersion(true)
            .build();
        // Only actual versions are searched, deleted ones included, which is why the not-deleted
        // filter below is needed.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(trackedObjects)) {
            if (returnNullIfNotFound) {
                return null;
            }
            throw new ApplicationDaoException(String.format("Last version of %s %s wasn't found", objectType, name));
        }
        // Example: results [v4 of group G1, deleted; v2 of group G2, alive] return the G2 version.
        // When every result is deleted, the first result is returned anyway rather than null.
        return trackedObjects.stream()
            .filter(trackedObject -> !trackedObject.isDeleted())
            .findFirst()
            .orElse(trackedObjects.get(0));
    }

    public TrackedObject getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
        String name,
        TrackedObjectType objectType,
        String agentId,
        String organizationId
    ) {
        log.debug("#getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(String name, TrackedObjectType objectType, String agentId, String organizationId): {}, {}, {}, {}",
            name, objectType, agentId, organizationId);
        // useAliveActualVersion excludes deleted versions in the query itself, so unlike the
        // overload above there is no fallback to a deleted version. An empty result gives null,
        // and several results give the first.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .agentId(agentId)
            .objectNames(Collections.singletonList(name))
            .objectTypes(Collections.singletonList(objectType))
            .useAliveActualVersion()
            .build();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
        return CollectionUtils.isEmpty(trackedObjects) ? null : trackedObjects.get(0);
    }

    /**
     * Latest not deleted iFlows of the agent.
     */
    public List<TrackedObject> getCpiIFlows(String agentId, String organizationId, boolean batchMode) {
        log.debug("#getCpiIFlows(String agentId, String organizationId, boolean batchMode): {}, {}, {}", agentId, organizationId, batchMode);
        // No name filter is set, so every alive actual CPI_IFLOW version of the agent is returned.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .agentId(agentId)
            .objectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW))
            .useAliveActualVersion()
            .build();
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * The latest not deleted configuration object linked as child to the iFlow; null when there is
     * none.
     */
    public TrackedObject getIFlowConfigurationTrackedObject(TrackedObject iFlowTrackedObject, boolean batchMode) {
        log.debug("#getIFlowConfigurationTrackedObject(TrackedObject iFlowTrackedObject, boolean batchMode): {}, {}", iFlowTrackedObject, batchMode);
        // Only children of type CPI_IFLOW_CONFIGURATION are requested; if several are linked, the
        // first in the DAO's order is returned.
        List<TrackedObject> iFlowConfigurations = trackedObjectDao.getLatestNotDeletedChildObjectsByIdsAndObjectTypes(
            Collections.singletonList(iFlowTrackedObject.getId()),
            Collections.singletonList(TrackedObjectType.CPI_IFLOW_CONFIGURATION),
            batchMode
        );
        return CollectionUtils.isEmpty(iFlowConfigurations) ? null : iFlowConfigurations.get(0);
    }

    public List<TrackedObjectShortInfo> getLatestNotDeletedParentObjectsByChildIdAndObjectTypes(
        String childId,
        List<TrackedObjectType> parentObjectTypes,
        boolean batchMode
    ) {
        // Works in two steps: first the link rows for this child whose parent has one of the given
        // types, then the short info of those parents. distinct keeps a parent linked more than
        // once from being looked up twice.
        List<String> parentIds = trackedObjectDao.getTrackedObjectLinksByChildIdsAndParentObjectTypes(
                Collections.singletonList(childId), parentObjectTypes, batchMode
            ).stream()
            .map(TrackedObjectToTrackedObjectLink::getParentObjectId)
            .distinct()
            .collect(Collectors.toList());
        return trackedObjectDao.getLatestNotDeletedTrackedObjectShortInfoListByIds(parentIds, batchMode);
    }

    public List<TrackedObjectShortInfo> getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(
        String parentId,
        List<TrackedObjectType> childObjectTypes,
        boolean batchMode
    ) {
        // Mirrors the parent lookup above, collecting the child side of links whose child has one
        // of the given types.
        List<String> childIds = trackedObjectDao.getTrackedObjectLinksByParentIdsAndChildObjectTypes(
                Collections.singletonList(parentId), childObjectTypes, batchMode
            ).stream()
            .map(TrackedObjectToTrackedObjectLink::getChildObjectId)
            .distinct()
            .collect(Collectors.toList());
        return trackedObjectDao.getLatestNotDeletedTrackedObjectShortInfoListByIds(childIds, batchMode);
    }

    /**
     * Not deleted children of the given objects, of the given types. Of the children found in one
     * group only the one with the highest revision is kept.
     */
    public List<TrackedObject> getNotDeletedChildObjectsByIdsAndObjectTypesAndKeepLatestObjectsInEachGroup(
        List<String> ids,
        List<TrackedObjectType> childObjectTypes,
        boolean batchMode
    ) {
        // LinkedHashMap keeps groups in the order their first child appears in the DAO result.
        Map<String, TrackedObject> groupIdToLatestChild = new LinkedHashMap<>();
        // Deleted children are dropped before grouping, so a deleted newer revision never hides an
        // alive older one. The merge keeps the incoming child only when its revision is strictly
        // higher; on a tie the child seen first stays. Example: group G with revisions 2, 5, 5
        // keeps the first revision-5 child.
        trackedObjectDao.getChildObjectsByIdsAndObjectTypes(ids, childObjectTypes, batchMode).stream()
            .filter(childObject -> !childObject.isDeleted())
            .forEach(childObject -> groupIdToLatestChild.merge(
                childObject.getGroupId(),
                childObject,
                (first, second) -> Comparator.comparingInt(TrackedObject::getRevision).compare(second, first) > 0 ? second : first
            ));
        // Returns one child per group; children of different parents that share a group still
        // collapse into one entry.
        return new ArrayList<>(groupIdToLatestChild.values());
    }
}
