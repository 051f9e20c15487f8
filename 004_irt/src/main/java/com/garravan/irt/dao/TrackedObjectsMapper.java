/*
 * MyBatis mapper for tracked objects and the rows around them: parent/child links between objects,
 * per-agent unique keys, and lookups by ticket, payload, group and registry type. MyBatis
 * generates the implementation and binds each method by name to a statement defined outside this
 * interface. Links are read from either side, by parent or child ids and optionally narrowed by
 * object type. They are removed by child ids, by parent ids, by a single pair or by a set of link
 * objects. flush comes last and pushes out statements queued by a batch executor.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.IflowSuggestionSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObjectUniqueKey;
import com.garravan.irt.common.model.ctt.TrackedObjectDuplicate;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.IflowSuggestionInfo;
import com.garravan.irt.common.model.projection.TrackedObjectProjectionWithAllForeignKeys;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TrackedObjectsMapper {

    int countOfAllActiveVersionsByRegistryType(String organizationId, RegistryType registryType);

    int countOfAllActiveDifferentObjectsByRegistryType(String organizationId, RegistryType registryType);

    /**
     * Unlike getByIdAndOrganizationId, this takes no organization id, so its parameters do not
     * narrow the lookup to one organization; both return null when no row matches.
     */
    TrackedObject getById(String id);

    TrackedObject getByIdAndOrganizationId(String id, String organizationId);

    List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria);

    /**
     * Shares its criteria type with getCountOfObjects, so one criteria object can give both a page
     * and its total.
     */
    List<TrackedObject> getObjectsOnPage(TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria);

    List<TrackedObject> searchByCaseSensitiveFilters(TrackedObjectSearchCriteria trackedObjectSearchCriteria);

    int getCountOfObjects(
        TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria
    );

    /**
     * The seven unannotated parameters reach the statement by position (param1 to param7) or by
     * compiled name, so their order is part of the binding.
     */
    List<TrackedObject> getExcludingGroupList(
        String organizationId,
        RegistryType registryType,
        TrackedObjectType trackedObjectType,
        List<String> excludedIds,
        List<String> excludedGroupIds,
        List<String> excludedSwcNames,
        Set<String> originalBpelOrJsonFileNames
    );

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByChildIds(List<String> childrenTrackedObjectIds);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByParentIds(List<String> parentTrackedObjectIds);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByParentIdsAndChildObjectTypes(
        List<String> parentObjectIds,
        List<TrackedObjectType> allowedChildObjectTypes
    );

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByChildIdsAndParentObjectTypes(
        List<String> childObjectIds,
        List<TrackedObjectType> allowedParentObjectTypes
    );

    List<String> getAllChildLinksByObjectId(String id);

    List<String> getAllChildLinksByGroupId(String groupId);

    List<String> getAllParentLinksByObjectId(String id);

    List<TrackedObjectProjectionWithAllForeignKeys> searchTrackedObjectProjectionWithAllForeignKeysByCriteria(
        TrackedObjectSearchCriteria trackedObjectSearchCriteria
    );

    List<String> getGroupIdsByObjectIds(List<String> objectIds);

    /**
     * Rows are gathered into a Set, so rows that are equal under TrackedObject's equals are kept
     * only once.
     */
    Set<TrackedObject> selectSharedResourceForSynchronization(
        String organizationId,
        String groupId,
        List<TrackedObjectType> excludedObjectTypes
    );

    List<TrackedObject> getTrackedObjectsByPayloadIds(String organizationId, List<String> payloadIds);

    List<String> getSwcNames(
        String organizationId,
        RegistryType registryType,
        String groupId
    );

    List<TrackedObjectShortInfo> getUnTaggedObjectsByAgentAndObjectTypes(
        String groupId,
        Set<TrackedObjectType> excludedObjectTypes,
        String organizationId
    );

    int insert(TrackedObject trackedObject);

    int update(TrackedObject trackedObject);

    /**
     * Writes one column keyed by id alone, with no organization id; the int is the affected row
     * count, as for every int-returning write here.
     */
    int updateAdditionalDataById(
        String id,
        String additionalData
    );
    
    int updatePayloadIdById(
        String id,
        String payloadId
    );

    int deleteByIds(List<String> ids);

    int deleteTrackedObjectLinksByChildIds(List<String> ids);

    /**
     * Links arrive as a Set, so links that are equal under TrackedObjectToTrackedObjectLink's
     * equals reach the statement only once.
     */
    int deleteTrackedObjectLinksUsingCompositeKey(
        Set<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinksToBeRemoved);

    int deleteTrackedObjectLinksByParentIds(List<String> parentIds);

    int deleteTrackedObjectLink(
        String parentId,
        String childId
    );

    int markDeleted(List<String> ids);

    int setNullPreviousVersionIdAndNextVersionId(List<String> trackedObjectIds);

    /**
     * MyBatis converts the single selected value to boolean; this takes the same link type as
     * addLinkToTrackedObject below.
     */
    boolean isLinkToTrackedObjectExists(TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink);

    int addLinkToTrackedObject(TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink);

    List<TrackedObject> getByTicketId(String id);

    /**
     * Returns only ids, whereas getByTicketId returns whole objects and is not narrowed by
     * organization.
     */
    List<String> getIdsByTicketIdAndOrganizationId(
        String ticketId,
        String organizationId
    );

    List<TrackedObjectDuplicate> selectDuplicates(String organizationId);

    /**
     * Looks up a unique key by organization, agent and key text; returns null when none matches,
     * and MyBatis throws if more than one row does.
     */
    TrackedObjectUniqueKey selectTrackedObjectUniqueKey(
        String organizationId,
        String agentId,
        String uniqueKey
    );

    void insertTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey);

    void updateTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey);

    void deleteTrackedObjectUniqueKeysByGroupIds(List<String> groupIds);

    List<TrackedObject> getChildObjectsByIdsAndObjectTypes(
        List<String> ids,
        List<TrackedObjectType> allowedChildObjectTypes
    );

    List<TrackedObjectShortInfo> getTrackedObjectShortInfoListByIds(List<String> objectIds);

    List<TrackedObjectShortInfo> getLatestNotDeletedTrackedObjectShortInfoListByIds(List<String> objectIds);

    List<IflowSuggestionInfo> findIflowsSuggestions(IflowSuggestionSearchCriteria iflowSuggestionSearchCriteria);

    @Flush
    List flush();
}
