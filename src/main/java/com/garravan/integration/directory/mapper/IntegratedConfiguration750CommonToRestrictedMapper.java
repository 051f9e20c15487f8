/*
 * Maps a 7.5 integrated configuration as read onto its restricted form. It carries the same fields
 * as IntegratedConfigurationCommonToRestrictedMapper plus the advanced settings. Single-valued
 * fields are set from the source, while lists are appended to.
 */
package com.garravan.integration.directory.mapper;

import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.ObjectAdministrativeData;
import com.garravan.integration.directory.dto.RestrictedIntegratedConfiguration750;
import com.garravan.integration.directory.dto.RestrictedObjectAdministrativeData;

/**
 * Turns a PI 7.5 integrated configuration as read from the Integration Directory into the restricted form that create
 * and change requests take. Nested parts are shared, not copied; the administrative data goes
 * through its own mapper, which keeps only the fields a client may set.
 */
public class IntegratedConfiguration750CommonToRestrictedMapper implements ObjectMapper<IntegratedConfiguration750, RestrictedIntegratedConfiguration750> {

    private final ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> administrativeDataMapper;

    public IntegratedConfiguration750CommonToRestrictedMapper(ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> administrativeDataMapper) {
        this.administrativeDataMapper = administrativeDataMapper;
    }

    @Override
    public RestrictedIntegratedConfiguration750 mapForward(IntegratedConfiguration750 source, RestrictedIntegratedConfiguration750 target) {
        if (source == null) {
            return null;
        }
        if (target == null) {
            target = new RestrictedIntegratedConfiguration750();
        }
        target.setMasterLanguage(source.getMasterLanguage());
        // The administrative data is always rebuilt from the source, or set to null when the
        // source has none, whatever the target held before.
        target.setAdministrativeData(administrativeDataMapper.mapForward(source.getAdministrativeData(), null));
        target.getDescription().addAll(source.getDescription());
        target.setIntegratedConfigurationID(source.getIntegratedConfigurationID());
        target.setInboundProcessing(source.getInboundProcessing());
        target.setReceivers(source.getReceivers());
        // The receiver interface, outbound processing and description lists are added to. A reused
        // target with 1 receiver interface, mapped from a source with 2, ends with 3.
        target.getReceiverInterfaces().addAll(source.getReceiverInterfaces());
        target.getOutboundProcessing().addAll(source.getOutboundProcessing());
        // The advanced settings are the one field this mapper copies beyond the non-7.5 mapper.
        // Leaving this line out would drop them from the restricted object.
        target.setAdvancedSettings(source.getAdvancedSettings());
        return target;
    }

}
