/*
 * Reads and changes B2B scenario presets for an organization, with each method making exactly one
 * mapper call. Lookups work by id, by id plus organization, or by organization. Only
 * getByOrganizationId and insert have batchMode overloads; the rest use the no-argument
 * getMapperWithCurrentContext. clearOrgDefault and setOrgDefault are separate calls with no
 * ordering or grouping imposed here, so any sequence between them is up to the caller.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.B2BScenarioPreset;
import com.garravan.irt.dao.B2BScenarioPresetMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class B2BScenarioPresetDao extends AbstractDao<B2BScenarioPresetMapper> {

    public B2BScenarioPresetDao(
        B2BScenarioPresetMapper mapper,
        @Qualifier("batchB2BScenarioPresetMapper") B2BScenarioPresetMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public B2BScenarioPreset getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public B2BScenarioPreset getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public List<B2BScenarioPreset> getByOrganizationId(String organizationId) {
        return getMapperWithCurrentContext().getByOrganizationId(organizationId);
    }

    public List<B2BScenarioPreset> getByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByOrganizationId(organizationId);
    }

    public void insert(B2BScenarioPreset preset) {
        getMapperWithCurrentContext().insert(preset);
    }

    public void insert(B2BScenarioPreset preset, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(preset);
    }

    public void update(B2BScenarioPreset preset) {
        getMapperWithCurrentContext().update(preset);
    }

    public void deleteById(String id) {
        getMapperWithCurrentContext().deleteById(id);
    }

    public void clearOrgDefault(String organizationId) {
        // Takes an organization id, unlike setOrgDefault, which receives only a preset id.
        getMapperWithCurrentContext().clearOrgDefault(organizationId);
    }

    public void setOrgDefault(String id) {
        getMapperWithCurrentContext().setOrgDefault(id);
    }
}
