/*
 * MyBatis mapper for TransportConfiguration records: inserts, and reads per landscape for given
 * tracked object ids or tracked object group ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.transport.TransportConfiguration;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TransportConfigurationMapper {

    List<TransportConfiguration> getTransportConfigurationsByLandscapeIdAndTrackedObjectIds(@Param("landscapeId") String landscapeId, @Param("trackedObjectIds") List<String> trackedObjectIds);

    List<TransportConfiguration> getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(@Param("landscapeId") String landscapeId, @Param("trackedObjectGroupIds") List<String> trackedObjectGroupIds);

    int insert(TransportConfiguration transportConfiguration);
}
