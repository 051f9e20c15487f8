/*
 * Stores an integration object's test and recording configurations and answers two lookups over
 * integration objects. Both update methods follow one pattern. A first save creates a
 * configuration row under a fresh UUID and stores that id on the object; later saves only rewrite
 * the row. The wildcard check rebuilds the object's message header with "*" as receiver and
 * searches the same agent for it. applyScenarioMapping turns each agent object's header into
 * scenario keys, matches them against the organization's mapping rows, and searches each matched
 * target system for objects with a header derived from the row.
 */
package com.garravan.irt.testing.integrationobject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.common.model.testingtool.ScenarioMappingTable;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.ScenarioMappingSearchService;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.scenariomapping.dto.ApplyScenarioMappingRequest;
import com.garravan.irt.testing.scenariomapping.dto.ApplyScenarioMappingResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes of integration objects (modules): their test and recording configurations, and the
 * matching of objects to their counterparts on test systems through the scenario mapping.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IntegrationObjectService {

    /**
     * Receiver party and component value meaning any receiver. It is used both to spot an object
     * that is itself the wildcard ICO and to build the lookup header.
     */
    private static final String WILDCARD = "*";

    /**
     * Shared by all calls; only recording configurations go through it, while test configurations
     * use IntegrationObject's own serializer.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private final IntegrationObjectDao integrationObjectDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final ScenarioMappingSearchService scenarioMappingSearchService;
    private final AgentDao agentDao;
    private final LicenseService licenseService;

    @Transactional
    public void updateTestConfiguration(String integrationObjectId, IntegrationObject.TestConfiguration testConfiguration, String organizationId) {
        log.debug("#updateTestConfiguration: {}, {}, {}", integrationObjectId, testConfiguration, organizationId);
        boolean batchMode = false;
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId);
        String json = IntegrationObject.serializeTestConfiguration(testConfiguration);
        // First save: the id is set on the object before the insert, so the row and the object
        // update use the same id.
        if (integrationObject.getTestConfigurationId() == null) {
            integrationObject.setTestConfigurationId(UUID.randomUUID().toString());
            integrationObjectDao.insertTestConfiguration(integrationObject.getTestConfigurationId(), organizationId, json, batchMode);
            integrationObjectDao.update(integrationObject, batchMode);
        } else {
            // The id already exists, so only the stored JSON changes and the object row is not
            // touched.
            integrationObjectDao.updateTestConfiguration(integrationObject.getTestConfigurationId(), organizationId, json, batchMode);
        }
    }

    @Transactional
    public void updateRecordingConfiguration(String integrationObjectId, IntegrationObject.RecordingConfiguration recordingConfiguration, String organizationId) {
        log.debug("#updateRecordingConfiguration: {}, {}, {}", integrationObjectId, recordingConfiguration, organizationId);
        boolean batchMode = false;
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId);
        // A serialization failure throws ApplicationException before anything is written.
        String json = writeRecordingConfiguration(recordingConfiguration);
        if (integrationObject.getRecordingConfigurationId() == null) {
            integrationObject.setRecordingConfigurationId(UUID.randomUUID().toString());
            integrationObjectDao.insertRecordingConfiguration(integrationObject.getRecordingConfigurationId(), organizationId, json, batchMode);
            integrationObjectDao.update(integrationObject, batchMode);
        } else {
            integrationObjectDao.updateRecordingConfiguration(integrationObject.getRecordingConfigurationId(), organizationId, json, batchMode);
        }
    }

    /**
     * A PI ICO with a concrete receiver can take its logging configuration from the ICO of the same
     * sender and interface with the wildcard receiver ("*"). True when such an ICO exists on the
     * object's agent and has logging configuration in its model.
     */
    public boolean isLoggingConfigurationPresentedInRelatedWildcardSenderIco(IntegrationObject integrationObject, String organizationId) {
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        MessageHeaderID header = proIntegrationObjectData == null ? null : proIntegrationObjectData.getHeader();
        // Returns false when the object has no header. It also returns false when both receiver
        // parts are already "*", since the object would then be its own wildcard ICO. One "*"
        // alone does not count.
        if (header == null || (WILDCARD.equals(header.getReceiverPartyID()) && WILDCARD.equals(header.getReceiverComponentID()))) {
            return false;
        }
        // Keeps sender party, sender component, interface name and namespace, and replaces both
        // receiver parts with the wildcard.
        MessageHeaderID wildcardHeader = new MessageHeaderID(
            header.getSenderPartyID(),
            header.getSenderComponentID(),
            header.getInterfaceName(),
            header.getInterfaceNamespace(),
            WILDCARD,
            WILDCARD
        );
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        searchCriteria.setAgentId(integrationObject.getAgentId());
        searchCriteria.setObjectType(IntegrationObjectType.ICO);
        searchCriteria.setHeader(wildcardHeader);
        searchCriteria.setDeleted(false);
        // Object data must be loaded, otherwise getProIntegrationObjectData below has nothing to
        // check.
        searchCriteria.setInitObjectData(true);
        // The object itself is filtered out; an empty search result gives false.
        return integrationObjectSearchService.searchByCriteria(searchCriteria, false).stream()
            .filter(candidate -> !Objects.equals(candidate.getId(), integrationObject.getId()))
            .map(IntegrationObject::getProIntegrationObjectData)
            .anyMatch(data -> data != null && data.isLoggingConfigurationPresentedInModel());
    }

    /**
     * For each chosen object of the agent, finds through the organization's scenario mapping the
     * objects of the mapped scenarios on the target systems. The result maps the agent object id to
     * the found pairs (an object without a mapping or counterpart gets an empty list).
     */
    public ApplyScenarioMappingResponse applyScenarioMapping(ApplyScenarioMappingRequest request, String organizationId) throws LicenseException {
        log.debug("#applyScenarioMapping: {}, {}", request, organizationId);
        // The license is checked before the request is validated, so an expired license fails even
        // a malformed request.
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, true);
        if (request.getStrategy() == null || StringUtils.isBlank(request.getAgentId())) {
            throw new ApplicationException("Strategy and agent id must be set");
        }
        boolean batchMode = false;
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), organizationId, batchMode);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent with id %s not found", request.getAgentId()));
        }
        ScenarioMapping scenarioMapping = scenarioMappingSearchService.getScenarioMapping(organizationId, batchMode);
        if (scenarioMapping == null) {
            throw new ApplicationException("Scenario mapping is not uploaded yet");
        }

        IntegrationObjectSearchCriteria agentObjectsCriteria = new IntegrationObjectSearchCriteria(organizationId);
        agentObjectsCriteria.setAgentId(agent.getId());
        agentObjectsCriteria.setDeleted(false);
        agentObjectsCriteria.setInitObjectData(true);
        // Only CHOSEN_INTEGRATION_OBJECTS narrows the search, and it needs at least one id; any
        // other strategy takes every non-deleted object of the agent.
        if (request.getStrategy() == ApplyScenarioMappingRequest.Strategy.CHOSEN_INTEGRATION_OBJECTS) {
            if (CollectionUtils.isEmpty(request.getAgentObjectIds())) {
                throw new ApplicationException("No integration objects chosen");
            }
            agentObjectsCriteria.setIntegrationObjectIds(request.getAgentObjectIds());
        }
        List<IntegrationObject> agentObjects = integrationObjectSearchService.searchByCriteria(agentObjectsCriteria, batchMode);

        ApplyScenarioMappingResponse response = new ApplyScenarioMappingResponse();
        response.setUsedStrategy(request.getStrategy());
        // Caches target system lookups for this call. computeIfAbsent stores no mapping for a null
        // result, so an unknown system id is looked up again for each row naming it.
        Map<String, Agent> systemIdToAgent = new HashMap<>();
        for (IntegrationObject agentObject : agentObjects) {
            List<ApplyScenarioMappingResponse.IntegrationObjectsMappingResultValue> values = new ArrayList<>();
            // Registered before the header check so that every agent object appears in the result,
            // with an empty list if nothing matches.
            response.getIntegrationObjectsMappingResult().put(agentObject.getId(), values);
            String[] header = splitHeader(agentObject);
            if (header == null) {
                continue;
            }
            // Example: header "P1|C1|If|ns|P2|C2" gives scenario "P1|C1|If|ns" and sender-only
            // scenario "P1|C1".
            String scenario = String.join("|", header[0], header[1], header[2], header[3]);
            String senderOnlyScenario = String.join("|", header[0], header[1]);
            for (ScenarioMappingTable.Row row : scenarioMapping.getRows()) {
                // A row applies only when its source system is this agent's system id and its
                // source scenario equals either key.
                if (!StringUtils.equals(row.getSourceSystemId(), agent.getSystemId())
                    || !(StringUtils.equals(row.getSourceScenario(), scenario) || StringUtils.equals(row.getSourceScenario(), senderOnlyScenario))) {
                    continue;
                }
                Agent testSystem = systemIdToAgent.computeIfAbsent(
                    row.getTargetSystemId(),
                    systemId -> agentDao.getBySystemIdAndOrganizationId(systemId, organizationId, batchMode)
                );
                if (testSystem == null) {
                    continue;
                }
                // Empty tokens are kept. "P9|C9" gives party P9 and component C9 and keeps the
                // source interface and namespace, and "|C9" makes the party null. A null target
                // scenario splits to no tokens, so party and component are null.
                String[] target = StringUtils.splitPreserveAllTokens(StringUtils.defaultString(row.getTargetScenario()), "|");
                // A mapping without interface part keeps the interface of the source object.
                MessageHeaderID targetHeader = new MessageHeaderID(
                    target.length > 0 ? StringUtils.defaultIfEmpty(target[0], null) : null,
                    target.length > 1 ? target[1] : null,
                    target.length > 2 ? target[2] : header[2],
                    target.length > 3 ? target[3] : header[3],
                    StringUtils.defaultIfEmpty(header[4], null),
                    StringUtils.defaultIfEmpty(header[5], null)
                );
                // Searches the test system's non-deleted objects whose header matches the derived
                // one. The receiver comes from the source object, with empty parts as null.
                IntegrationObjectSearchCriteria testObjectsCriteria = new IntegrationObjectSearchCriteria(organizationId);
                testObjectsCriteria.setAgentId(testSystem.getId());
                testObjectsCriteria.setDeleted(false);
                testObjectsCriteria.setHeader(targetHeader);
                testObjectsCriteria.setInitObjectData(true);
                // Every found object adds one pair. A test object reached through two matching
                // rows, for example a full-scenario row and a sender-only row, appears twice.
                for (IntegrationObject testObject : integrationObjectSearchService.searchByCriteria(testObjectsCriteria, batchMode)) {
                    values.add(new ApplyScenarioMappingResponse.IntegrationObjectsMappingResultValue(
                        agent.getSystemId(), testSystem.getSystemId(), agentObject, testObject
                    ));
                }
            }
        }
        return response;
    }

    private static String writeRecordingConfiguration(IntegrationObject.RecordingConfiguration recordingConfiguration) {
        try {
            return JSON_MAPPER.writeValueAsString(recordingConfiguration);
        } catch (JsonProcessingException ex) {
            // Wraps Jackson's checked exception so callers see ApplicationException.
            throw new ApplicationException("Can't serialize recording configuration: " + ex.getMessage(), ex);
        }
    }

    private static String[] splitHeader(IntegrationObject integrationObject) {
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        if (proIntegrationObjectData == null || proIntegrationObjectData.getHeader() == null) {
            return null;
        }
        // sender party | sender component | interface | namespace | receiver party | receiver component, a null part as ""
        String[] parts = StringUtils.splitPreserveAllTokens(proIntegrationObjectData.getHeader().toString(), "|");
        // Fewer than six parts gives null and the object is skipped. Extra parts are kept, but
        // only the first six are read.
        return parts.length < 6 ? null : parts;
    }
}
