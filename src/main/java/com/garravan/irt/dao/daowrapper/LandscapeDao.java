/*
 * Manages landscapes, their items and the predecessor/successor links between binary landscapes
 * through LandscapeMapper. Most methods take a batchMode flag that selects the default or the
 * batch mapper the constructor passed to AbstractDao. The one-argument searchByCriteria resolves
 * the mode with isBatchContext(), and the agent-based query always uses the no-argument lookup.
 * Landscapes, items and links each have their own insert and delete calls, so callers combine them
 * when a landscape and everything attached to it must change together.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.dao.LandscapeMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Landscapes, their items and the links between binary landscapes.
 */
@Component
@DaoComponent
public class LandscapeDao extends AbstractDao<LandscapeMapper> {

    public LandscapeDao(
        LandscapeMapper mapper,
        @Qualifier("batchLandscapeMapper") LandscapeMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Landscape getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public List<Landscape> searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria) {
        // Resolves the mode from isBatchContext() at call time and forwards to the two-argument
        // overload.
        return searchByCriteria(landscapeSearchCriteria, isBatchContext());
    }

    public List<Landscape> searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(landscapeSearchCriteria);
    }

    /**
     * Landscapes outside composite landscapes that have at least one non virtual item of the agent.
     */
    public List<Landscape> getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(String agentId, String organizationId) {
        // Has no batchMode variant and uses the no-argument mapper lookup.
        return getMapperWithCurrentContext().getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(agentId, organizationId);
    }

    /**
     * Ids of the landscapes linked as successors of the given binary landscape.
     */
    public List<String> selectSuccessorLandscapeIds(String landscapeId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectSuccessorLandscapeIds(landscapeId);
    }

    /**
     * Ids of the landscapes linked as predecessors of the given binary landscape.
     */
    public List<String> selectPredecessorLandscapeIds(String landscapeId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectPredecessorLandscapeIds(landscapeId);
    }

    public int deleteById(String id, boolean batchMode) {
        // Removes only the landscape row by id; items and binary links have their own delete
        // methods below.
        return getMapperWithCurrentContext(batchMode).deleteById(id);
    }

    public int deleteLandscapeItemById(String landscapeItemId, boolean batchMode) {
        // Items are deleted by their own id, with no landscape or organization id alongside.
        return getMapperWithCurrentContext(batchMode).deleteLandscapeItemById(landscapeItemId);
    }

    /**
     * Removes the successor/predecessor links in which the landscape takes part.
     */
    public int deleteBinaryLandscapeLinksById(String id, boolean batchMode) {
        // Separate from deleteById, so callers decide whether both run and in which order.
        return getMapperWithCurrentContext(batchMode).deleteBinaryLandscapeLinksById(id);
    }

    public int insert(Landscape landscape, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(landscape);
    }

    public int update(Landscape landscape, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(landscape);
    }

    public int addLandscapeItem(LandscapeItem landscapeItem, boolean batchMode) {
        // The item alone is passed; which landscape it joins is taken by the mapper from the item
        // object.
        return getMapperWithCurrentContext(batchMode).addLandscapeItem(landscapeItem);
    }

    public int updateLandscapeItem(LandscapeItem landscapeItem, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateLandscapeItem(landscapeItem);
    }

    public int addBinaryLandscapeLink(String predecessorLandscapeId, String successorLandscapeId, boolean batchMode) {
        // Both ids go to the mapper in the order given, predecessor first.
        return getMapperWithCurrentContext(batchMode).addBinaryLandscapeLink(predecessorLandscapeId, successorLandscapeId);
    }
}
