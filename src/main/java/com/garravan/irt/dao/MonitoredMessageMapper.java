/*
 * Reads monitored messages by id within an organization, by a MonitoredMessageFilter, or without
 * payloads for a set of integration object monitors, and inserts or updates them.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface MonitoredMessageMapper {

    MonitoredMessage getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<MonitoredMessage> searchByFilter(MonitoredMessageFilter filter);

    List<MonitoredMessage> getWithoutPayloadByIntegrationObjectMonitorIds(
        @Param("integrationObjectMonitorIds") List<String> integrationObjectMonitorIds,
        @Param("organizationId") String organizationId
    );

    int insert(MonitoredMessage monitoredMessage);

    int update(MonitoredMessage monitoredMessage);
}
