/*
 * Copies the two administrative fields a client may set from an object as read onto its restricted
 * form.
 */
package com.garravan.integration.directory.mapper;

import com.garravan.integration.directory.dto.ObjectAdministrativeData;
import com.garravan.integration.directory.dto.RestrictedObjectAdministrativeData;

/**
 * Keeps the administrative data a client may send (responsible user and folder); the last-change
 * user and time are set by the Integration Directory itself.
 */
public class AdministrativeDataCommonToRestrictedMapper implements ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> {

    @Override
    public RestrictedObjectAdministrativeData mapForward(ObjectAdministrativeData source, RestrictedObjectAdministrativeData target) {
        if (source == null) {
            return null;
        }
        if (target == null) {
            target = new RestrictedObjectAdministrativeData();
        }
        // Only these two fields are written. A target passed in keeps its other fields, and a null
        // source never touches it, because null is returned first.
        target.setResponsibleUserAccountID(source.getResponsibleUserAccountID());
        target.setFolderPathID(source.getFolderPathID());
        return target;
    }

}
