/*
 * Reads, searches, inserts, updates and deletes external configuration store entries, with
 * deletion by a single id or a list of ids and lookups with or without an organization scope.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ExternalConfigurationStoreEntryMapper {

    /**
     * Takes only the id, so no organization scope can be applied here, unlike
     * getByIdAndOrganizationId.
     */
    ExternalConfigurationStoreEntry getById(String id);

    ExternalConfigurationStoreEntry getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<ExternalConfigurationStoreEntry> searchByCriteria(ExternalConfigurationStoreEntrySearchCriteria externalConfigurationStoreEntrySearchCriteria);

    int insert(ExternalConfigurationStoreEntry externalConfigurationStoreEntry);

    int update(ExternalConfigurationStoreEntry externalConfigurationStoreEntry);

    int deleteById(String id);

    int deleteByIds(List<String> ids);
}
