/*
 * Finds CPI iFlow tracked objects in an organization and pairs each with the system id of its
 * agent. resolve handles one request: an id wins outright, and a name may be narrowed by an agent
 * system id, giving a resolved, notFound or multipleMatches result. resolveByIdsAndNames takes
 * lists and returns every match as a ResolvedIflow, with no disambiguation step. All iFlow
 * searches start from createBaseIflowCriteria, so only the latest, non-deleted CPI_IFLOW objects
 * match. Agent lookups go through resolveAgent for the filter and loadAgentIdToSystemIdMap, which
 * labels results with one batched query.
 */
package com.garravan.irt.ai.application.iflow;

import com.garravan.irt.ai.domain.iflow.IflowCandidate;
import com.garravan.irt.ai.domain.iflow.IflowResolutionResult;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Application capability service for iFlow resolution. No LangChain4j annotations.
 * Resolves by id, by name with agent filter, or returns disambiguation candidates.
 * Resolved iFlow carries TrackedObject and agentSystemName.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowResolutionCapabilityService {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgentSearchService agentSearchService;

    /**
     * Resolve a single iFlow by id, name, or return disambiguation candidates.
     *
     * @param iflowId        when present, resolve directly by id
     * @param iflowName      when iflowId absent, search by name
     * @param agentSystemId  agent system id filter
     * @param organizationId organization id
     * @return resolution result (resolved, multipleMatches, or notFound)
     */
    public IflowResolutionResult resolve(String iflowId, String iflowName, String agentSystemId, String organizationId) {
        log.debug("#resolve: iflowId={}, iflowName={}, agentSystemId={}, organizationId={}",
                iflowId, iflowName, agentSystemId, organizationId);

        // A non-blank id takes precedence, so iflowName and agentSystemId are ignored on this
        // path.
        if (StringUtils.isNotBlank(iflowId)) {
            TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(iflowId, organizationId, false);
            if (trackedObject == null) {
                log.debug("#resolve: trackedObject not found by iflowId={}", iflowId);
                return IflowResolutionResult.notFound();
            }
            log.debug("#resolve: resolved directly by iflowId={}", iflowId);
            // The result carries only the id of the found object, not the object itself.
            return IflowResolutionResult.resolved(trackedObject.getId());
        }

        if (StringUtils.isBlank(iflowName)) {
            log.debug("#resolve: iflowName is blank, returning notFound");
            return IflowResolutionResult.notFound();
        }

        // Only the system id is available here, so agentId is passed as null and resolveAgent goes
        // straight to the CPI system-id search.
        AgentResolution agentResolution = resolveAgent(null, agentSystemId, organizationId);
        // If a system id was given but matches no CPI agent, the answer is notFound rather than an
        // unfiltered search. If the system id is blank, agentResolution is null and the name
        // search spans all agents.
        if (agentResolution == null && StringUtils.isNotBlank(agentSystemId)) {
            log.debug("#resolve: agent not found by agentSystemId={}", agentSystemId);
            return IflowResolutionResult.notFound();
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = createBaseIflowCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectNames(List.of(iflowName));
        if (agentResolution != null) {
            trackedObjectSearchCriteria.setAgentId(agentResolution.agentId());
        }

        // Several iFlows may share a name across agents, or within one agent, so the size of the
        // result decides the outcome.
        List<TrackedObject> foundTrackedObjects = trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, false, false);
        if (foundTrackedObjects.isEmpty()) {
            log.debug("#resolve: no tracked objects found for iflowName={}, agentResolution={}", iflowName, agentResolution);
            return IflowResolutionResult.notFound();
        }
        if (foundTrackedObjects.size() == 1) {
            String resolvedId = foundTrackedObjects.getFirst().getId();
            log.debug("#resolve: single match found, resolvedId={}", resolvedId);
            return IflowResolutionResult.resolved(resolvedId);
        }

        log.debug("#resolve: multiple matches found (count)={}, building candidates", foundTrackedObjects.size());
        // The agent lookup is batched by distinct agent ids. For example, three matches on agents
        // A, A and B give a single query for [A, B].
        List<String> distinctAgentIds = foundTrackedObjects.stream().map(TrackedObject::getAgentId).distinct().toList();
        Map<String, String> agentIdToSystemId = loadAgentIdToSystemIdMap(distinctAgentIds, organizationId);
        List<IflowCandidate> candidates = new ArrayList<>();
        for (TrackedObject match : foundTrackedObjects) {
            // A candidate whose agent is missing from the CPI agent map gets a null
            // agentSystemName.
            candidates.add(buildIflowCandidate(match, agentIdToSystemId));
        }
        log.debug("#resolve: returning multipleMatches, candidates (count)={}", candidates.size());
        return IflowResolutionResult.multipleMatches(candidates);
    }

    /**
     * Resolve iFlows by list of ids and/or names. Used by dependency capability.
     *
     * @return list of resolved iflows (with agentSystemName)
     */
    public List<ResolvedIflow> resolveByIdsAndNames(List<String> iflowIds, List<String> iflowNames, String agentSystemName, String agentId, String organizationId) {
        log.debug("#resolveByIdsAndNames: iflowIds (count)={}, iflowNames (count)={}, organizationId={}",
                iflowIds == null ? 0 : iflowIds.size(),
                iflowNames == null ? 0 : iflowNames.size(),
                organizationId);

        // Id matches come first and name matches follow. The two lists are joined without removing
        // duplicates, so an iFlow given both by id and by name appears twice.
        List<ResolvedIflow> resolvedIflows = new ArrayList<>();
        // A null or empty list skips its search entirely. If both are skipped, the result is an
        // empty list.
        if (CollectionUtils.isNotEmpty(iflowIds)) {
            resolvedIflows.addAll(resolveByIds(iflowIds, organizationId));
        }
        if (CollectionUtils.isNotEmpty(iflowNames)) {
            // The agentSystemName argument is passed on as resolveByNames' agentSystemId filter,
            // while agentId is passed through unchanged.
            resolvedIflows.addAll(resolveByNames(iflowNames, agentSystemName, agentId, organizationId));
        }
        return resolvedIflows;
    }

    /**
     * Finds iFlows by id in a single query with no agent filter. Ids that match no latest,
     * non-deleted iFlow are left out, so the result can be shorter than the input. The list must
     * not be null, since its size is logged before the empty check.
     */
    public List<ResolvedIflow> resolveByIds(List<String> iflowIds, String organizationId) {
        log.debug("#resolveByIds: iflowIds (count)={}, organizationId={}", iflowIds.size(), organizationId);
        if (iflowIds.isEmpty()) {
            return List.of();
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = createBaseIflowCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(iflowIds);
        List<TrackedObject> resolved = trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, false, false);
        log.debug("#resolveByIds: resolved (count)={}", resolved.size());
        return enrichWithAgentSystemName(resolved, organizationId);
    }

    /**
     * Finds iFlows by name in a single query, optionally limited to one agent. Every match is
     * returned, including several iFlows that share a name. The list must not be null.
     */
    public List<ResolvedIflow> resolveByNames(List<String> iflowNames, String agentSystemId, String agentId, String organizationId) {
        log.debug("#resolveByNames: iflowNames (count)={}, agentSystemId={}, agentId={}, organizationId={}",
                iflowNames.size(), agentSystemId, agentId, organizationId);
        if (iflowNames.isEmpty()) {
            return List.of();
        }

        // Tracks whether the caller asked for an agent filter, so that a failed agent lookup
        // returns nothing instead of widening the search to all agents.
        boolean agentFilterRequested = StringUtils.isNotBlank(agentId) || StringUtils.isNotBlank(agentSystemId);
        AgentResolution agentResolution = resolveAgent(agentId, agentSystemId, organizationId);
        if (agentResolution == null && agentFilterRequested) {
            log.debug("#resolveByNames: agent not found, agentId={}, agentSystemId={}", agentId, agentSystemId);
            return List.of();
        }
        log.debug("#resolveByNames: agentResolution={}", agentResolution);

        // Duplicate names are dropped before the query. Repeated names do not change which objects
        // match.
        List<String> distinctNames = iflowNames.stream().distinct().toList();
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = createBaseIflowCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectNames(distinctNames);
        if (agentResolution != null) {
            trackedObjectSearchCriteria.setAgentId(agentResolution.agentId());
        }
        List<TrackedObject> foundTrackedObjects = trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, false, false);
        log.debug("#resolveByNames: resolved (count)={}", foundTrackedObjects.size());
        return enrichWithAgentSystemName(foundTrackedObjects, organizationId);
    }

    /**
     * Turns an agent id or an agent system id into an AgentResolution. The agent id is tried
     * first, and the system id is used only when the agent id is blank. Returns null when both are
     * blank or nothing is found.
     */
    private AgentResolution resolveAgent(String agentId, String agentSystemId, String organizationId) {
        if (StringUtils.isNotBlank(agentId)) {
            Agent agent = agentSearchService.getById(agentId, organizationId, false);
            return agent != null ? new AgentResolution(agent.getId(), agent.getSystemId()) : null;
        }
        if (StringUtils.isNotBlank(agentSystemId)) {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            // Only CPI agents are searched here, so a system id that belongs only to an agent on
            // another platform resolves to null.
            agentSearchCriteria.setPlatforms(List.of(Platform.CPI));
            agentSearchCriteria.setAgentSystemIds(List.of(agentSystemId));
            List<Agent> agents = agentSearchService.searchByCriteria(agentSearchCriteria, false);
            if (agents.isEmpty()) {
                return null;
            }
            // If several CPI agents share the system id, the first one returned is used and the
            // rest are ignored.
            Agent agent = agents.getFirst();
            return new AgentResolution(agent.getId(), agent.getSystemId());
        }
        return null;
    }

    /**
     * Shared starting criteria for every iFlow search: the organization scope, the CPI_IFLOW type,
     * non-deleted objects and latest versions only. Callers then add ids or names and an optional
     * agent.
     */
    private TrackedObjectSearchCriteria createBaseIflowCriteria(String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        return trackedObjectSearchCriteria;
    }

    private IflowCandidate buildIflowCandidate(TrackedObject trackedObject, Map<String, String> agentIdToSystemId) {
        return IflowCandidate.builder()
                .trackedObjectId(trackedObject.getId())
                .name(trackedObject.getName())
                .displayedName(trackedObject.getDisplayedName())
                .agentId(trackedObject.getAgentId())
                .agentSystemName(agentIdToSystemId.get(trackedObject.getAgentId()))
                .packageName(trackedObject.getSwcName())
                .build();
    }

    /**
     * Pairs each tracked object with its agent's system id, keeping the input order. The empty
     * check avoids an agent query when there is nothing to label.
     */
    private List<ResolvedIflow> enrichWithAgentSystemName(List<TrackedObject> trackedObjects, String organizationId) {
        if (trackedObjects.isEmpty()) {
            return List.of();
        }
        List<String> distinctAgentIds = trackedObjects.stream().map(TrackedObject::getAgentId).distinct().toList();
        Map<String, String> agentIdToSystemId = loadAgentIdToSystemIdMap(distinctAgentIds, organizationId);
        List<ResolvedIflow> result = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            // The system id is null when the object's agent is not among the CPI agents found.
            result.add(new ResolvedIflow(trackedObject, agentIdToSystemId.get(trackedObject.getAgentId())));
        }
        return result;
    }

    /**
     * Builds an agent-id to system-id map from one search limited to CPI agents and the given ids.
     * Agents missing from that search have no entry, so later get calls return null.
     */
    private Map<String, String> loadAgentIdToSystemIdMap(List<String> agentIds, String organizationId) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(List.of(Platform.CPI));
        agentSearchCriteria.setAgentIds(agentIds);
        List<Agent> agents = agentSearchService.searchByCriteria(agentSearchCriteria, false);
        Map<String, String> agentIdToSystemId = new HashMap<>();
        for (Agent agent : agents) {
            agentIdToSystemId.put(agent.getId(), agent.getSystemId());
        }
        return agentIdToSystemId;
    }

    /**
     * agentSystemName holds the agent's system id, taken from Agent.getSystemId through
     * loadAgentIdToSystemIdMap.
     */
    public record ResolvedIflow(TrackedObject trackedObject, String agentSystemName) {
    }

    private record AgentResolution(String agentId, String agentSystemId) {
    }
}
