/*
 * Collects the design guideline findings of every iFlow in a CPI transport. The transport is
 * loaded, checked to be CPI and resolved to its source agent, which gives one request context for
 * all calls to that tenant. For each iFlow object, one call lists the guideline executions of its
 * version, the newest is picked, and a second call expands that execution's guidelines. Only the
 * non-compliant ones are collected, across all iFlows, into one flat list.
 */
package com.garravan.irt.devops.transport.cpi.designguidelines;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.devops.transport.TransportSearchService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Reads, from the source CPI tenant, the latest design guideline execution of every iFlow version
 * of a transport and returns the guidelines the iFlows don't comply with.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DesignGuidelinesService {

    /**
     * Compared with equals, so a status must match this text exactly, case included, to count as a
     * finding.
     */
    private static final String NOT_COMPLIANT = "NOT_COMPLIANT";

    private final TransportSearchService transportSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationRestClient integrationRestClient;
    private final AgentDao agentDao;

    /**
     * Returns an empty list when the transport has no iFlow objects or none of them has an
     * execution. A failing remote call is not caught here and ends the whole lookup.
     */
    public List<NonCompliantDesignGuideline> retrieveNonCompliantDesignGuidelinesByTransportId(String transportTechnicalId, String organizationId) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportTechnicalId, organizationId);
        // Transports of any other platform are rejected before any remote call is made.
        if (!Platform.CPI.equals(transport.getLandscape().getPlatform())) {
            throw new ApplicationException("Design guidelines are available only for CPI transports");
        }
        // The source agent on the transport is reloaded by id within the organization, and the
        // full record is what builds the request context. A transport with no source agent fails
        // here.
        Agent sourceAgent = transport.getSourceAgent().map(agent -> agentDao.getByIdAndOrganizationId(agent.getId(), organizationId))
            .orElseThrow(() -> new ApplicationException("Transport " + transport.getTechnicalTransportId() + " has no source system"));
        // Built once and shared by both calls for every iFlow.
        RequestContext requestContext = requestContextCreationService.createRequestContext(sourceAgent);

        List<NonCompliantDesignGuideline> result = new ArrayList<>();
        for (TrackedObject trackedObject : transport.getSourceTrackedObjects()) {
            // Other object types in the transport are skipped without any call.
            if (trackedObject.getObjectType() != TrackedObjectType.CPI_IFLOW) {
                continue;
            }
            // Name and version are encoded before they go between the quotes of the key. The same
            // path is reused for the list and for the expand call.
            String artifactPath = String.format(
                "/IntegrationDesigntimeArtifacts(Id='%s',Version='%s')",
                IntegrationRestClient.encodeKey(trackedObject.getName()),
                IntegrationRestClient.encodeKey(trackedObject.getVersion())
            );
            // If the response has no d.results, path gives a missing node. Iterating it yields
            // nothing, so the iFlow is skipped below.
            JsonNode executions = integrationRestClient.getJson(
                requestContext, IntegrationApi.CPI_PUBLIC, artifactPath + "/DesignGuidelineExecutionResults?$format=json"
            ).path("d").path("results");
            JsonNode latestExecution = null;
            for (JsonNode execution : executions) {
                // ExecutionTime is compared as text, in lexicographic order. Because the
                // comparison is strict, a tie keeps the execution listed first.
                if (latestExecution == null || execution.path("ExecutionTime").asText().compareTo(latestExecution.path("ExecutionTime").asText()) > 0) {
                    latestExecution = execution;
                }
            }
            // An iFlow whose version was never checked adds nothing to the result.
            if (latestExecution == null) {
                continue;
            }
            // The newest execution is fetched again with its DesignGuidelines expanded. The
            // findings come only from this response.
            JsonNode guidelines = integrationRestClient.getJson(
                requestContext,
                IntegrationApi.CPI_PUBLIC,
                String.format("%s/DesignGuidelineExecutionResults('%s')?$expand=DesignGuidelines&$format=json",
                    artifactPath, IntegrationRestClient.encodeKey(latestExecution.path("ExecutionId").asText()))
            ).path("d").path("DesignGuidelines").path("results");
            for (JsonNode guideline : guidelines) {
                // asText(null) turns a missing or null field into null rather than an empty
                // string, so absent KPIs stay null in the record.
                if (NOT_COMPLIANT.equals(guideline.path("Status").asText())) {
                    result.add(new NonCompliantDesignGuideline(
                        trackedObject.getName(),
                        trackedObject.getVersion(),
                        guideline.path("GuidelineName").asText(null),
                        guideline.path("Category").asText(null),
                        guideline.path("Severity").asText(null),
                        guideline.path("ExpectedKpi").asText(null),
                        guideline.path("ActualKpi").asText(null)
                    ));
                }
            }
        }
        return result;
    }

    /**
     * One finding, tagged with the iFlow name and version it was found on, so results of several
     * iFlows can share one list.
     */
    public record NonCompliantDesignGuideline(
        String iflowName,
        String iflowVersion,
        String guidelineName,
        String category,
        String severity,
        String expectedKpi,
        String actualKpi
    ) {
    }
}
