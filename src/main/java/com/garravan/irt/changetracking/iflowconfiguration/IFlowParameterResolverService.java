/*
 * Replaces {{name}} references in iFlow values with the iFlow's stored parameter values. The
 * name-based overload finds the latest not deleted iFlow on the agent and its configuration object
 * through TrackedObjectSearchService, then delegates to the object-based overload. That overload
 * reads the parameters through IFlowConfigurationRetriever.getIFlowExternalConfigurationsFromDB
 * and substitutes them. Unresolvable values raise IllegalArgumentException, which the sender URL
 * method catches per URL.
 */
package com.garravan.irt.changetracking.iflowconfiguration;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.facade.IFlowParameterResolverServiceFacade;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Replaces the {{parameter}} references of iFlow settings (URLs, credential names, queues) by the
 * values of the iFlow's externalized parameters, read from its stored configuration object.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IFlowParameterResolverService implements IFlowParameterResolverServiceFacade {

    /**
     * Group 1 is the text between double braces containing no brace. For example, "{{ host }}"
     * captures " host ", which is trimmed later, while "{{}}" and nested braces are not matched
     * and stay as they are.
     */
    private static final Pattern PARAMETER_REFERENCE = Pattern.compile("\\{\\{([^{}]+)}}");

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final IFlowConfigurationRetriever iFlowConfigurationRetriever;

    /**
     * Looks the iFlow up by technical name on the agent; an iFlow that is not tracked leaves the
     * value unresolved, which is an error when the value has references.
     */
    @Override
    public String resolveIFlowParameter(String iflowTechnicalName, String value, String agentId, String organizationId, boolean batchMode) {
        log.debug("#resolveIFlowParameter: iflow={}, value={}, agentId={}", iflowTechnicalName, value, agentId);
        // Values without references, including null, are returned without any lookup.
        if (!hasReferences(value)) {
            return value;
        }
        TrackedObject iFlow = trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
            iflowTechnicalName, TrackedObjectType.CPI_IFLOW, agentId, organizationId);
        if (iFlow == null) {
            throw new IllegalArgumentException(String.format("IFlow %s is not found, parameters of value %s can't be resolved", iflowTechnicalName, value));
        }
        // If the iFlow has no configuration object, the retriever returns no parameters and every
        // reference fails as not configured.
        return resolveIFlowParameter(trackedObjectSearchService.getIFlowConfigurationTrackedObject(iFlow, batchMode), value, batchMode);
    }

    /**
     * Resolves against the given configuration object. A reference without a configured value is
     * an error.
     */
    public String resolveIFlowParameter(TrackedObject iFlowConfigurationTrackedObject, String value, boolean batchMode) {
        if (!hasReferences(value)) {
            return value;
        }
        Map<String, String> parameters = new HashMap<>();
        // Parameters are loaded only once the value is known to contain references; a key stored
        // twice keeps its later value.
        for (CpiExternalConfiguration configuration : iFlowConfigurationRetriever.getIFlowExternalConfigurationsFromDB(iFlowConfigurationTrackedObject, batchMode)) {
            parameters.put(configuration.parameterKey(), configuration.parameterValue());
        }
        Matcher matcher = PARAMETER_REFERENCE.matcher(value);
        StringBuilder resolved = new StringBuilder();
        while (matcher.find()) {
            // The name is trimmed before the lookup, so spaces inside the braces do not matter.
            String parameterName = matcher.group(1).trim();
            if (!parameters.containsKey(parameterName)) {
                throw new IllegalArgumentException(String.format("Parameter %s of value %s is not configured", parameterName, value));
            }
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(StringUtils.defaultString(parameters.get(parameterName))));
        }
        // Appends the text after the last reference; without this step the value's end would be
        // lost.
        matcher.appendTail(resolved);
        return resolved.toString();
    }

    /**
     * Sender URLs of the iFlow with their parameters resolved; URLs that can't be resolved are left
     * out.
     */
    public List<String> retrieveSenderUrlsWithResolvedParamsFromIFlow(TrackedObject iFlow, boolean batchMode) {
        List<String> senderUrls = new ArrayList<>();
        // The configuration object is loaded lazily, at most once, and only when some URL has
        // references; URLs without references pass with a null object because resolution returns
        // early.
        TrackedObject iFlowConfiguration = null;
        boolean configurationLoaded = false;
        for (SenderMetadata senderMetadata : iFlow.getDeserializedAdditionalData().getSenderMetadataList()) {
            String url = senderMetadata.getUrl();
            if (StringUtils.isBlank(url)) {
                continue;
            }
            if (hasReferences(url) && !configurationLoaded) {
                iFlowConfiguration = trackedObjectSearchService.getIFlowConfigurationTrackedObject(iFlow, batchMode);
                configurationLoaded = true;
            }
            // Each URL is resolved on its own, so an unresolvable URL is logged and left out while
            // the others are still returned.
            try {
                senderUrls.add(resolveIFlowParameter(iFlowConfiguration, url, batchMode));
            } catch (Exception ex) {
                log.warn("Sender URL {} of iFlow {} can't be resolved: {}", url, iFlow.getName(), ex.getMessage());
            }
        }
        return senderUrls;
    }

    private static boolean hasReferences(String value) {
        // Null counts as having no references.
        return value != null && PARAMETER_REFERENCE.matcher(value).find();
    }
}
