/*
 * MyBatis mapper for B2B scenario presets; every write returns void, so callers get no row count.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.B2BScenarioPreset;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface B2BScenarioPresetMapper {

    B2BScenarioPreset getById(String id);

    B2BScenarioPreset getByIdAndOrganizationId(
        String id, String organizationId);

    List<B2BScenarioPreset> getByOrganizationId(String organizationId);

    void insert(B2BScenarioPreset b2BScenarioPreset);

    void update(B2BScenarioPreset b2BScenarioPreset);

    void deleteById(String id);

    /**
     * Keyed by organization alone, while setOrgDefault is keyed by preset id alone.
     */
    void clearOrgDefault(String organizationId);

    void setOrgDefault(String id);
}
