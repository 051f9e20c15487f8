package com.garravan.irt.testing.testcase.anonymization;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The anonymization variables of an organization (variable name to value, used by anonymization
 * mappings). Kept as a two-column CSV ("Variable", "Value") in an external configuration store
 * entry whose id is the organization property "anonymizationVariablesPayloadId".
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AnonymizationVariablesService {

    static final String ANONYMIZATION_VARIABLES_PAYLOAD_ID = "anonymizationVariablesPayloadId";

    private static final String[] HEADER = {"Variable", "Value"};

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final PropertyDao propertyDao;
    private final UserSearchService userSearchService;

    /**
     * Variables in file order; empty when nothing is stored.
     */
    public Map<String, String> getAnonymizationVariables(String organizationId, boolean batchMode) {
        byte[] payload = getAnonymizationVariablesFile(organizationId, batchMode);
        return ArrayUtils.isEmpty(payload) ? new LinkedHashMap<>() : parse(payload);
    }

    /**
     * The stored CSV, or null when nothing is stored.
     */
    public byte[] getAnonymizationVariablesFile(String organizationId, boolean batchMode) {
        ExternalConfigurationStoreEntry entry = getStoredEntry(organizationId, batchMode);
        return entry == null ? null : entry.getPayload();
    }

    @Transactional
    public void uploadAnonymizationVariables(String organizationId, byte[] payload) {
        log.debug("#uploadAnonymizationVariables(String organizationId, byte[] payload): {}, {}", organizationId, ArrayUtils.getLength(payload));
        if (ArrayUtils.isEmpty(payload)) {
            throw new ApplicationException("Anonymization variables file is empty");
        }
        // Parsed only to reject a broken file; the file is stored as uploaded.
        parse(payload);
        store(organizationId, payload);
    }

    @Transactional
    public void uploadAnonymizationVariables(Map<String, String> anonymizationVariables, String organizationId) {
        log.debug("#uploadAnonymizationVariables(Map<String, String> anonymizationVariables, String organizationId): {}, {}", anonymizationVariables, organizationId);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (CSVWriter writer = new CSVWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
            writer.writeNext(HEADER);
            for (Map.Entry<String, String> variable : anonymizationVariables.entrySet()) {
                if (StringUtils.isBlank(variable.getKey())) {
                    throw new ApplicationException("Anonymization variable name must not be blank");
                }
                writer.writeNext(new String[]{variable.getKey().trim(), StringUtils.defaultString(variable.getValue())});
            }
        } catch (IOException ex) {
            throw new ApplicationException("Can't write anonymization variables: " + ex.getMessage(), ex);
        }
        store(organizationId, outputStream.toByteArray());
    }

    private static Map<String, String> parse(byte[] payload) {
        Map<String, String> variables = new LinkedHashMap<>();
        try (CSVReader reader = new CSVReader(new InputStreamReader(new ByteArrayInputStream(payload), StandardCharsets.UTF_8))) {
            List<String[]> lines = reader.readAll();
            for (int index = 0; index < lines.size(); index++) {
                String[] line = lines.get(index);
                if (StringUtils.isAllBlank(line)) {
                    continue;
                }
                if (index == 0 && HEADER[0].equalsIgnoreCase(StringUtils.trim(line[0]))) {
                    continue;
                }
                if (line.length < 2 || StringUtils.isBlank(line[0])) {
                    throw new ApplicationException(String.format("Line %d of the anonymization variables must have a variable name and a value", index + 1));
                }
                variables.put(line[0].trim(), line[1]);
            }
        } catch (IOException | CsvException ex) {
            throw new ApplicationException("Anonymization variables file can't be parsed: " + ex.getMessage(), ex);
        }
        return variables;
    }

    private ExternalConfigurationStoreEntry getStoredEntry(String organizationId, boolean batchMode) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, ANONYMIZATION_VARIABLES_PAYLOAD_ID, batchMode);
        return property == null ? null : externalConfigurationStoreEntryDao.getById(property.getValue(), batchMode);
    }

    private void store(String organizationId, byte[] payload) {
        boolean batchMode = false;
        ExternalConfigurationStoreEntry entry = getStoredEntry(organizationId, batchMode);
        if (entry != null) {
            entry.setPayload(payload);
            entry.setPayloadSize(payload.length);
            externalConfigurationStoreEntryDao.update(entry, batchMode);
            return;
        }
        entry = new ExternalConfigurationStoreEntry();
        entry.setId(UUID.randomUUID().toString());
        entry.setOrganizationId(organizationId);
        entry.setEntryType(ExternalConfigurationStoreEntryType.ANONYMIZATION_VARIABLES);
        entry.setPayload(payload);
        entry.setPayloadSize(payload.length);
        entry.setCreationDate(new Date());
        entry.setCreatedBy(userSearchService.retrieveCurrentUserTechnicalId(batchMode));
        externalConfigurationStoreEntryDao.insert(entry, batchMode);
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, ANONYMIZATION_VARIABLES_PAYLOAD_ID, batchMode);
        if (property == null) {
            propertyDao.insert(new Property(organizationId, ANONYMIZATION_VARIABLES_PAYLOAD_ID, entry.getId()), batchMode);
        } else {
            property.setValue(entry.getId());
            propertyDao.update(property, batchMode);
        }
    }
}
