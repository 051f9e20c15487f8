/*
 * Keeps one scenario mapping CSV per organization. A raw upload is only parse-checked and stored
 * as sent; a table upload is checked for empty cells and rewritten as UTF-8 CSV; a merge fills
 * blank system ids, drops stored rows with the same key and rewrites the whole file. Every write
 * ends in storePayload, which updates the entry the property points to or inserts a new entry and
 * points the property at it.
 */
package com.garravan.irt.testing.scenariomapping;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.common.model.testingtool.ScenarioMappingTable;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.service.ScenarioMappingSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the scenario mapping file of an organization: a CSV (source system id, source scenario,
 * target system id, target scenario) kept as an external configuration store entry whose id is
 * the organization property "scenarioMappingPayloadId" (read by {@link ScenarioMappingSearchService}).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ScenarioMappingService {

    static final String SCENARIO_MAPPING_PAYLOAD_ID = "scenarioMappingPayloadId";

    /**
     * Written as the first CSV line of every file built from a table; raw uploads keep their own
     * first line.
     */
    private static final String[] HEADER = {"Source System", "Source Scenario", "Target System", "Target Scenario"};

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final PropertyDao propertyDao;
    private final ScenarioMappingSearchService scenarioMappingSearchService;
    private final UserSearchService userSearchService;

    /**
     * Stores the uploaded CSV as it is, after checking that it parses.
     */
    @Transactional
    public void uploadMapping(String organizationId, byte[] payload) {
        log.debug("#uploadMapping(String organizationId, byte[] payload): {}, {}", organizationId, ArrayUtils.getLength(payload));
        // Null and zero-length payloads are both rejected before any parse or write.
        if (ArrayUtils.isEmpty(payload)) {
            throw new ApplicationException("Scenario mapping file is empty");
        }
        try {
            // The instance is built only to parse and then dropped; an IllegalArgumentException
            // from the parse becomes an ApplicationException, other exceptions pass through
            // unchanged.
            new ScenarioMapping(payload);
        } catch (IllegalArgumentException ex) {
            throw new ApplicationException(ex.getMessage(), ex);
        }
        // The stored bytes are the uploaded ones, not a rewrite, so the file keeps its own header,
        // quoting and encoding.
        storePayload(organizationId, payload);
    }

    /**
     * Replaces the stored mapping by the rows of the table.
     */
    @Transactional
    public void uploadMapping(ScenarioMappingTable scenarioMappingTable, String organizationId) {
        log.debug("#uploadMapping(ScenarioMappingTable scenarioMappingTable, String organizationId): {}, {}", scenarioMappingTable, organizationId);
        // All rows are checked before anything is written, so a bad row leaves the stored mapping
        // untouched.
        validateRows(scenarioMappingTable.getRows());
        storePayload(organizationId, writeCsv(scenarioMappingTable.getRows()));
    }

    /**
     * Adds the rows of the table to the stored mapping. Rows without system ids get the given
     * agent (source) and test (target) system ids; a new row replaces a stored one with the same
     * source system, source scenario and target system.
     */
    @Transactional
    public void mergeMappings(ScenarioMappingTable scenarioMappingTable, String agentSystemId, String testSystemId, String organizationId) {
        log.debug("#mergeMappings: {}, {}, {}, {}", scenarioMappingTable, agentSystemId, testSystemId, organizationId);
        List<ScenarioMappingTable.Row> newRows = new ArrayList<>();
        for (ScenarioMappingTable.Row row : scenarioMappingTable.getRows()) {
            // Blank system ids (null, empty or whitespace) are filled in, e.g. a row with an empty
            // source system and scenario Order becomes (agentSystemId, Order, ...); scenarios are
            // never defaulted.
            newRows.add(new ScenarioMappingTable.Row(
                StringUtils.defaultIfBlank(row.getSourceSystemId(), agentSystemId),
                row.getSourceScenario(),
                StringUtils.defaultIfBlank(row.getTargetSystemId(), testSystemId),
                row.getTargetScenario()
            ));
        }
        // Checked after the defaults, so a row missing only system ids passes when the agent and
        // test system ids are given.
        validateRows(newRows);

        List<ScenarioMappingTable.Row> mergedRows = new ArrayList<>();
        // Null when no mapping is stored yet, in which case the new rows alone make the file.
        ScenarioMapping storedMapping = scenarioMappingSearchService.getScenarioMapping(organizationId, false);
        if (storedMapping != null) {
            for (ScenarioMappingTable.Row storedRow : storedMapping.getRows()) {
                // The target scenario is not part of the key: stored (S1, Order, T1, OrderA) is
                // dropped when the new rows hold (S1, Order, T1, OrderB).
                boolean replaced = newRows.stream().anyMatch(newRow ->
                    Objects.equals(newRow.getSourceSystemId(), storedRow.getSourceSystemId())
                        && Objects.equals(newRow.getSourceScenario(), storedRow.getSourceScenario())
                        && Objects.equals(newRow.getTargetSystemId(), storedRow.getTargetSystemId())
                );
                if (!replaced) {
                    mergedRows.add(storedRow);
                }
            }
        }
        // Kept stored rows come first in their stored order, then the new rows in table order;
        // duplicates among the new rows are all kept.
        mergedRows.addAll(newRows);
        storePayload(organizationId, writeCsv(mergedRows));
    }

    private void validateRows(List<ScenarioMappingTable.Row> rows) {
        for (int index = 0; index < rows.size(); index++) {
            ScenarioMappingTable.Row row = rows.get(index);
            if (StringUtils.isAnyBlank(row.getSourceSystemId(), row.getSourceScenario(), row.getTargetSystemId(), row.getTargetScenario())) {
                // The row number is one-based: the third row, index 2, is reported as Row 3.
                throw new ApplicationException(String.format("Row %d of the scenario mapping has an empty cell", index + 1));
            }
        }
    }

    private static byte[] writeCsv(List<ScenarioMappingTable.Row> rows) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Closing the writer at the end of the try flushes its buffer into the byte stream;
        // reading the bytes inside the block could miss the last rows.
        try (CSVWriter writer = new CSVWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
            writer.writeNext(HEADER);
            for (ScenarioMappingTable.Row row : rows) {
                writer.writeNext(new String[]{row.getSourceSystemId(), row.getSourceScenario(), row.getTargetSystemId(), row.getTargetScenario()});
            }
        } catch (IOException ex) {
            throw new ApplicationException("Can't write scenario mapping: " + ex.getMessage(), ex);
        }
        return outputStream.toByteArray();
    }

    private void storePayload(String organizationId, byte[] payload) {
        boolean batchMode = false;
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, SCENARIO_MAPPING_PAYLOAD_ID, batchMode);
        // A property whose entry no longer exists is treated like no entry: a new one is inserted
        // and the property is repointed below.
        ExternalConfigurationStoreEntry entry = property == null ? null : externalConfigurationStoreEntryDao.getById(property.getValue(), batchMode);
        if (entry != null) {
            entry.setPayload(payload);
            // The size is set together with the payload, so it always matches the stored bytes.
            entry.setPayloadSize(payload.length);
            externalConfigurationStoreEntryDao.update(entry, batchMode);
            return;
        }
        entry = new ExternalConfigurationStoreEntry();
        entry.setId(UUID.randomUUID().toString());
        entry.setOrganizationId(organizationId);
        entry.setEntryType(ExternalConfigurationStoreEntryType.SCENARIO_MAPPING);
        entry.setPayload(payload);
        entry.setPayloadSize(payload.length);
        entry.setCreationDate(new Date());
        // The creator is the current user's technical id; only new entries record one, updates
        // leave it as it was.
        entry.setCreatedBy(userSearchService.retrieveCurrentUserTechnicalId(batchMode));
        externalConfigurationStoreEntryDao.insert(entry, batchMode);
        // Inserts the property on the first upload, or moves an existing property to the new entry
        // id.
        if (property == null) {
            propertyDao.insert(new Property(organizationId, SCENARIO_MAPPING_PAYLOAD_ID, entry.getId()), batchMode);
        } else {
            property.setValue(entry.getId());
            propertyDao.update(property, batchMode);
        }
    }
}
