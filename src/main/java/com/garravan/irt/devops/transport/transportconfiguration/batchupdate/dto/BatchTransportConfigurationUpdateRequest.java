/*
 * Parses the CSV report written by the properties export back into per-parameter rows. The header
 * supplies landscape item ids, one per column from the sixth onward, each taken from the last
 * bracketed part of the column name. Each later line becomes a ParameterRow pairing those ids with
 * its cells. Read and layout problems raise ApplicationException, and short lines are skipped.
 */
package com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto;

import com.garravan.irt.common.exception.ApplicationException;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Parameter values read from a transport configuration parameters report (CSV).
 */
@Getter
@ToString
@AllArgsConstructor
public class BatchTransportConfigurationUpdateRequest {

    /**
     * Captures the text in the final pair of brackets at the end of a header cell, ignoring
     * trailing spaces. Example: 'QAS system (abc-1)' gives 'abc-1'. Bracketed text that itself
     * contains a bracket does not match.
     */
    private static final Pattern LANDSCAPE_ITEM_ID_PATTERN = Pattern.compile("\\(([^()]+)\\)\\s*$");
    /**
     * Columns 0 to 4 hold the object id, object name, type, parameter key and parameter name,
     * matching the export's layout.
     */
    private static final int FIRST_VALUE_COLUMN = 5;

    private final String landscapeId;

    private final String organizationId;

    private final String currentUserTechnicalId;

    private final boolean previewMode;

    private final List<ParameterRow> rows;

    public static BatchTransportConfigurationUpdateRequest createFromParametersCsvReport(
        byte[] csvReport,
        String landscapeId,
        String organizationId,
        String currentUserTechnicalId,
        boolean previewMode
    ) {
        List<String[]> lines;
        try (CSVReader csvReader = new CSVReader(new InputStreamReader(new ByteArrayInputStream(csvReport), StandardCharsets.UTF_8))) {
            lines = csvReader.readAll();
        } catch (IOException | CsvException ex) {
            throw new ApplicationException("Transport configuration parameters report can't be read: " + ex.getMessage());
        }
        // A header of five or fewer columns has no landscape item column, so there is nothing to
        // update.
        if (lines.isEmpty() || lines.getFirst().length <= FIRST_VALUE_COLUMN) {
            throw new ApplicationException("Transport configuration parameters report has no landscape item columns");
        }
        String[] header = lines.getFirst();
        List<String> landscapeItemIds = new ArrayList<>();
        for (int i = FIRST_VALUE_COLUMN; i < header.length; i++) {
            Matcher matcher = LANDSCAPE_ITEM_ID_PATTERN.matcher(header[i]);
            // Every value column must carry an id. One bad header cell stops the whole parse
            // before any row is read.
            if (!matcher.find()) {
                throw new ApplicationException("Column '" + header[i] + "' doesn't name a landscape item");
            }
            landscapeItemIds.add(matcher.group(1));
        }
        List<ParameterRow> rows = new ArrayList<>();
        for (int lineIndex = 1; lineIndex < lines.size(); lineIndex++) {
            String[] line = lines.get(lineIndex);
            // Lines with fewer than five cells cannot supply the columns read below.
            if (line.length < FIRST_VALUE_COLUMN) {
                continue;
            }
            Map<String, String> landscapeItemIdToValue = new LinkedHashMap<>();
            // The loop stops at the shorter of header and line. Cells missing from a short line
            // produce no entry, so those landscape items are left out rather than set to empty.
            for (int i = 0; i < landscapeItemIds.size() && FIRST_VALUE_COLUMN + i < line.length; i++) {
                landscapeItemIdToValue.put(landscapeItemIds.get(i), line[FIRST_VALUE_COLUMN + i]);
            }
            // The object type column (index 2) is not read.
            rows.add(new ParameterRow(line[0], line[1], line[3], line[4], landscapeItemIdToValue));
        }
        return new BatchTransportConfigurationUpdateRequest(landscapeId, organizationId, currentUserTechnicalId, previewMode, rows);
    }

    public record ParameterRow(
        String trackedObjectId,
        String objectName,
        String parameterKey,
        String parameterName,
        Map<String, String> landscapeItemIdToValue
    ) {
    }
}
