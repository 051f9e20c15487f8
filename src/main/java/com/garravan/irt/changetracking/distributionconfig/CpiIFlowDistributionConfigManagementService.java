/*
 * Manages the distribution configurations in two steps that share no in-memory state, only the
 * stored JSON property and the request object passed between them.
 * checkAndUpdateDistributionConfigurations reads the agent's configurations through PropertyDao
 * and compares each stored source version with the latest tracked version of its group. For each
 * changed configuration it fetches the source's parameters from the tenant, merges them in,
 * records the new version, and writes the whole list back. It returns the configurations whose
 * targets should follow. updateTargetIFlowsFromDistributionConfigurations later consumes that
 * request as a Camel body with agentId and organizationId headers, and talks to the tenant for
 * every target.
 */
package com.garravan.irt.changetracking.distributionconfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfigurationUploadResult;
import com.garravan.irt.changetracking.distributionconfig.dto.CpiIFlowDistributionConfiguration;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationsRequest;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationsRequest.UpdateTargetIFlowsFromDistributionConfigurationEntry;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfigurationParameterMetadata;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * iFlow distribution configurations of a CPI agent: a source iFlow is distributed to target iFlows
 * of the same agent, with the source's configuration parameters either inherited from the source or
 * set per target. The configurations of an agent are kept as one JSON property of the organization
 * ({@link #PROPERTY_KEY_PREFIX} + agent id).
 * <p>
 * After every synchronization of the agent the configurations are checked: when the source iFlow
 * has a new version, the parameter list is brought in line with the source (unless automatic
 * updates are switched off for that synchronization) and, for configurations that update their
 * targets automatically, the target iFlows are returned for updating.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiIFlowDistributionConfigManagementService {

    /**
     * The full property name is this prefix followed by the agent id, one property per agent
     * within the organization.
     */
    static final String PROPERTY_KEY_PREFIX = "cpi.iflow.distribution.configurations.";

    /**
     * One shared mapper with default settings; the DTOs are read and written through their no-arg
     * constructors, getters and setters.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private final PropertyDao propertyDao;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;

    public UpdateTargetIFlowsFromDistributionConfigurationsRequest checkAndUpdateDistributionConfigurations(
        Agent agent,
        boolean dontUpdateCpiIFlowDistributionConfigurationAutomatically,
        boolean batchMode
    ) {
        log.debug("#checkAndUpdateDistributionConfigurations(Agent agent, boolean dontUpdateCpiIFlowDistributionConfigurationAutomatically, boolean batchMode): {}, {}, {}",
            agent.getSystemId(), dontUpdateCpiIFlowDistributionConfigurationAutomatically, batchMode);
        UpdateTargetIFlowsFromDistributionConfigurationsRequest request = new UpdateTargetIFlowsFromDistributionConfigurationsRequest();
        // The list comes back mutable and, when nothing is stored, empty; an unreadable stored
        // value throws before any configuration is checked.
        List<CpiIFlowDistributionConfiguration> configurations = readDistributionConfigurations(agent, batchMode);
        if (configurations.isEmpty()) {
            return request;
        }
        // The request context is created lazily, at most once per call and only if some
        // configuration needs the tenant, so an unchanged agent causes no tenant traffic.
        RequestContext requestContext = null;
        boolean configurationsChanged = false;
        for (CpiIFlowDistributionConfiguration configuration : configurations) {
            TrackedObject sourceObject = findLatestSourceObject(configuration, agent, batchMode);
            // The search does not filter out deleted objects, so a deleted latest version is
            // caught here and the configuration is left unchanged.
            if (sourceObject == null || sourceObject.isDeleted()) {
                log.warn("Source iFlow of distribution configuration {} (agent {}) is not found or deleted", configuration.getId(), agent.getSystemId());
                continue;
            }
            // An equal id means the parameters were already taken from this version. A
            // configuration with no stored sourceObjectId never matches, so it counts as changed
            // on its first check.
            if (Objects.equals(sourceObject.getId(), configuration.getSourceObjectId())) {
                continue;
            }
            // sourceObjectId is not advanced in this case, so the same change is found again on
            // the next run that allows automatic updates.
            if (dontUpdateCpiIFlowDistributionConfigurationAutomatically) {
                log.debug("Source iFlow {} of distribution configuration {} changed, automatic update is switched off", sourceObject.getName(),
                    configuration.getId());
                continue;
            }
            if (requestContext == null) {
                requestContext = requestContextCreationService.createRequestContext(agent);
            }
            // An exception from this tenant call ends the method before the save, so changes made
            // to earlier configurations in the same run are not persisted.
            List<CpiExternalConfiguration> sourceParameters = cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(
                requestContext, artifactId(sourceObject)
            );
            // Example: stored parameters [A, B] and source parameters [B, C] give [B with its
            // settings and the source's data type, C new]; A is dropped.
            configuration.setParameters(mergeParameters(configuration.getParameters(), sourceParameters));
            // Recording the version here is what makes the equality check above skip this
            // configuration on later runs.
            configuration.setSourceObjectId(sourceObject.getId());
            configurationsChanged = true;
            // The entry holds this same configuration object, already carrying the merged
            // parameters, so the update step sees them without rereading the property.
            // Configurations without targets are saved but produce no entry.
            if (configuration.isUpdateTargetObjectsAutomatically() && !configuration.getTargets().isEmpty()) {
                request.getUpdateTargetIFlowsFromDistributionConfigurationEntries().add(
                    new UpdateTargetIFlowsFromDistributionConfigurationEntry(sourceObject.getId(), configuration)
                );
            }
        }
        // The whole list is written back, including configurations that did not change.
        if (configurationsChanged) {
            saveDistributionConfigurations(agent, configurations, batchMode);
        }
        return request;
    }

    /**
     * Uploads the source iFlow of every entry to its target iFlows, sets the target parameters
     * (inherited ones from the source, the others from the target) and deploys the targets when the
     * configuration asks for it. A failing target is logged and the others are still updated.
     */
    public void updateTargetIFlowsFromDistributionConfigurations(
        @Body UpdateTargetIFlowsFromDistributionConfigurationsRequest request,
        @Header("agentId") String agentId,
        @Header("organizationId") String organizationId
    ) {
        log.debug("#updateTargetIFlowsFromDistributionConfigurations: {}, {}, {}", request, agentId, organizationId);
        // All DAO reads in this method use batchMode false. An unknown agent throws, and the
        // router catches and logs it.
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, false);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent %s is not found", agentId));
        }
        // One context serves every entry and target of the request.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        for (UpdateTargetIFlowsFromDistributionConfigurationEntry entry : request.getUpdateTargetIFlowsFromDistributionConfigurationEntries()) {
            CpiIFlowDistributionConfiguration configuration = entry.getDistributionConfiguration();
            // The source is loaded by the id recorded at check time, not searched again, so the
            // version that was checked is the one distributed. It must belong to the header's
            // organization.
            TrackedObject sourceObject = trackedObjectDao.getByIdAndOrganizationId(entry.getSourceObjectId(), organizationId, false);
            if (sourceObject == null) {
                log.warn("Source iFlow {} of distribution configuration {} is not found", entry.getSourceObjectId(), configuration.getId());
                continue;
            }
            // The same id is used to download the bundle and to read the source's parameters.
            String sourceIFlowId = artifactId(sourceObject);
            // The bundle and source parameter values are fetched once per entry and reused for
            // every target. A failure here is not caught per target and ends the whole call.
            byte[] bundledModel = cpiIntegrationFlowClient.downloadIFlow(
                requestContext, sourceObject.getDeserializedAdditionalData().getPackageExternalId(), sourceIFlowId
            );
            // A source key that appears twice keeps its later value.
            Map<String, String> sourceParameterValues = new LinkedHashMap<>();
            cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(requestContext, sourceIFlowId)
                .forEach(parameter -> sourceParameterValues.put(parameter.parameterKey(), parameter.parameterValue()));

            for (CpiIFlowDistributionConfiguration.Target target : configuration.getTargets()) {
                try {
                    // The iFlow content is uploaded first, then its parameters, then the optional
                    // deployment. A failure skips the remaining steps for that target only.
                    cpiIntegrationFlowClient.updateArtifact(requestContext, UpdateIFlowRequest.builder()
                        .id(target.getIFlowId())
                        .name(target.getIFlowName())
                        .packageTechnicalName(target.getPackageTechnicalName())
                        .bundledModel(bundledModel)
                        .build());
                    // Example: parameters [A inherited, B not], source A=1, target values B=x give
                    // the upload A=1, B=x. A name missing from the chosen map is sent with a null
                    // value.
                    List<CpiExternalConfiguration> targetParameters = configuration.getParameters().stream()
                        .map(parameter -> new CpiExternalConfiguration(
                            parameter.getParameterName(),
                            parameter.isInheritFromSource()
                                ? sourceParameterValues.get(parameter.getParameterName())
                                : target.getParameterValues().get(parameter.getParameterName()),
                            parameter.getDataType()
                        ))
                        .toList();
                    CpiExternalConfigurationUploadResult uploadResult = cpiIntegrationFlowExternalConfigurationsClient.uploadCpiExternalConfiguration(
                        requestContext, target.getIFlowId(), targetParameters
                    );
                    // A partial parameter upload is only logged, and the target is still deployed
                    // when the configuration asks for it.
                    if (!uploadResult.allUploadedSuccessfully()) {
                        log.warn("Parameters of target iFlow {} were not all uploaded: {}", target.getIFlowId(), uploadResult.errors());
                    }
                    if (configuration.isDeployUploadedObjects()) {
                        cpiIntegrationFlowClient.deployArtifact(requestContext, CpiArtifactType.CPI_IFLOW, target.getIFlowId());
                    }
                    log.info("Target iFlow {} was updated from {} (distribution configuration {})", target.getIFlowId(), sourceIFlowId,
                        configuration.getId());
                } catch (RuntimeException ex) {
                    log.warn("Target iFlow {} of distribution configuration {} couldn't be updated: {}", target.getIFlowId(), configuration.getId(),
                        ExceptionUtils.getRootCauseMessage(ex));
                }
            }
        }
    }

    /**
     * Parameters of the source in source order: known ones keep their settings, new ones are
     * inherited from the source, vanished ones are dropped.
     */
    private static List<CpiIFlowDistributionConfigurationParameterMetadata> mergeParameters(
        List<CpiIFlowDistributionConfigurationParameterMetadata> currentParameters,
        List<CpiExternalConfiguration> sourceParameters
    ) {
        // Current parameters indexed by name; if a name appears twice, the first occurrence wins.
        Map<String, CpiIFlowDistributionConfigurationParameterMetadata> nameToCurrentParameter = currentParameters.stream()
            .collect(Collectors.toMap(CpiIFlowDistributionConfigurationParameterMetadata::getParameterName, Function.identity(), (first, second) -> first));
        List<CpiIFlowDistributionConfigurationParameterMetadata> parameters = new ArrayList<>();
        // The result follows the source's order, so the parameter list is reordered to match the
        // source on every merge.
        for (CpiExternalConfiguration sourceParameter : sourceParameters) {
            CpiIFlowDistributionConfigurationParameterMetadata parameter = nameToCurrentParameter.get(sourceParameter.parameterKey());
            if (parameter == null) {
                parameter = new CpiIFlowDistributionConfigurationParameterMetadata(sourceParameter.parameterKey(), sourceParameter.dataType(), null);
            } else {
                // Existing entries are updated in place: only the data type is refreshed, the
                // other settings stay.
                parameter.setDataType(sourceParameter.dataType());
            }
            parameters.add(parameter);
        }
        return parameters;
    }

    /**
     * Latest object of the configuration's source group on this agent; with several results the
     * first in DAO order is taken, and null means none.
     */
    private TrackedObject findLatestSourceObject(CpiIFlowDistributionConfiguration configuration, Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setGroupIds(List.of(configuration.getSourceObjectGroupId()));
        searchCriteria.setIsLastObjects(true);
        return trackedObjectDao.searchByCriteria(searchCriteria, batchMode).stream().findFirst().orElse(null);
    }

    /**
     * The external id is preferred, with the tracked object's name used when it is blank.
     */
    private static String artifactId(TrackedObject iFlow) {
        return StringUtils.defaultIfBlank(iFlow.getExternalId(), iFlow.getName());
    }

    private List<CpiIFlowDistributionConfiguration> readDistributionConfigurations(Agent agent, boolean batchMode) {
        Property property = propertyDao.getByOrganizationIdAndName(agent.getOrganizationId(), PROPERTY_KEY_PREFIX + agent.getId(), batchMode);
        // A missing or blank property yields an empty list rather than null.
        if (property == null || StringUtils.isBlank(property.getValue())) {
            return new ArrayList<>();
        }
        try {
            // The anonymous TypeReference keeps the element type, so Jackson builds
            // CpiIFlowDistributionConfiguration objects instead of maps.
            return JSON_MAPPER.readValue(property.getValue(), new TypeReference<List<CpiIFlowDistributionConfiguration>>() {
            });
        } catch (JsonProcessingException ex) {
            throw new ApplicationException(String.format("Distribution configurations of agent %s can't be read: %s", agent.getSystemId(),
                ex.getMessage()), ex);
        }
    }

    /**
     * Replaces the stored value of the agent's property with the serialized list; serialization
     * errors become ApplicationException before anything is written.
     */
    private void saveDistributionConfigurations(Agent agent, List<CpiIFlowDistributionConfiguration> configurations, boolean batchMode) {
        String key = PROPERTY_KEY_PREFIX + agent.getId();
        String value;
        try {
            value = JSON_MAPPER.writeValueAsString(configurations);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException(String.format("Distribution configurations of agent %s can't be written: %s", agent.getSystemId(),
                ex.getMessage()), ex);
        }
        Property property = new Property(agent.getOrganizationId(), key, value);
        // The existence check decides between insert and update, using the same batchMode as the
        // read.
        if (propertyDao.getByOrganizationIdAndName(agent.getOrganizationId(), key, batchMode) == null) {
            propertyDao.insert(property, batchMode);
        } else {
            propertyDao.update(property, batchMode);
        }
    }
}
