/*
 * Transport object that also records a direction and stores a transport request id under the
 * additional parameter transportRequestId.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class FileTransportObject extends TransportObject {

    private String transportDirection;

    public FileTransportObject(String id, String versionId, String swcId, TrackedObjectType objectType, Date lastChangeDate, String changeBy, String readObjectParameters,
                               Set<String> linkedObjects, String transportDirection, String transportRequestId) {
        super(id, versionId, swcId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.transportDirection = transportDirection;
        // Stored even when null; getSWCName reads it back from this key.
        getAdditionalParameters().put("transportRequestId", transportRequestId);
    }

    @Override
    public String getName() {
        // As in CtsTransportObject, only the exact string "Import" marks an import.
        return buildTransportObjectName(getId(), "Import".equals(getTransportDirection()));
    }

    @Override
    public String getSWCName() {
        // With a non-empty request id, the result is the id, "|" and the direction, so "R1" and
        // "Import" give "R1|Import"; otherwise the parent's value is used.
        String transportRequestId = (String) getAdditionalParameters().get("transportRequestId");
        if (StringUtils.isNotEmpty(transportRequestId)) {
            return transportRequestId + "|" + getTransportDirection();
        }
        return super.getSWCName();
    }
}
