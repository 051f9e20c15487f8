/*
 * Inserts, updates and bulk-deletes CpiIntegrationObjectData rows; this mapper offers no read
 * statement.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.CpiIntegrationObjectData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiIntegrationObjectDataMapper {

    int insert(CpiIntegrationObjectData cpiIntegrationObjectData);

    int update(CpiIntegrationObjectData cpiIntegrationObjectData);

    int deleteByIds(List<String> ids);
}
