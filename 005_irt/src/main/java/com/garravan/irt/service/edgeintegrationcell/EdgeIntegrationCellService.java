/*
 * Looks up an agent's edge integration cell runtime locations and works out which runtime location
 * an integration flow is bound to. The runtime-location queries check the agent against the
 * organization and build a request context from it. They then call the operations client, keep
 * only active edge locations and map them to DTOs. If the remote call fails or returns nothing,
 * the result is an empty list instead of an exception. The runtime location id of a flow comes
 * either from its remote external configuration parameter, parsed with the "edge-" pattern, or
 * from the stored additional data of its latest tracked object.
 */
package com.garravan.irt.service.edgeintegrationcell;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.OperationsClient;
import com.garravan.integration.cpi.entity.monitoring.RuntimeLocation;
import com.garravan.integration.cpi.entity.monitoring.RuntimeLocationsResponse;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowConfigurationRetriever;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.edgeintegrationcell.RuntimeLocationInfo;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.agent.AgentFieldsEncryptor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.modelmapper.ModelMapper;
import org.modelmapper.TypeToken;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class EdgeIntegrationCellService {

    // format: edge-<runtime location identifier>
    // first subgroup: runtime location identifier
    private static final Pattern RUNTIME_LOCATION_IDENTIFIER = Pattern.compile("edge-(.*)");

    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final OperationsClient operationsClient;
    private final IFlowConfigurationRetriever iFlowConfigurationRetriever;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Instance-level mapper, with default settings, that converts the remote RuntimeLocation
     * entries into RuntimeLocationInfo DTOs by matching their properties.
     */
    private ModelMapper RUNTIME_MAPPER = new ModelMapper();

    /**
     * Fails with ApplicationException when the agent is not found for the organization. Otherwise
     * returns the active edge locations, which may be an empty list.
     */
    public List<RuntimeLocationInfo> getEdgeIntegrationCellRuntimeLocations(String agentId, String organizationId, boolean batchMode) {
        log.debug("#getEdgeIntegrationCellRuntimeLocations: agentId={}, organizationId={}", agentId, organizationId);
        Agent agent = retrieveAgentIfBelongsToOrganization(agentId, organizationId, batchMode);
        return getEdgeIntegrationCellRuntimeLocations(agent);
    }

    /**
     * The result always starts with the fixed "iflmap" Cloud Integration entry, and edge locations
     * are appended after it. If the agent is not an Integration Suite agent, or the remote lookup
     * yields nothing, the list holds only that one entry. The agent lookup runs with batch mode
     * off.
     */
    public List<RuntimeLocationInfo> getRuntimeProfiles(String agentId, String organizationId) {
        log.debug("#getRuntimeProfiles: agentId={}, organizationId={}", agentId, organizationId);
        List<RuntimeLocationInfo> runtimeProfiles = new ArrayList<>();
        RuntimeLocationInfo cloudIntegration = new RuntimeLocationInfo();
        cloudIntegration.setId("iflmap");
        cloudIntegration.setDisplayName("Cloud Integration");
        runtimeProfiles.add(cloudIntegration);

        runtimeProfiles.addAll(getEdgeIntegrationCellRuntimeLocations(agentId, organizationId, false));

        return runtimeProfiles;
    }

    /**
     * Queries with the caller-supplied agent, not the stored one, but only after a stored agent
     * with the same id is confirmed in the organization. That check throws ApplicationException if
     * the agent is missing. The resolve call runs before the remote request, so the request
     * context is built from the agent as it stands after resolution.
     */
    public List<RuntimeLocationInfo> searchEdgeIntegrationCellRuntimeLocationsWithPredefinedAgent(
        Agent agent,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("#searchEdgeIntegrationCellRuntimeLocationsWithPredefinedAgent: agent={}", agent);
        Agent existingAgent = retrieveAgentIfBelongsToOrganization(agent.getId(), organizationId, batchMode);
        AgentFieldsEncryptor.resolveAllAgentSensitiveData(agent, existingAgent);
        return getEdgeIntegrationCellRuntimeLocations(agent);
    }

    /**
     * Shared by both public lookups. Non-Integration Suite agents return an empty list without any
     * remote call.
     */
    private List<RuntimeLocationInfo> getEdgeIntegrationCellRuntimeLocations(Agent agent) {
        if (!agent.isIntegrationSuite()) {
            return Collections.emptyList();
        }
        RequestContext requestContext = requestContextCreationService.createRequestContext(
            agent
        );
        RuntimeLocationsResponse runtimeLocationsResponse = null;
        // Any exception from the remote call is logged and handled like an empty response, so
        // callers get an empty list rather than an error.
        try {
            runtimeLocationsResponse = operationsClient.getRuntimeLocations(requestContext);
        } catch (Exception e) {
            log.warn("Couldn't retrieve runtimes from agent {}", agent.getSystemId(), e);
        }
        if (Objects.isNull(runtimeLocationsResponse) || CollectionUtils.isEmpty(runtimeLocationsResponse.getRuntimeLocations())) {
            log.debug("no available runtimes for agent {}", agent.getSystemId());
            return Collections.emptyList();
        }
        List<RuntimeLocation> allRuntimeLocations = runtimeLocationsResponse.getRuntimeLocations();
        // Keeps only locations whose type id is exactly "neuronedge" and whose state is exactly
        // "Active". The constant-first equals drops entries with a null type or state instead of
        // throwing.
        List<RuntimeLocation> edgeIntegrationCellRuntimeLocations = allRuntimeLocations.stream()
            .filter(runtimeLocation -> "neuronedge".equals(runtimeLocation.getTypeId()) && "Active".equals(runtimeLocation.getState()))
            .toList();
        log.debug(
            "found {} available edgeIntegrationCellRuntimeLocations for agent {}",
            edgeIntegrationCellRuntimeLocations.size(),
            agent.getSystemId()
        );
        // A TypeToken keeps the generic element type, which List.class would lose to erasure, so
        // the mapper produces RuntimeLocationInfo elements.
        Type targetRuntimeLocationInfo = new TypeToken<List<RuntimeLocationInfo>>() {}.getType();
        return RUNTIME_MAPPER.map(edgeIntegrationCellRuntimeLocations, targetRuntimeLocationInfo);
    }

    /**
     * Returns null when no external configuration comes back for the flow. Otherwise the
     * configuration's parameter value is parsed into a runtime location id.
     */
    public String retrieveRuntimeLocationIdFromRemote(String targetIFlowName, RequestContext requestContext) {

        CpiExternalConfiguration cpiExternalConfiguration = iFlowConfigurationRetriever.retrieveSapProfileId(targetIFlowName, requestContext);
        if (Optional.ofNullable(cpiExternalConfiguration).isPresent()) {
            return extractRuntimeLocationIdFromProfileParameter(cpiExternalConfiguration.parameterValue());
        }
        return null;
    }

    /**
     * Blank input returns null without a warning, and input with no "edge-" returns null with a
     * warning. Because find() searches anywhere, "edge-eu10" gives "eu10" and "x-edge-a" gives
     * "a". A bare "edge-" gives an empty string, and the capture stops at the first line
     * terminator.
     */
    public String extractRuntimeLocationIdFromProfileParameter(String profileParameter) {
        if (StringUtils.isBlank(profileParameter)) {
            return null;
        }
        Matcher matcher = RUNTIME_LOCATION_IDENTIFIER.matcher(profileParameter);
        if (!matcher.find()) {
            log.warn("profileParameter '{}' has no appropriate format", profileParameter);
            return null;
        }
        String runtimeLocation = matcher.group(1);
        log.debug("match found {}", runtimeLocation);
        return runtimeLocation;
    }

    /**
     * Reads the id from stored tracked-object data instead of the remote system. When the search
     * finds nothing it returns null, and when it finds several only the first result is used.
     */
    public String retrieveRuntimeLocationIdFromIFlow(String targetIFlowName, Agent agent) {
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
            createTrackedObjectSearchCriteria(targetIFlowName, agent)
        );
        return CollectionUtils.isEmpty(trackedObjects) ? null : trackedObjects.get(0)
            .getDeserializedAdditionalData()
            .getRuntimeLocationId();
    }

    /**
     * The criteria cover the agent's organization and the agent id, only CPI_IFLOW objects, a
     * single exact name, and the last-objects flag set.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(String name, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(name));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        return trackedObjectSearchCriteria;
    }

    /**
     * Scopes the agent to the organization. A null lookup result becomes an ApplicationException
     * that names the agent id.
     */
    private Agent retrieveAgentIfBelongsToOrganization(String agentId, String organizationId, boolean batchMode) {
        Agent targetAgent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        return targetAgent;
    }
}
