/*
 * Reads and maintains integration object monitors through IntegrationObjectMonitorMapper. Every
 * method uses the mapper that getMapperWithCurrentContext() returns without a batchMode flag,
 * although the constructor supplies both a default and a batch mapper to AbstractDao. Lookups are
 * scoped to an organization, either per agent or per monitor id, while update and delete rely on
 * the monitor or its id alone.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.dao.IntegrationObjectMonitorMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Monitors of integration objects (the objects whose messages are collected).
 */
@Component
@DaoComponent
public class IntegrationObjectMonitorDao extends AbstractDao<IntegrationObjectMonitorMapper> {

    public IntegrationObjectMonitorDao(
        IntegrationObjectMonitorMapper mapper,
        @Qualifier("batchIntegrationObjectMonitorMapper") IntegrationObjectMonitorMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<IntegrationObjectMonitor> getByAgentIdAndOrganizationId(String agentId, String organizationId) {
        // Returns all monitors of one agent within the organization as a list, so an agent with no
        // monitors gives no rows rather than a single null.
        return getMapperWithCurrentContext().getByAgentIdAndOrganizationId(agentId, organizationId);
    }

    public IntegrationObjectMonitor getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public int insert(IntegrationObjectMonitor integrationObjectMonitor) {
        return getMapperWithCurrentContext().insert(integrationObjectMonitor);
    }

    public int update(IntegrationObjectMonitor integrationObjectMonitor) {
        // The row to change is chosen by the mapper from the monitor object itself; no
        // organization id is passed separately.
        return getMapperWithCurrentContext().update(integrationObjectMonitor);
    }

    public int deleteById(String id) {
        // Deletes by id only; whether the monitor belongs to the caller's organization must be
        // checked before this call.
        return getMapperWithCurrentContext().deleteById(id);
    }
}
