/*
 * Mutable, serializable vertex of the conversion graph. Its kind is fixed when it is created. Its
 * name, routing info, properties, depth and mapping-process flag are set afterwards by the
 * conversion and layout steps. No equals or hashCode is generated, so graph lookups compare
 * instances.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A vertex of the conversion graph: one iFlow component with the iFlow properties it gets in the
 * BPMN. Equality is identity, since two steps may have the same name and settings.
 */
@Getter
@Setter
@ToString(exclude = "properties")
public class CPIFlowComponent implements Serializable {

    /**
     * Final and set only in the constructor, so a vertex never changes its kind.
     */
    private final CPIComponentType cpiComponentType;
    private String name;
    private RoutingInfo routingInfo;
    /** iFlow properties (key/value) written as ifl:property elements. */
    private Map<String, String> properties = new LinkedHashMap<>();
    /** Depth in the pre-order walk, set by the BPMN layout. */
    private int depth;
    /** Moved into the local integration process that holds the mappings of its branch. */
    private boolean putInMappingsLocalProcess;
    /** For receivers: the PI receiver info (MigrationUtils.buildPiReceiverInfo). */
    private String piReceiverInfo;

    public CPIFlowComponent(CPIComponentType cpiComponentType, String name) {
        this.cpiComponentType = cpiComponentType;
        this.name = name;
    }
}
