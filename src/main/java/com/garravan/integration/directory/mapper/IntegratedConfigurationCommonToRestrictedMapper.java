/*
 * Maps an integrated configuration as read onto its restricted form. Single-valued fields are set
 * from the source, while list fields are appended to the target's lists. It carries no advanced
 * settings; the 7.5 mapper adds those.
 */
package com.garravan.integration.directory.mapper;

import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.ObjectAdministrativeData;
import com.garravan.integration.directory.dto.RestrictedIntegratedConfiguration;
import com.garravan.integration.directory.dto.RestrictedObjectAdministrativeData;

/**
 * Turns a integrated configuration as read from the Integration Directory into the restricted form that create
 * and change requests take. Nested parts are shared, not copied; the administrative data goes
 * through its own mapper, which keeps only the fields a client may set.
 */
public class IntegratedConfigurationCommonToRestrictedMapper implements ObjectMapper<IntegratedConfiguration, RestrictedIntegratedConfiguration> {

    private final ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> administrativeDataMapper;

    public IntegratedConfigurationCommonToRestrictedMapper(ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> administrativeDataMapper) {
        this.administrativeDataMapper = administrativeDataMapper;
    }

    @Override
    public RestrictedIntegratedConfiguration mapForward(IntegratedConfiguration source, RestrictedIntegratedConfiguration target) {
        if (source == null) {
            return null;
        }
        if (target == null) {
            target = new RestrictedIntegratedConfiguration();
        }
        target.setMasterLanguage(source.getMasterLanguage());
        // The administrative data is always rebuilt by the administrative mapper, or set to null
        // when the source has none, even on a reused target.
        target.setAdministrativeData(administrativeDataMapper.mapForward(source.getAdministrativeData(), null));
        target.getDescription().addAll(source.getDescription());
        target.setIntegratedConfigurationID(source.getIntegratedConfigurationID());
        target.setInboundProcessing(source.getInboundProcessing());
        // Inbound processing and receivers are single values taken from the source as they are.
        // The receiver interfaces and outbound processing below are lists.
        target.setReceivers(source.getReceivers());
        // Appended, not replaced. A reused target with 2 outbound processing entries, mapped from
        // a source with 1, ends with 3.
        target.getReceiverInterfaces().addAll(source.getReceiverInterfaces());
        target.getOutboundProcessing().addAll(source.getOutboundProcessing());
        return target;
    }

}
