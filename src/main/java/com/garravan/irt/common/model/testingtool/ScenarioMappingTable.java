/*
 * Mutable table of scenario mappings as built by ScenarioMapping.toTable; the row list starts
 * empty and can be replaced through its setter.
 */
package com.garravan.irt.common.model.testingtool;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Table form of the scenario mapping file, one row per mapping.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ScenarioMappingTable {

    private List<Row> rows = new ArrayList<>();

    /**
     * A scenario ("party|component|interface|namespace") of the source system mapped to a scenario
     * of the target system.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class Row {

        private String sourceSystemId;
        private String sourceScenario;
        private String targetSystemId;
        private String targetScenario;
    }
}
