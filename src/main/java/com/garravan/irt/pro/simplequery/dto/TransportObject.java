/*
 * Common base for transport tracked objects. It passes every field up to ProObject unchanged and
 * offers the helper that builds their tracked object name.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Base of the PI transport objects (file and CTS transports). Their tracked object name is the
 * transport id joined with its direction, e.g. "TR7|Import".
 */
@Getter
@Setter
@ToString(callSuper = true)
public abstract class TransportObject extends ProObject {

    public TransportObject(String id, String versionId, String swcId, TrackedObjectType objectType, Date lastChangeDate, String changeBy, String readObjectParameters, Set<String> linkedObjects) {
        super(id, versionId, swcId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
    }

    public static String buildTransportObjectName(String transportId, boolean isImport) {
        // For example, transport id TR7 with isImport false gives "TR7|Export". A null transportId
        // prints as the text null before the bar, as String.format does for %s.
        return String.format("%s|%s", transportId, isImport ? "Import" : "Export");
    }
}
