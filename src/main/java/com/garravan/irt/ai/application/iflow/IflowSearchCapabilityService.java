/*
 * Searches one organization's iFlows in stages. It loads the organization's CPI agents and narrows
 * to one agent if the query names it, then optionally runs a semantic search over documentation
 * embeddings to get candidate ids with distances. Next it searches the latest, not deleted CPI
 * iFlows with the id, package and date filters, keeps only those of the loaded agents, applies
 * substring name filters, orders by semantic distance, cuts to MAX_RESULTS and adds documentation
 * text on request. When name filters leave no result, the closest names are returned as
 * candidates.
 */
package com.garravan.irt.ai.application.iflow;

import com.garravan.irt.ai.domain.iflow.IflowSearchQuery;
import com.garravan.irt.ai.domain.iflow.IflowSearchResponse;
import com.garravan.irt.ai.domain.iflow.IflowSearchResult;
import com.garravan.irt.ai.domain.iflow.NameSuggestion;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.iflowdocumentationembedding.application.DocumentationSearchHit;
import com.garravan.irt.service.iflowdocumentationembedding.application.IflowDocumentationSemanticSearchPort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;
import org.springframework.stereotype.Service;

/**
 * Searches CPI iFlows (latest, not deleted versions) of an organization by exact filters and/or a
 * semantic query over the generated iFlow documentation. When nothing matches a name filter, the
 * closest iFlow names are returned as candidates.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowSearchCapabilityService {

    static final int MAX_RESULTS = 50;
    static final int SEMANTIC_TOP_K = 20;
    static final int MAX_CANDIDATES = 10;

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgentSearchService agentSearchService;
    private final IflowDocumentationSemanticSearchPort semanticSearchPort;
    private final IflowDocumentationDao iflowDocumentationDao;

    /**
     * Returns an empty response early, before any tracked-object search, when the agent id or
     * system name matches none of the CPI agents, when the semantic search has no hits, or when
     * the given ids share none with the semantic hits.
     */
    public IflowSearchResponse search(IflowSearchQuery query, String organizationId) {
        log.debug("#search: query={}, organizationId={}", query, organizationId);
        Map<String, Agent> agentsById = loadCpiAgents(organizationId);
        String scopedAgentId = null;
        if (StringUtils.isNotBlank(query.agentId())) {
            // An agent of another organization or platform is not in the map, so it gives no
            // results rather than an error.
            if (!agentsById.containsKey(query.agentId())) {
                return IflowSearchResponse.empty();
            }
            scopedAgentId = query.agentId();
        } else if (StringUtils.isNotBlank(query.agentSystemName())) {
            // Matches the agent's system id ignoring case, and only when no agent id is given. If
            // several agents share a system id, the first in map order wins.
            scopedAgentId = agentsById.values().stream()
                .filter(agent -> query.agentSystemName().equalsIgnoreCase(agent.getSystemId()))
                .map(Agent::getId)
                .findFirst()
                .orElse(null);
            if (scopedAgentId == null) {
                return IflowSearchResponse.empty();
            }
        }

        // A copy, so the retainAll below never changes the caller's list.
        List<String> trackedObjectIds = query.trackedObjectIds() == null ? new ArrayList<>() : new ArrayList<>(query.trackedObjectIds());
        Map<String, Double> semanticDistances = new HashMap<>();
        if (StringUtils.isNotBlank(query.semanticQuery())) {
            // A semantic query on a database without embedding support throws instead of returning
            // nothing.
            if (!semanticSearchPort.isAvailable()) {
                throw new ApplicationException("Semantic iFlow search is not available: documentation embeddings are not supported by the database");
            }
            List<DocumentationSearchHit> hits = semanticSearchPort.search(query.semanticQuery(), organizationId, scopedAgentId, SEMANTIC_TOP_K);
            if (hits.isEmpty()) {
                return IflowSearchResponse.empty();
            }
            // One iFlow can have several hits. Each id is listed once in hit order, and merge
            // keeps its smallest distance: hits A 0.3, A 0.1, B 0.2 give [A, B] with A at 0.1 and
            // B at 0.2.
            List<String> semanticIds = hits.stream().map(DocumentationSearchHit::trackedObjectId).distinct().toList();
            hits.forEach(hit -> semanticDistances.merge(hit.trackedObjectId(), hit.distance(), Math::min));
            // With no explicit ids, the semantic ids become the filter; otherwise only ids in both
            // lists stay. Given [A, C] and semantic [A, B], only A remains.
            if (trackedObjectIds.isEmpty()) {
                trackedObjectIds.addAll(semanticIds);
            } else {
                trackedObjectIds.retainAll(semanticIds);
                if (trackedObjectIds.isEmpty()) {
                    return IflowSearchResponse.empty();
                }
            }
        }

        TrackedObjectSearchCriteria criteria = createBaseIflowCriteria(organizationId, scopedAgentId);
        // An empty list sets no id filter, so every iFlow in scope is searched.
        if (!trackedObjectIds.isEmpty()) {
            criteria.setTrackedObjectIds(trackedObjectIds);
        }
        if (CollectionUtils.isNotEmpty(query.packageNames())) {
            criteria.setSwcNames(query.packageNames());
        }
        criteria.setFromLastChangeDate(query.fromLastChangeDate());
        // Drops objects whose agent is not among the loaded CPI agents, so the later agentsById
        // lookups find an agent.
        List<TrackedObject> found = trackedObjectSearchService.searchByCriteria(criteria, false, false).stream()
            .filter(trackedObject -> agentsById.containsKey(trackedObject.getAgentId()))
            .toList();

        // Blank names are dropped. If none remain, no name filter applies and no candidates are
        // built.
        List<String> names = query.names() == null ? List.of() : query.names().stream().filter(StringUtils::isNotBlank).toList();
        // A name matches as a case-insensitive substring of either the technical or the displayed
        // name, so "order" matches "Sync_Order_Create"; one matching name is enough.
        List<TrackedObject> matched = names.isEmpty() ? found : found.stream().filter(trackedObject -> matchesAnyName(trackedObject, names)).toList();
        if (!semanticDistances.isEmpty()) {
            // Closest first. An object without a recorded distance counts as Double.MAX_VALUE and
            // sorts last, and ties keep search order because the sort is stable.
            matched = matched.stream()
                .sorted(Comparator.comparingDouble(trackedObject -> semanticDistances.getOrDefault(trackedObject.getId(), Double.MAX_VALUE)))
                .toList();
        }
        // Cut after sorting, so the closest matches are the ones kept.
        if (matched.size() > MAX_RESULTS) {
            matched = matched.subList(0, MAX_RESULTS);
        }

        Map<String, String> descriptions = query.includeDescription() ? loadDescriptions(matched) : Map.of();
        List<IflowSearchResult> results = matched.stream()
            .map(trackedObject -> toResult(trackedObject, agentsById.get(trackedObject.getAgentId()), descriptions.get(trackedObject.getId())))
            .toList();
        // Candidates are built only when names were given and no result came back, whichever
        // filter caused that.
        List<NameSuggestion> candidates = results.isEmpty() && !names.isEmpty()
            ? buildCandidates(names, organizationId, scopedAgentId, agentsById)
            : List.of();
        log.debug("#search: results (count)={}, candidates (count)={}", results.size(), candidates.size());
        return new IflowSearchResponse(results, candidates);
    }

    private Map<String, Agent> loadCpiAgents(String organizationId) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(List.of(Platform.CPI));
        // Keyed by agent id in search order, with a duplicate id keeping the first agent; this
        // order decides which agent the system-name lookup finds first.
        return agentSearchService.searchByCriteria(agentSearchCriteria, false).stream()
            .collect(Collectors.toMap(Agent::getId, Function.identity(), (first, second) -> first, LinkedHashMap::new));
    }

    private TrackedObjectSearchCriteria createBaseIflowCriteria(String organizationId, String agentId) {
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
        criteria.setIsDeleted(false);
        criteria.setIsLastObjects(true);
        criteria.setAgentId(agentId);
        return criteria;
    }

    private static boolean matchesAnyName(TrackedObject trackedObject, List<String> names) {
        for (String name : names) {
            // containsIgnoreCase returns false for a null name, so an object missing one of the
            // two names can still match on the other.
            if (StringUtils.containsIgnoreCase(trackedObject.getName(), name)
                || StringUtils.containsIgnoreCase(trackedObject.getDisplayedName(), name)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, String> loadDescriptions(List<TrackedObject> trackedObjects) {
        Map<String, String> descriptions = new HashMap<>();
        // Documentation is queried once per agent. The organization id comes from the first
        // object, since all objects come from one organization's search.
        Map<String, List<String>> idsByAgent = trackedObjects.stream()
            .collect(Collectors.groupingBy(TrackedObject::getAgentId, Collectors.mapping(TrackedObject::getId, Collectors.toList())));
        String organizationId = trackedObjects.isEmpty() ? null : trackedObjects.getFirst().getOrganizationId();
        idsByAgent.forEach((agentId, ids) -> {
            for (IflowDocumentation documentation : iflowDocumentationDao.findByTrackedObjectIds(ids, agentId, organizationId)) {
                // Blank texts are skipped, so those iFlows get a null description.
                if (StringUtils.isNotBlank(documentation.getDocumentationText())) {
                    descriptions.put(documentation.getTrackedObjectId(), documentation.getDocumentationText());
                }
            }
        });
        return descriptions;
    }

    private static IflowSearchResult toResult(TrackedObject trackedObject, Agent agent, String description) {
        return IflowSearchResult.builder()
            .id(trackedObject.getId())
            .name(trackedObject.getName())
            .displayedName(trackedObject.getDisplayedName())
            .packageName(trackedObject.getSwcName())
            .version(trackedObject.getVersion())
            .lastChangeDate(trackedObject.getLastChangeDate())
            .agentId(trackedObject.getAgentId())
            .agentSystemName(agent != null ? agent.getSystemId() : null)
            .description(description)
            .build();
    }

    /**
     * The closest iFlow names (Levenshtein distance, case-insensitive) in the same agent scope.
     */
    private List<NameSuggestion> buildCandidates(List<String> names, String organizationId, String agentId, Map<String, Agent> agentsById) {
        LevenshteinDistance levenshteinDistance = LevenshteinDistance.getDefaultInstance();
        // Searches the whole agent scope again without the id, package, date or name filters, so
        // candidates come from all latest iFlows.
        List<TrackedObject> all = trackedObjectSearchService.searchByCriteria(createBaseIflowCriteria(organizationId, agentId), false, false);
        // Null names are filtered out before lowercasing. An object's score is its smallest
        // distance to any query name: "ordr sync" scores 1 against "Order Sync". The
        // MAX_CANDIDATES lowest scores are kept.
        return all.stream()
            .filter(trackedObject -> agentsById.containsKey(trackedObject.getAgentId()) && trackedObject.getName() != null)
            .sorted(Comparator.comparingInt(trackedObject -> names.stream()
                .mapToInt(name -> levenshteinDistance.apply(name.toLowerCase(Locale.ROOT), trackedObject.getName().toLowerCase(Locale.ROOT)))
                .min()
                .orElse(Integer.MAX_VALUE)))
            .limit(MAX_CANDIDATES)
            .map(trackedObject -> NameSuggestion.builder()
                .id(trackedObject.getId())
                .name(trackedObject.getName())
                .packageName(trackedObject.getSwcName())
                .agentId(trackedObject.getAgentId())
                .agentSystemName(agentsById.get(trackedObject.getAgentId()).getSystemId())
                .build())
            .toList();
    }
}
