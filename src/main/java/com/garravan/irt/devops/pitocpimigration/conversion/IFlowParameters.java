/*
 * Serializable bean holding the technical and displayed names of an iFlow, its package and its
 * external properties.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Names and externalized parameters of the iFlow being created.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class IFlowParameters implements Serializable {

    private String iflowTechnicalName;
    private String iflowDisplayedName;
    private String packageName;
    /**
     * Insertion-ordered and empty by default, so properties keep the order in which they were
     * added.
     */
    private Map<String, String> externalProperties = new LinkedHashMap<>();
}
