/*
 * Keeps a JSON list of build versions for each agent, with the time each was first seen, stored as
 * one organization property. retrieveAgentVersionInfoHistory reads the stored list; for CPI agents
 * it also fetches the current build number and, when it differs from the last entry, appends it
 * and writes the list back. Other platforms get the stored list unchanged. A failed fetch leaves
 * the history as it is, while an unreadable stored value fails the call.
 */
package com.garravan.irt.service.agenthistory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.service.AgentSearchService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Tracks the build versions of a CPI tenant: each time the history is read, the tenant's current
 * build number is fetched (web API) and recorded when it differs from the last one. The history is
 * kept as organization property "agentVersionHistory.&lt;agentId&gt;".
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BuildVersionsTrackingService {

    /**
     * The property name is this prefix followed by the agent id.
     */
    static final String HISTORY_PROPERTY_PREFIX = "agentVersionHistory.";
    static final String BUILD_NUMBER_COMMAND = "/Operations/com.sap.it.op.tmn.commands.dashboard.webui.GetBuildNumberCommand";
    /**
     * One shared mapper, used only to read and write the history list.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final AgentSearchService agentSearchService;
    private final PropertyDao propertyDao;
    private final IntegrationRestClient integrationRestClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * @return the recorded versions, oldest first
     */
    public List<AgentVersionInfo> retrieveAgentVersionInfoHistory(String agentId, String organizationId, boolean batchMode) {
        // The agent must belong to organizationId; batchMode is passed through to both lookups and
        // to the write.
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, HISTORY_PROPERTY_PREFIX + agentId, batchMode);
        List<AgentVersionInfo> history = readHistory(property);
        if (!Platform.CPI.equals(agent.getPlatform())) {
            return history;
        }
        String currentVersion = fetchBuildNumber(agent);
        // Only a change from the last entry is recorded, e.g. history [A, B] with current B stays
        // as it is, while current A gives [A, B, A]; a null fetch records nothing.
        if (currentVersion != null && (history.isEmpty() || !Objects.equals(history.getLast().version(), currentVersion))) {
            // detectedAt is the time of this read, not of the tenant's upgrade.
            history.add(new AgentVersionInfo(currentVersion, new Date()));
            writeHistory(organizationId, agentId, history, property, batchMode);
        }
        return history;
    }

    private String fetchBuildNumber(Agent agent) {
        try {
            JsonNode root = integrationRestClient.getJson(requestContextCreationService.createRequestContext(agent), IntegrationApi.CPI_WEB, BUILD_NUMBER_COMMAND);
            // A missing or null field gives null, and a blank value is treated the same way, so
            // the caller records nothing.
            String buildNumber = root.path("buildNumber").asText(null);
            return StringUtils.isBlank(buildNumber) ? null : buildNumber;
        } catch (Exception ex) {
            log.warn("Build number of agent {} could not be read: {}", agent.getSystemId(), ex.getMessage());
            return null;
        }
    }

    private static List<AgentVersionInfo> readHistory(Property property) {
        if (property == null || StringUtils.isBlank(property.getValue())) {
            return new ArrayList<>();
        }
        try {
            // Copied into an ArrayList so the caller can append to it.
            return new ArrayList<>(OBJECT_MAPPER.readValue(property.getValue(), new TypeReference<List<AgentVersionInfo>>() { }));
        } catch (Exception ex) {
            throw new ApplicationException("Version history is not readable", ex);
        }
    }

    private void writeHistory(String organizationId, String agentId, List<AgentVersionInfo> history, Property property, boolean batchMode) {
        String json;
        try {
            json = OBJECT_MAPPER.writeValueAsString(history);
        } catch (Exception ex) {
            throw new ApplicationException("Version history can't be written", ex);
        }
        // The first recorded version inserts the property; later ones update the loaded property
        // in place.
        if (property == null) {
            propertyDao.insert(new Property(organizationId, HISTORY_PROPERTY_PREFIX + agentId, json), batchMode);
        } else {
            property.setValue(json);
            propertyDao.update(property, batchMode);
        }
    }

    /**
     * A build version of the tenant and when it was first seen.
     */
    public record AgentVersionInfo(String version, Date detectedAt) {
    }
}
