/*
 * Resolves an organization's scenario mapping file in two hops. An organization property named by
 * SCENARIO_MAPPING_PAYLOAD_ID holds the id of an external configuration store entry, and that
 * entry's payload bytes are the file. If either lookup returns null, the chain ends with null.
 * getScenarioMapping passes that null through rather than building a ScenarioMapping from it.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class ScenarioMappingSearchService {

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;

    private final static String SCENARIO_MAPPING_PAYLOAD_ID = "scenarioMappingPayloadId";

    private final PropertyDao propertyDao;

    public ScenarioMapping getScenarioMapping(String organizationId, boolean batchMode) {
        log.debug("#getScenarioMapping(String organizationId, boolean batchMode): {}, {}", organizationId, batchMode);
        byte[] payload = getScenarioMappingFile(organizationId, batchMode);
        if (payload == null) {
            return null;
        }
        return new ScenarioMapping(payload);
    }

    public byte[] getScenarioMappingFile(String organizationId, boolean batchMode) {
        log.debug("#getScenarioMappingFile(String organizationId, boolean batchMode): {}, {}", organizationId, batchMode);
        // The property's value is used as the store entry id in the next lookup.
        Property scenarioMappingProperty = propertyDao.getByOrganizationIdAndName(organizationId, SCENARIO_MAPPING_PAYLOAD_ID, batchMode);
        if (scenarioMappingProperty == null) {
            return null;
        }

        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = externalConfigurationStoreEntryDao.getById(
            scenarioMappingProperty.getValue(),
            batchMode
        );
        // A property that points at an entry which does not resolve gives null, just like a
        // missing property.
        if (externalConfigurationStoreEntry == null) {
            return null;
        }
        return externalConfigurationStoreEntry.getPayload();
    }
}
