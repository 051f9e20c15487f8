/*
 * Transport object that also records its direction and derives its name from its id and that
 * direction.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CtsTransportObject extends TransportObject {

    private String transportDirection;

    public CtsTransportObject(String id, String versionId, String swcId, TrackedObjectType objectType, Date lastChangeDate, String changeBy, String readObjectParameters, Set<String> linkedObjects, String transportDirection) {
        super(id, versionId, swcId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.transportDirection = transportDirection;
    }

    @Override
    public String getName() {
        // Only the exact, case-sensitive string "Import" counts as an import; null or any other
        // direction is passed as false.
        return buildTransportObjectName(getId(), "Import".equals(getTransportDirection()));
    }
}
