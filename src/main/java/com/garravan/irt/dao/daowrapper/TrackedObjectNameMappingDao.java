/*
 * Stores and reads mapping entries that tie a tracked object's type and name on one landscape item
 * to a source landscape item, through TrackedObjectNameMappingMapper. Every method passes its
 * batchMode flag to the inherited getMapperWithCurrentContext. Queries over lists of group ids or
 * landscape item ids go through the applyMethodWithStringCollectionArgument helpers. A lambda
 * holds the fixed scalar arguments and receives the list one part at a time.
 */
package com.garravan.irt.dao.daowrapper;

import java.util.List;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.TrackedObjectNameMappingMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Name mappings of tracked objects between the items of a landscape.
 */
@Component
@DaoComponent
public class TrackedObjectNameMappingDao extends AbstractDao<TrackedObjectNameMappingMapper> {

    /**
     * The qualifier makes the second argument the bean named batchTrackedObjectNameMappingMapper,
     * while the first argument takes the default mapper bean.
     */
    public TrackedObjectNameMappingDao(
        TrackedObjectNameMappingMapper mapper,
        @Qualifier("batchTrackedObjectNameMappingMapper") TrackedObjectNameMappingMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int insert(TrackedObjectNameMapping trackedObjectNameMapping, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(trackedObjectNameMapping);
    }

    /**
     * The mapping entry of the object (type and name) on landscapeItemId whose mapping was made
     * from sourceLandscapeItemId; null when there is none.
     */
    public TrackedObjectNameMapping lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
        String organizationId,
        String landscapeItemId,
        TrackedObjectType trackedObjectType,
        String trackedObjectName,
        String sourceLandscapeItemId,
        boolean batchMode
    ) {
        // All five scalar arguments go to the mapper in the order this method declares them.
        return getMapperWithCurrentContext(batchMode).lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
            organizationId, landscapeItemId, trackedObjectType, trackedObjectName, sourceLandscapeItemId
        );
    }

    /**
     * The mapping entries of objects of the given type on the landscape item that belong to one of
     * the tracked object groups.
     */
    public List<TrackedObjectNameMapping> selectByLandscapeItemIdAndTrackedObjectGroupIds(
        String organizationId, String landscapeItemId, List<String> trackedObjectGroupIds, TrackedObjectType trackedObjectType, boolean batchMode
    ) {
        // Only trackedObjectGroupIds is split. organizationId, landscapeItemId and
        // trackedObjectType are captured by the lambda and sent with every part, and the mapper is
        // fetched again for each part.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(trackedObjectGroupIds, part -> getMapperWithCurrentContext(batchMode)
            .selectByLandscapeItemIdAndTrackedObjectGroupIds(organizationId, landscapeItemId, part, trackedObjectType));
    }

    public int deleteByLandscapeItemIdAndTrackedObjectGroupIds(
        String organizationId, String landscapeItemId, List<String> trackedObjectGroupIds, TrackedObjectType trackedObjectType, boolean batchMode
    ) {
        // Takes the same arguments and the same split as the select above. The int returned is the
        // helper's result over all parts.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(trackedObjectGroupIds, part -> getMapperWithCurrentContext(batchMode)
            .deleteByLandscapeItemIdAndTrackedObjectGroupIds(organizationId, landscapeItemId, part, trackedObjectType));
    }

    /**
     * All mapping entries on the given landscape items.
     */
    public List<TrackedObjectNameMapping> selectByLandscapeItemIds(List<String> landscapeItemIds, boolean batchMode) {
        // The lambda receives each part of landscapeItemIds and calls
        // getMapperWithCurrentContext(batchMode) anew for it.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(landscapeItemIds, part -> getMapperWithCurrentContext(batchMode).selectByLandscapeItemIds(part));
    }

    public int deleteByLandscapeItemIds(List<String> landscapeItemIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(landscapeItemIds, part -> getMapperWithCurrentContext(batchMode).deleteByLandscapeItemIds(part));
    }
}
