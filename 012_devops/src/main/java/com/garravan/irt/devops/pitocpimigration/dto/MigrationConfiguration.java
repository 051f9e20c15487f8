/*
 * Mutable configuration bean that holds agent id lists, replacement rules, feature flags, an
 * agent-to-name map and a location id, with Lombok supplying the setters, toString and plain
 * getters. The hand-written getters for the collections and the replacement table take the place
 * of Lombok's. Each one creates an empty instance when its field is null and stores it, so callers
 * can add entries straight to the returned object without a null check. A field reset to null
 * through its setter is recreated on its next read.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class MigrationConfiguration {

    private List<String> piAgentIds;
    private List<String> cpiDevelopmentAgentIds;
    private List<String> cpiProductionAgentIds;

    private ParameterValueReplacementTable parameterValueReplacementTable;
    private List<ModuleReplacement> moduleReplacements;

    /**
     * Primitive flags default to false, so each feature stays off unless set explicitly.
     */
    private boolean enableB2bMigration;

    private boolean enableDeployMainIflow;
    private boolean enableActivateAgreement;

    /**
     * Keyed by PI agent id, with each entry holding a list of names; the map is a HashMap, so key
     * order is not preserved.
     */
    private Map<String, List<String>> piAgentIdToSwcNames;

    private String locationId;

    /**
     * The new list is stored in the field before returning, so later reads return the same
     * instance and additions made through the getter persist.
     */
    public List<String> getPiAgentIds() {
        if (piAgentIds == null) {
            piAgentIds = new ArrayList<>();
        }
        return piAgentIds;
    }

    public List<String> getCpiDevelopmentAgentIds() {
        if (cpiDevelopmentAgentIds == null) {
            cpiDevelopmentAgentIds = new ArrayList<>();
        }
        return cpiDevelopmentAgentIds;
    }

    public List<String> getCpiProductionAgentIds() {
        if (cpiProductionAgentIds == null) {
            cpiProductionAgentIds = new ArrayList<>();
        }
        return cpiProductionAgentIds;
    }

    /**
     * Same lazy pattern as the lists: the table is built with its no-argument constructor on first
     * read.
     */
    public ParameterValueReplacementTable getParameterValueReplacementTable() {
        if (parameterValueReplacementTable == null) {
            parameterValueReplacementTable = new ParameterValueReplacementTable();
        }
        return parameterValueReplacementTable;
    }

    public List<ModuleReplacement> getModuleReplacements() {
        if (moduleReplacements == null) {
            moduleReplacements = new ArrayList<>();
        }
        return moduleReplacements;
    }

    public Map<String, List<String>> getPiAgentIdToSwcNames() {
        if (piAgentIdToSwcNames == null) {
            piAgentIdToSwcNames = new HashMap<>();
        }
        return piAgentIdToSwcNames;
    }
}
