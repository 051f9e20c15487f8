/*
 * Declares the MyBatis statements for agent rows: lookups by id, by id or system id within an
 * organization, a licensed-agent count, a criteria search, and insert, update and delete by id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface AgentMapper {

    Agent getById(String id);

    Agent getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    Agent getBySystemIdAndOrganizationId(@Param("systemId") String systemId, @Param("organizationId") String organizationId);

    /**
     * The result maps to a primitive int, so the count statement must always return a row; a null
     * result makes MyBatis throw instead of returning zero.
     */
    int getCountOfLicensedAgentsByOrganizationId(String organizationId);

    List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria);

    int insert(Agent agent);

    int update(Agent agent);

    int deleteById(String id);
}
