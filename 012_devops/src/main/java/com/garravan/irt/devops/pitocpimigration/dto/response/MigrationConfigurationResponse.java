/*
 * Mutable response describing migration settings: PI agents, CPI development and production
 * agents, value and module replacement rules, three feature switches, SWC names per PI agent and a
 * location id.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ParameterValueReplacementTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MigrationConfigurationResponse {

    /**
     * Lists and the map start empty rather than null, so readers can iterate them without null
     * checks unless a setter replaces them; parameterValueReplacementTable starts null.
     */
    private List<Agent> piAgents = new ArrayList<>();
    private List<Agent> cpiDevelopmentAgents = new ArrayList<>();
    private List<Agent> cpiProductionAgents = new ArrayList<>();

    private ParameterValueReplacementTable parameterValueReplacementTable;
    private List<ModuleReplacement> moduleReplacements = new ArrayList<>();

    private boolean enableB2bMigration;
    private boolean enableDeployMainIflow;
    private boolean enableActivateAgreement;

    /**
     * Keyed by PI agent id, each value holding that agent's SWC names.
     */
    private Map<String, List<String>> piAgentIdToSwcNames = new HashMap<>();

    private String locationId;
}
