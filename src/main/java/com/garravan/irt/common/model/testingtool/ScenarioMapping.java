/*
 * Parses a scenario mapping CSV once, in the constructor, into trimmed rows. It then answers
 * lookups from a source system's scenario to the matching target scenario, split into party,
 * component, interface name and namespace. toTable hands out a copy of the rows for display or
 * editing.
 */
package com.garravan.irt.common.model.testingtool;

import com.garravan.irt.common.model.testingtool.dto.ParsedScenarioMappingDto;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * The scenario mapping file of an organization: a CSV whose rows map a scenario of a source system
 * to a scenario of a target system (columns: source system id, source scenario, target system id,
 * target scenario). Scenarios are written "party|component|interface name|interface namespace",
 * and the interface part may be left out ("party|component"). A first row whose first cell is not
 * a mapping (e.g. a header) is skipped when it has the header text "Source System".
 */
@Getter
public class ScenarioMapping {

    private static final String HEADER_FIRST_CELL = "Source System";

    /**
     * Filled only by the constructor; the Lombok getter exposes this live list.
     */
    private final List<ScenarioMappingTable.Row> rows = new ArrayList<>();

    public ScenarioMapping(byte[] payload) {
        // A null payload fails with NullPointerException from ByteArrayInputStream, and readAll
        // loads the whole file into memory at once.
        try (CSVReader reader = new CSVReader(new InputStreamReader(new ByteArrayInputStream(payload), StandardCharsets.UTF_8))) {
            List<String[]> lines = reader.readAll();
            for (int i = 0; i < lines.size(); i++) {
                String[] line = lines.get(i);
                // Only row 0 is tested against the header text, case-insensitively after trimming;
                // a later row reading "Source System" is kept as a mapping if it has four cells.
                if (i == 0 && line.length > 0 && HEADER_FIRST_CELL.equalsIgnoreCase(StringUtils.trim(line[0]))) {
                    continue;
                }
                // Rows with fewer than four cells, or with only blank cells, are dropped anywhere
                // in the file; cells after the fourth are ignored.
                if (line.length < 4 || StringUtils.isAllBlank(line)) {
                    continue;
                }
                rows.add(new ScenarioMappingTable.Row(
                    StringUtils.trim(line[0]), StringUtils.trim(line[1]), StringUtils.trim(line[2]), StringUtils.trim(line[3])
                ));
            }
        } catch (IOException | CsvException ex) {
            // Reader and CSV errors surface as an IllegalArgumentException that carries the cause.
            throw new IllegalArgumentException("Scenario mapping file can't be parsed: " + ex.getMessage(), ex);
        }
    }

    public ScenarioMappingTable toTable() {
        ScenarioMappingTable scenarioMappingTable = new ScenarioMappingTable();
        for (ScenarioMappingTable.Row row : rows) {
            // New Row objects are built, so edits to the returned table do not touch this
            // mapping's rows.
            scenarioMappingTable.getRows().add(new ScenarioMappingTable.Row(
                row.getSourceSystemId(), row.getSourceScenario(), row.getTargetSystemId(), row.getTargetScenario()
            ));
        }
        return scenarioMappingTable;
    }

    /**
     * Finds the scenario the given source scenario of the source system maps to on the target
     * system, parsed into its parts; null when there is no such mapping.
     */
    public ParsedScenarioMappingDto getAndParseMapping(String sourceSystemId, String sourceScenario, String targetSystemId) {
        // The first matching row wins, and StringUtils.equals treats two nulls as equal.
        for (ScenarioMappingTable.Row row : rows) {
            if (StringUtils.equals(row.getSourceSystemId(), sourceSystemId)
                && StringUtils.equals(row.getSourceScenario(), sourceScenario)
                && StringUtils.equals(row.getTargetSystemId(), targetSystemId)) {
                return parseScenario(row.getTargetScenario());
            }
        }
        return null;
    }

    private static ParsedScenarioMappingDto parseScenario(String scenario) {
        // splitPreserveAllTokens keeps empty parts. "P|C" gives party P, component C and null
        // interface fields; "P|C||" gives empty strings for both interface fields; a null or empty
        // scenario gives all four null.
        String[] parts = StringUtils.splitPreserveAllTokens(StringUtils.defaultString(scenario), "|");
        ParsedScenarioMappingDto parsedScenarioMappingDto = new ParsedScenarioMappingDto();
        parsedScenarioMappingDto.setParty(parts.length > 0 ? parts[0] : null);
        parsedScenarioMappingDto.setComponent(parts.length > 1 ? parts[1] : null);
        parsedScenarioMappingDto.setInterfaceName(parts.length > 2 ? parts[2] : null);
        parsedScenarioMappingDto.setInterfaceNamespace(parts.length > 3 ? parts[3] : null);
        return parsedScenarioMappingDto;
    }
}
