/*
 * Maps a configuration scenario as read onto its restricted form. Only the master language,
 * administrative data, descriptions and the scenario ID are carried over.
 */
package com.garravan.integration.directory.mapper;

import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.ObjectAdministrativeData;
import com.garravan.integration.directory.dto.RestrictedConfigurationScenario;
import com.garravan.integration.directory.dto.RestrictedObjectAdministrativeData;

/**
 * Turns a configuration scenario as read from the Integration Directory into the restricted form that create
 * and change requests take. Nested parts are shared, not copied; the administrative data goes
 * through its own mapper, which keeps only the fields a client may set.
 */
public class ConfigurationScenarioToRestrictedMapper implements ObjectMapper<ConfigurationScenario, RestrictedConfigurationScenario> {

    private final ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> administrativeDataMapper;

    public ConfigurationScenarioToRestrictedMapper(ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> administrativeDataMapper) {
        this.administrativeDataMapper = administrativeDataMapper;
    }

    @Override
    public RestrictedConfigurationScenario mapForward(ConfigurationScenario source, RestrictedConfigurationScenario target) {
        if (source == null) {
            return null;
        }
        if (target == null) {
            target = new RestrictedConfigurationScenario();
        }
        target.setMasterLanguage(source.getMasterLanguage());
        // The administrative data is always rebuilt by the administrative mapper from the source's
        // data, or set to null when the source has none.
        target.setAdministrativeData(administrativeDataMapper.mapForward(source.getAdministrativeData(), null));
        // Descriptions are appended, not replaced. A reused target with 1 description, mapped from
        // a source with 1, ends with 2.
        target.getDescription().addAll(source.getDescription());
        target.setConfigurationScenarioID(source.getConfigurationScenarioID());
        return target;
    }

}
