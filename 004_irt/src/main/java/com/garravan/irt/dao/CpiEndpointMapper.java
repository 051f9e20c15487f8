/*
 * MyBatis mapper for CPI endpoints, read by tracked object group ids or by agent id and Direction,
 * optionally narrowed by type/value pairs; both delete methods return nothing.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.CpiEndpoint;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiEndpointMapper {

    List<CpiEndpoint> selectCpiEndpointsByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);

    List<CpiEndpoint> selectCpiEndpointsByAgentIdAndDirection(String agentId, CpiEndpoint.Direction direction);

    List<CpiEndpoint> selectCpiEndpoints(String agentId, CpiEndpoint.Direction direction, List<CpiEndpoint.TypeAndValue> typesAndValues);

    void insert(CpiEndpoint cpiEndpoint);

    void deleteByIds(List<String> cpiEndpointIds);

    void deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);
}
