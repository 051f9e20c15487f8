/*
 * Lombok data holder for one row of the migration overview. It carries the PI object's identity
 * and names, the iFlow names it maps to, and per-system states on both the migration and the
 * target landscapes. SystemState records what one landscape item holds, and MigrationStatus grades
 * how far the mapped iFlows have reached the Integration Suite systems. All list fields start
 * empty rather than null.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of the migration overview: a PI object of the migration composite landscape, its state
 * on each PI system, the iFlows it is migrated to and their state on each Integration Suite
 * system.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class IntegrationSuiteMigrationEntity {

    private String trackedObjectId;
    private String trackedObjectName;
    private String trackedObjectDisplayedName;
    private String objectType;
    private String swcName;
    /** iFlow names from the custom mapping, or the PI object name when there is none. */
    private List<String> iflowNames = new ArrayList<>();
    /**
     * True when iflowNames came from a custom mapping rather than from the PI object name.
     */
    private boolean customMapping;
    private List<SystemState> migrationLandscapeStates = new ArrayList<>();
    private List<SystemState> targetLandscapeStates = new ArrayList<>();
    private MigrationStatus status;

    /**
     * The object(s) found on one landscape item, in landscape order.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class SystemState {
        private String landscapeItemId;
        private String agentId;
        private String systemId;
        /**
         * A list because more than one object may be found on one landscape item; it is empty by
         * default.
         */
        private List<String> trackedObjectIds = new ArrayList<>();
        private Date lastChangeDate;
    }

    /**
     * Constants are declared from least to most advanced, so their declaration order follows
     * migration progress.
     */
    public enum MigrationStatus {
        /** No iFlow of the mapping exists on the first Integration Suite system. */
        NOT_MIGRATED,
        /** Some iFlows exist on the first Integration Suite system. */
        PARTIALLY_MIGRATED,
        /** All iFlows exist on the first Integration Suite system. */
        MIGRATED,
        /** All iFlows exist on every Integration Suite system. */
        TRANSPORTED
    }
}
