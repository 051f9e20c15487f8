/*
 * MyBatis mapper for Tag records, their links to tracked object groups, and the naming-convention
 * counts and overlaps queried per agent and object types. Links are inserted and deleted one
 * tag/group pair at a time, or removed in bulk for a list of tag ids. It is registered as
 * tagMapper, with batchTagMapper on the BATCH executor.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRuleTagWithObjectsCount;
import com.garravan.irt.common.model.devops.namingvalidation.TrackedObjectShortInfoWithTagNames;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TagMapper {

    List<Tag> searchByCriteria(TagSearchCriteria tagSearchCriteria);

    List<Tag> selectByNamesAndOrganizationId(@Param("names") List<String> names, @Param("organizationId") String organizationId);

    List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByGroupIds(List<String> groupIds);

    /**
     * Each TrackedObjectType in objectTypes is bound through MyBatis' enum type handler, which by
     * default writes the constant's name.
     */
    List<NamingConventionRuleTagWithObjectsCount> getTagToObjectCountByAgentAndObjectTypes(@Param("agentId") String agentId, @Param("objectTypes") List<TrackedObjectType> objectTypes);

    List<TrackedObjectShortInfoWithTagNames> getTrackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag(@Param("agentId") String agentId, @Param("objectTypes") List<TrackedObjectType> objectTypes);

    int deleteByIds(List<String> ids);

    int insert(Tag tag);

    int insertTagToTrackedObjectGroupLink(@Param("tagId") String tagId, @Param("trackedObjectGroupId") String trackedObjectGroupId);

    /**
     * Removes the links of all given tags in one statement; it does not delete the tags
     * themselves.
     */
    int deleteTagToTrackedObjectGroupLinksByTagIds(List<String> tagIds);

    int update(Tag tag);

    int deleteTagToTrackedObjectGroupLink(@Param("tagId") String tagId, @Param("trackedObjectGroupId") String trackedObjectGroupId);
}
