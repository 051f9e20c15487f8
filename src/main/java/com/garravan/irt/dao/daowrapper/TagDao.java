/*
 * Manages tags and their links to tracked object groups, and reports how naming convention rule
 * tags spread over an agent's objects. Each method passes its batchMode flag to
 * getMapperWithCurrentContext and returns the mapper's result. Set arguments are copied into
 * ArrayLists before the mapper call. Id lists for the bulk link lookup and the deletes go through
 * inherited helpers. Tag rows and their link rows are removed by separate methods.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRuleTagWithObjectsCount;
import com.garravan.irt.common.model.devops.namingvalidation.TrackedObjectShortInfoWithTagNames;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.TagMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Tags and their links to tracked object groups.
 */
@Component
@DaoComponent
public class TagDao extends AbstractDao<TagMapper> {

    /**
     * The qualifier binds the second argument to the bean named batchTagMapper, keeping it apart
     * from the unqualified mapper.
     */
    public TagDao(
        TagMapper mapper,
        @Qualifier("batchTagMapper") TagMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<Tag> searchByCriteria(TagSearchCriteria tagSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(tagSearchCriteria);
    }

    public List<Tag> selectByNamesAndOrganizationId(Set<String> names, String organizationId, boolean batchMode) {
        // The Set is copied into a new ArrayList so the mapper receives a List. Because it comes
        // from a Set, it holds no duplicate names, and its order follows the set's iteration
        // order.
        return getMapperWithCurrentContext(batchMode).selectByNamesAndOrganizationId(new ArrayList<>(names), organizationId);
    }

    public List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByGroupIds(List<String> groupIds, boolean batchMode) {
        // The method reference binds the mapper once, and the helper's combined list is returned.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            groupIds, getMapperWithCurrentContext(batchMode)::selectTagToTrackedObjectGroupLinksByGroupIds
        );
    }

    /**
     * Per naming convention rule tag, the number of the agent's objects of the given types that
     * carry it.
     */
    public List<NamingConventionRuleTagWithObjectsCount> getTagToObjectCountByAgentAndObjectTypes(
        String agentId, Set<TrackedObjectType> trackedObjectTypes, boolean batchMode
    ) {
        // An empty set becomes an empty list that is passed on as is; the DAO does not return
        // early.
        return getMapperWithCurrentContext(batchMode).getTagToObjectCountByAgentAndObjectTypes(agentId, new ArrayList<>(trackedObjectTypes));
    }

    /**
     * The agent's objects of the given types that carry more than one naming convention rule tag,
     * with the names of those tags.
     */
    public List<TrackedObjectShortInfoWithTagNames> getTrackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag(
        String agentId, Set<TrackedObjectType> trackedObjectTypes, boolean batchMode
    ) {
        // The types are copied into a list the same way as in the count query above.
        return getMapperWithCurrentContext(batchMode).getTrackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag(
            agentId, new ArrayList<>(trackedObjectTypes)
        );
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // deleteByIds does not remove link rows; deleteTagToTrackedObjectGroupLinksByTagIds is a
        // separate call.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int insert(Tag tag, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(tag);
    }

    public int insertTagToTrackedObjectGroupLink(String tagId, String trackedObjectGroupId, boolean batchMode) {
        // Links are written one tag id and group id pair at a time; this DAO has no bulk insert
        // for them.
        return getMapperWithCurrentContext(batchMode).insertTagToTrackedObjectGroupLink(tagId, trackedObjectGroupId);
    }

    public int update(Tag tag, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(tag);
    }

    public int deleteTagToTrackedObjectGroupLink(String tagId, String trackedObjectGroupId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteTagToTrackedObjectGroupLink(tagId, trackedObjectGroupId);
    }

    public int deleteTagToTrackedObjectGroupLinksByTagIds(List<String> tagIds, boolean batchMode) {
        // This uses a lambda rather than a method reference, so the mapper is fetched again for
        // each list the helper passes.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(tagIds, part -> getMapperWithCurrentContext(batchMode).deleteTagToTrackedObjectGroupLinksByTagIds(part));
    }
}
