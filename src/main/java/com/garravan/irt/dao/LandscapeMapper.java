/*
 * Stores landscapes, their items and directed links from a predecessor landscape to a successor,
 * and reads a landscape's linked ids in either direction.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface LandscapeMapper {

    Landscape getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<Landscape> searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria);

    /**
     * Filters by both agent and organization; returns an empty list when nothing matches.
     */
    List<Landscape> getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(@Param("agentId") String agentId, @Param("organizationId") String organizationId);

    List<String> selectSuccessorLandscapeIds(String landscapeId);

    List<String> selectPredecessorLandscapeIds(String landscapeId);

    int deleteById(String id);

    int deleteLandscapeItemById(String landscapeItemId);

    /**
     * Takes a single id, while addBinaryLandscapeLink takes a pair of landscape ids.
     */
    int deleteBinaryLandscapeLinksById(String id);

    int insert(Landscape landscape);

    int update(Landscape landscape);

    int addLandscapeItem(LandscapeItem landscapeItem);

    int updateLandscapeItem(LandscapeItem landscapeItem);

    /**
     * Argument order matters: the first id is the predecessor and the second the successor, as
     * read back by selectSuccessorLandscapeIds and selectPredecessorLandscapeIds.
     */
    int addBinaryLandscapeLink(@Param("predecessorLandscapeId") String predecessorLandscapeId, @Param("successorLandscapeId") String successorLandscapeId);
}
