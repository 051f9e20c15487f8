/*
 * Maps a business system as read onto its restricted form field by field. Single-valued fields are
 * set from the source, while list fields are appended to the target's lists rather than replaced.
 */
package com.garravan.integration.directory.mapper;

import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.dto.ObjectAdministrativeData;
import com.garravan.integration.directory.dto.RestrictedBusinessSystem;
import com.garravan.integration.directory.dto.RestrictedObjectAdministrativeData;

/**
 * Turns a business system as read from the Integration Directory into the restricted form that create
 * and change requests take. Nested parts are shared, not copied; the administrative data goes
 * through its own mapper, which keeps only the fields a client may set.
 */
public class BusinessSystemToRestrictedMapper implements ObjectMapper<BusinessSystem, RestrictedBusinessSystem> {

    private final ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> administrativeDataMapper;

    public BusinessSystemToRestrictedMapper(ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> administrativeDataMapper) {
        this.administrativeDataMapper = administrativeDataMapper;
    }

    @Override
    public RestrictedBusinessSystem mapForward(BusinessSystem source, RestrictedBusinessSystem target) {
        if (source == null) {
            return null;
        }
        if (target == null) {
            target = new RestrictedBusinessSystem();
        }
        target.setMasterLanguage(source.getMasterLanguage());
        // The administrative data is always a new object built by the administrative mapper, or
        // null when the source has none. This holds even when the given target already had
        // administrative data.
        target.setAdministrativeData(administrativeDataMapper.mapForward(source.getAdministrativeData(), null));
        // Lists are added to, not replaced. A reused target holding one description, mapped from a
        // source with two, ends with three. Pass a null target to avoid duplicates.
        target.getDescription().addAll(source.getDescription());
        target.setCommunicationComponentID(source.getCommunicationComponentID());
        target.getAdditionalIdentifier().addAll(source.getAdditionalIdentifier());
        target.getInboundInterface().addAll(source.getInboundInterface());
        target.getOutboundInterface().addAll(source.getOutboundInterface());
        return target;
    }

}
