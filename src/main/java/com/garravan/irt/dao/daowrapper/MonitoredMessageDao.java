/*
 * Reads and writes monitored messages through the mapper from AbstractDao. No method takes a
 * batchMode flag; all of them use the no-argument getMapperWithCurrentContext. The bulk lookup by
 * monitor ids goes through an inherited helper that hands id lists to a lambda, and the lambda
 * adds the organization id before calling the mapper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.dao.MonitoredMessageMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Messages collected for the integration object monitors.
 */
@Component
@DaoComponent
public class MonitoredMessageDao extends AbstractDao<MonitoredMessageMapper> {

    /**
     * The qualifier binds the second argument to the bean named batchMonitoredMessageMapper, so it
     * can receive a different bean from the unqualified mapper of the same type.
     */
    public MonitoredMessageDao(
        MonitoredMessageMapper mapper,
        @Qualifier("batchMonitoredMessageMapper") MonitoredMessageMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public MonitoredMessage getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * All messages the filter matches; paging is left to the caller.
     */
    public List<MonitoredMessage> searchByFilter(MonitoredMessageFilter filter) {
        return getMapperWithCurrentContext().searchByFilter(filter);
    }

    /**
     * Messages of the monitors whose payload has not been downloaded yet.
     */
    public List<MonitoredMessage> getWithoutPayloadByIntegrationObjectMonitorIds(List<String> integrationObjectMonitorIds, String organizationId) {
        // The lambda calls getMapperWithCurrentContext on every invocation and queries the list it
        // receives, not the full argument. Each list the helper passes is therefore queried with
        // the same organizationId.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(integrationObjectMonitorIds,
            ids -> getMapperWithCurrentContext().getWithoutPayloadByIntegrationObjectMonitorIds(ids, organizationId));
    }

    public int insert(MonitoredMessage monitoredMessage) {
        return getMapperWithCurrentContext().insert(monitoredMessage);
    }

    public int update(MonitoredMessage monitoredMessage) {
        return getMapperWithCurrentContext().update(monitoredMessage);
    }
}
