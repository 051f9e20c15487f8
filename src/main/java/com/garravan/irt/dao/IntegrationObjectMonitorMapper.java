/*
 * Lists one agent's monitors within an organization, fetches one by id within an organization, and
 * inserts, updates or deletes monitors by id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface IntegrationObjectMonitorMapper {

    List<IntegrationObjectMonitor> getByAgentIdAndOrganizationId(@Param("agentId") String agentId, @Param("organizationId") String organizationId);

    IntegrationObjectMonitor getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    int insert(IntegrationObjectMonitor integrationObjectMonitor);

    int update(IntegrationObjectMonitor integrationObjectMonitor);

    /**
     * Deletes by id alone, without the organization scope used by the reads.
     */
    int deleteById(String id);
}
