/*
 * MyBatis mapper for TrackedObjectNameMapping entries keyed by landscape item. Entries are
 * inserted one at a time, looked up singly by organization, item, type, name and source item, and
 * read or deleted either by landscape item ids or by one item, a set of tracked object group ids
 * and a type.
 */
package com.garravan.irt.dao;

import java.util.List;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TrackedObjectNameMappingMapper {

    int insert(TrackedObjectNameMapping trackedObjectNameMapping);

    TrackedObjectNameMapping lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(@Param("organizationId") String organizationId, @Param("landscapeItemId") String landscapeItemId, @Param("trackedObjectType") TrackedObjectType trackedObjectType, @Param("trackedObjectName") String trackedObjectName, @Param("sourceLandscapeItemId") String sourceLandscapeItemId);

    int deleteByLandscapeItemIds(List<String> landscapeItemIds);

    /**
     * An unannotated list, referred to in the statement as list or collection.
     */
    List<TrackedObjectNameMapping> selectByLandscapeItemIds(List<String> landscapeItemIds);

    List<TrackedObjectNameMapping> selectByLandscapeItemIdAndTrackedObjectGroupIds(
        @Param("organizationId") String organizationId,
        @Param("landscapeItemId") String landscapeItemId,
        @Param("trackedObjectGroupIds") List<String> trackedObjectGroupIds,
        @Param("trackedObjectType") TrackedObjectType trackedObjectType
    );

    /**
     * Takes the same four arguments as selectByLandscapeItemIdAndTrackedObjectGroupIds, so one can
     * preview what this deletes.
     */
    int deleteByLandscapeItemIdAndTrackedObjectGroupIds(
        @Param("organizationId") String organizationId,
        @Param("landscapeItemId") String landscapeItemId,
        @Param("trackedObjectGroupIds") List<String> trackedObjectGroupIds,
        @Param("trackedObjectType") TrackedObjectType trackedObjectType
    );
}
