/*
 * Loads, lists, inserts, updates and bulk-deletes B2BMigrationItem rows, with lookups by id alone,
 * by id within an organization, or by operation mapping group and CPI agent.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface B2BMigrationItemMapper {

    B2BMigrationItem selectById(String id);

    B2BMigrationItem selectByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<B2BMigrationItem> selectByOrganizationId(String organizationId);

    List<B2BMigrationItem> selectByOperationMappingGroupIdAndCpiAgentId(@Param("operationMappingGroupId") String operationMappingGroupId, @Param("cpiAgentId") String cpiAgentId);

    /**
     * Returns void, so callers cannot see how many rows this insert, or the update below, changed,
     * unlike deleteByIds.
     */
    void insert(B2BMigrationItem b2bMigrationItem);

    void update(B2BMigrationItem b2bMigrationItem);

    int deleteByIds(List<String> ids);
}
