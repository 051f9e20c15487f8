/*
 * Manages comparison settings rows and their separate ComparisonSettingsData rows, each with its
 * own insert and bulk delete. Settings are found by criteria or by the message, partner, test case
 * and integration object key, and data rows are read by id within an organization.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ComparisonSettingsMapper {

    List<ComparisonSettings> searchByCriteria(ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria);

    /**
     * Returns a list even though the lookup is by a unique key, so callers must handle zero or
     * several matches.
     */
    List<ComparisonSettings> selectByUniqueKey(@Param("message") String message, @Param("partner") String partner, @Param("testCaseId") String testCaseId, @Param("integrationObjectId") String integrationObjectId);

    int insert(ComparisonSettings comparisonSettings);

    int deleteByIds(List<String> ids);

    ComparisonSettingsData selectComparisonSettingsDataById(@Param("id") String id, @Param("organizationId") String organizationId);

    List<ComparisonSettingsData> selectComparisonSettingsDataByIds(@Param("ids") List<String> ids, @Param("organizationId") String organizationId);

    int insertComparisonSettingsData(ComparisonSettingsData comparisonSettingsData);

    int updateComparisonSettingsData(ComparisonSettingsData comparisonSettingsData);

    int deleteComparisonSettingsDataByIds(List<String> ids);
}
