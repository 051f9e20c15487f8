/*
 * Maps a receiver agreement as read onto its restricted form. Single-valued fields are set from
 * the source, while the description and adapter attribute lists are appended to. The
 * administrative data goes through the injected mapper.
 */
package com.garravan.integration.directory.mapper;

import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.ObjectAdministrativeData;
import com.garravan.integration.directory.dto.RestrictedReceiverAgreement;
import com.garravan.integration.directory.dto.RestrictedObjectAdministrativeData;

/**
 * Turns a receiver agreement as read from the Integration Directory into the restricted form that create
 * and change requests take. Nested parts are shared, not copied; the administrative data goes
 * through its own mapper, which keeps only the fields a client may set.
 */
public class ReceiverAgreementToRestrictedMapper implements ObjectMapper<ReceiverAgreement, RestrictedReceiverAgreement> {

    private final ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> administrativeDataMapper;

    public ReceiverAgreementToRestrictedMapper(ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> administrativeDataMapper) {
        this.administrativeDataMapper = administrativeDataMapper;
    }

    @Override
    public RestrictedReceiverAgreement mapForward(ReceiverAgreement source, RestrictedReceiverAgreement target) {
        if (source == null) {
            return null;
        }
        if (target == null) {
            target = new RestrictedReceiverAgreement();
        }
        target.setMasterLanguage(source.getMasterLanguage());
        // The administrative data is always rebuilt from the source's data, or set to null when
        // the source has none, regardless of the target.
        target.setAdministrativeData(administrativeDataMapper.mapForward(source.getAdministrativeData(), null));
        target.getDescription().addAll(source.getDescription());
        target.setReceiverAgreementID(source.getReceiverAgreementID());
        // The communication channel and header mapping are single values taken from the source as
        // they are, null included.
        target.setCommunicationChannel(source.getCommunicationChannel());
        target.setHeaderMapping(source.getHeaderMapping());
        // Both adapter attribute lists are appended to. A reused target with 1 table attribute,
        // mapped from a source with 2, ends with 3.
        target.getAdapterSpecificAttribute().addAll(source.getAdapterSpecificAttribute());
        target.getAdapterSpecificTableAttribute().addAll(source.getAdapterSpecificTableAttribute());
        return target;
    }

}
