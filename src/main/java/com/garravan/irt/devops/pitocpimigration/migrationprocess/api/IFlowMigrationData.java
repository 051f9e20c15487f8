/*
 * Serializable bean describing one iFlow to create: its technical and displayed names, an
 * exclusion flag and the migration options that apply to it alone.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One iFlow to create from the PI object (the pipeline profiles create several).
 */
@Getter
@Setter
@ToString
public class IFlowMigrationData implements Serializable {

    private String iflowTechnicalName;
    private String iflowDisplayedName;
    /** Excluded iFlows are not created. */
    private boolean excluded;
    /**
     * Held per iFlow, so iFlows created from one PI object can carry different options.
     */
    private MigrationOptions migrationOptions;
}
