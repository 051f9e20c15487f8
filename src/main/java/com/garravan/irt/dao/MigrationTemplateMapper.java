/*
 * Lists an organization's migration templates and updates one; the list statement takes a single
 * unannotated organization id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.MigrationTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MigrationTemplateMapper {

    List<MigrationTemplate> selectMigrationTemplates(String organizationId);

    int update(MigrationTemplate migrationTemplate);
}
