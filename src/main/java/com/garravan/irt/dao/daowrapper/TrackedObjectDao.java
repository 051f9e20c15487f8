/*
 * Reads and writes tracked objects and the parent-child links between them through
 * TrackedObjectsMapper, getting the mapper from the inherited getMapperWithCurrentContext.
 * Overloads without batchMode fall back to isBatchContext(). Queries over a single id list go
 * through the applyMethodWithStringCollectionArgument helpers. Queries that also send a list of
 * object types go through performPartialOperation, which hands the ids over in sublists and lets a
 * lambda append every sublist's rows to one result list.
 * getLatestNotDeletedChildObjectsByIdsAndObjectTypes builds on getChildObjectsByIdsAndObjectTypes,
 * keeping only current rows and one row per id.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.TrackedObjectProjectionWithAllForeignKeys;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Tracked objects (versions of objects of connected systems) and the links between them.
 */
@Component
@DaoComponent
public class TrackedObjectDao extends AbstractDao<TrackedObjectsMapper> {

    /**
     * The qualifier makes the second argument the bean named batchTrackedObjectsMapper, while the
     * first argument takes the default TrackedObjectsMapper bean.
     */
    public TrackedObjectDao(
        TrackedObjectsMapper mapper,
        @Qualifier("batchTrackedObjectsMapper") TrackedObjectsMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * The one-argument overloads pass isBatchContext(), so they reach the same mapper query as
     * their batchMode forms.
     */
    public TrackedObject getById(String id) {
        return getById(id, isBatchContext());
    }

    public TrackedObject getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    public TrackedObject getByIdAndOrganizationId(String id, String organizationId) {
        return getByIdAndOrganizationId(id, organizationId, isBatchContext());
    }

    public TrackedObject getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria) {
        return searchByCriteria(trackedObjectSearchCriteria, isBatchContext());
    }

    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(trackedObjectSearchCriteria);
    }

    public List<TrackedObjectProjectionWithAllForeignKeys> searchTrackedObjectProjectionWithAllForeignKeysByCriteria(
        TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).searchTrackedObjectProjectionWithAllForeignKeysByCriteria(trackedObjectSearchCriteria);
    }

    /**
     * getObjectsOnPage and getCountOfObjects take the same criteria object, so one page and the
     * total count can be read from a single TrackedObjectPagePaginationSearchCriteria.
     */
    public List<TrackedObject> getObjectsOnPage(TrackedObjectPagePaginationSearchCriteria searchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getObjectsOnPage(searchCriteria);
    }

    public int getCountOfObjects(TrackedObjectPagePaginationSearchCriteria searchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfObjects(searchCriteria);
    }

    public List<TrackedObjectShortInfo> getTrackedObjectShortInfoListByIds(List<String> ids) {
        // This is the only list query here without a batchMode flag, so it uses whatever mapper
        // getMapperWithCurrentContext() gives.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ids, getMapperWithCurrentContext()::getTrackedObjectShortInfoListByIds);
    }

    public List<TrackedObjectShortInfo> getLatestNotDeletedTrackedObjectShortInfoListByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            ids, getMapperWithCurrentContext(batchMode)::getLatestNotDeletedTrackedObjectShortInfoListByIds
        );
    }

    /**
     * Children of the given objects, of the given types, that are neither deleted nor replaced by
     * a newer version. Each child appears once.
     */
    public List<TrackedObject> getLatestNotDeletedChildObjectsByIdsAndObjectTypes(
        List<String> ids, List<TrackedObjectType> childObjectTypes, boolean batchMode
    ) {
        // The LinkedHashMap keeps the order in which rows arrive and lets putIfAbsent keep only
        // the first row for each id; for example, rows A, B, A become A, B.
        Map<String, TrackedObject> idToChildObject = new LinkedHashMap<>();
        // A row passes only when isDeleted() is false and getNextVersionId() is null, so a row
        // that is not deleted but has a next version is still dropped.
        getChildObjectsByIdsAndObjectTypes(ids, childObjectTypes, batchMode).stream()
            .filter(childObject -> !childObject.isDeleted() && childObject.getNextVersionId() == null)
            .forEach(childObject -> idToChildObject.putIfAbsent(childObject.getId(), childObject));
        return new ArrayList<>(idToChildObject.values());
    }

    public List<TrackedObject> getChildObjectsByIdsAndObjectTypes(List<String> ids, List<TrackedObjectType> childObjectTypes, boolean batchMode) {
        List<TrackedObject> childObjects = new ArrayList<>();
        // A null or empty ids list returns an empty mutable list without calling the mapper.
        if (CollectionUtils.isEmpty(ids)) {
            return childObjects;
        }
        // The first argument counts every value sent with one query: each id plus each type, with
        // CollectionUtils.size giving 0 for a null list. For example, 3 ids and 2 types give 5.
        // childObjectTypes goes whole with every sublist, and each sublist's rows are appended to
        // childObjects in call order.
        performPartialOperation(ids.size() + CollectionUtils.size(childObjectTypes), ids, sublist -> childObjects.addAll(
            getMapperWithCurrentContext(batchMode).getChildObjectsByIdsAndObjectTypes(sublist, childObjectTypes)
        ));
        return childObjects;
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByChildIdsAndParentObjectTypes(
        List<String> childIds, List<TrackedObjectType> parentObjectTypes, boolean batchMode
    ) {
        List<TrackedObjectToTrackedObjectLink> links = new ArrayList<>();
        if (CollectionUtils.isEmpty(childIds)) {
            return links;
        }
        // Same split as for child objects: child ids are divided into sublists, parentObjectTypes
        // is sent with each one, and its size is added to the count given as the first argument.
        performPartialOperation(childIds.size() + CollectionUtils.size(parentObjectTypes), childIds, sublist -> links.addAll(
            getMapperWithCurrentContext(batchMode).getTrackedObjectLinksByChildIdsAndParentObjectTypes(sublist, parentObjectTypes)
        ));
        return links;
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByParentIdsAndChildObjectTypes(
        List<String> parentIds, List<TrackedObjectType> childObjectTypes, boolean batchMode
    ) {
        List<TrackedObjectToTrackedObjectLink> links = new ArrayList<>();
        if (CollectionUtils.isEmpty(parentIds)) {
            return links;
        }
        // Mirror of the query above, with parent ids split into sublists and childObjectTypes sent
        // with each of them.
        performPartialOperation(parentIds.size() + CollectionUtils.size(childObjectTypes), parentIds, sublist -> links.addAll(
            getMapperWithCurrentContext(batchMode).getTrackedObjectLinksByParentIdsAndChildObjectTypes(sublist, childObjectTypes)
        ));
        return links;
    }

    /**
     * Links whose child is one of the given objects; empty for no ids.
     */
    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByChildIds(List<String> childIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            childIds, getMapperWithCurrentContext(batchMode)::getTrackedObjectToTrackedObjectLinksByChildIds
        );
    }

    public List<String> getAllChildLinksByObjectId(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAllChildLinksByObjectId(id);
    }

    public List<String> getAllChildLinksByGroupId(String groupId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAllChildLinksByGroupId(groupId);
    }

    /**
     * Not deleted latest shared resources (of sharedResourceTypes) of the agent, as the mapper
     * selects them for the next synchronization.
     */
    public Set<TrackedObject> selectSharedResourceForSynchronization(String agentId, Set<TrackedObjectType> sharedResourceTypes, String organizationId) {
        // The mapper takes organizationId before agentId, the reverse of this method's parameter
        // order, and it takes a List copy of the set. new ArrayList throws NullPointerException
        // when sharedResourceTypes is null, so callers must pass a set.
        Set<TrackedObject> sharedResources = getMapperWithCurrentContext().selectSharedResourceForSynchronization(
            organizationId, agentId, new ArrayList<>(sharedResourceTypes)
        );
        // A null result from the mapper becomes an empty LinkedHashSet, so callers always receive
        // a non-null set.
        return sharedResources == null ? new LinkedHashSet<>() : sharedResources;
    }

    /**
     * The agent's latest objects of the given types that do not carry the tag with tagId.
     */
    public List<TrackedObjectShortInfo> getUnTaggedObjectsByAgentAndObjectTypes(
        String agentId, Set<TrackedObjectType> objectTypes, String tagId, boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).getUnTaggedObjectsByAgentAndObjectTypes(agentId, objectTypes, tagId);
    }

    /**
     * Objects of the organization whose payload is one of the given blob store entries.
     */
    public List<TrackedObject> getTrackedObjectsByPayloadIds(List<String> payloadIds, String organizationId, boolean batchMode) {
        // The lambda captures organizationId and sends it with every part of payloadIds, calling
        // getMapperWithCurrentContext(batchMode) for each part.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            payloadIds, sublist -> getMapperWithCurrentContext(batchMode).getTrackedObjectsByPayloadIds(organizationId, sublist)
        );
    }

    public int insert(TrackedObject trackedObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(trackedObject);
    }

    /**
     * Passes isBatchContext(), so both update overloads end in the same mapper call.
     */
    public int update(TrackedObject trackedObject) {
        return update(trackedObject, isBatchContext());
    }

    public int update(TrackedObject trackedObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(trackedObject);
    }

    public int updatePayloadIdById(String payloadId, String id, boolean batchMode) {
        // The mapper receives id before payloadId, the reverse of this method's parameter order,
        // so keep the two strings in this order if either signature changes.
        return getMapperWithCurrentContext(batchMode).updatePayloadIdById(id, payloadId);
    }

    public int addLinkToTrackedObject(TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkToTrackedObject(trackedObjectToTrackedObjectLink);
    }

    /**
     * Only object ids go to the mapper here; link rows are removed through the two calls below, by
     * child ids or by parent ids.
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int deleteTrackedObjectLinksByChildIds(List<String> childIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(childIds, getMapperWithCurrentContext(batchMode)::deleteTrackedObjectLinksByChildIds);
    }

    public int deleteTrackedObjectLinksByParentIds(List<String> parentIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(parentIds, getMapperWithCurrentContext(batchMode)::deleteTrackedObjectLinksByParentIds);
    }

    public void deleteTrackedObjectUniqueKeysByGroupIds(List<String> groupIds, boolean batchMode) {
        // Uses the void helper because the mapper's delete gives no count back to the caller.
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(groupIds, getMapperWithCurrentContext(batchMode)::deleteTrackedObjectUniqueKeysByGroupIds);
    }
}
