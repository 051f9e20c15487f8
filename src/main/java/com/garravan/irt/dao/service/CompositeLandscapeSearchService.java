/*
 * Assembles composite landscapes from stored binary landscapes. Both public methods go through
 * getCompositeLandscapeIdToLandscapes. It loads the organization's binary landscapes and all its
 * agents, sets agent system ids on the items and groups the landscapes by composite id. Each group
 * is put in order by orderLandscapes and then validated by
 * CompositeLandscape.createFromLandscapes. The search method drops groups that fail and filters
 * the rest by platform, agent and tags; the lookup by id lets the failure reach the caller.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.exception.ModelValidationException;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.dto.SearchCompositeLandscapesRequest;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Builds composite landscapes from the binary landscapes that share a composite landscape id.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CompositeLandscapeSearchService {

    private final LandscapeDao landscapeDao;
    private final AgentDao agentDao;

    /**
     * Composite landscapes of the organization matching the request, sorted by name. Null or empty
     * request lists do not filter. With tag ids, a composite landscape is kept when it has no tags
     * at all or shares at least one tag with the request. Composite landscapes whose stored
     * landscapes are not consistent are logged and left out.
     */
    public List<CompositeLandscape> searchCompositeLandscapes(
        SearchCompositeLandscapesRequest searchCompositeLandscapesRequest,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("#searchCompositeLandscapes(SearchCompositeLandscapesRequest searchCompositeLandscapesRequest, String organizationId, boolean batchMode): {}, {}, {}",
            searchCompositeLandscapesRequest, organizationId, batchMode);
        // The request's composite ids restrict the grouping; a null or empty list keeps every
        // composite landscape of the organization.
        Map<String, List<Landscape>> compositeLandscapeIdToLandscapes = getCompositeLandscapeIdToLandscapes(
            searchCompositeLandscapesRequest.getCompositeLandscapeIds(), organizationId, batchMode
        );

        List<CompositeLandscape> compositeLandscapes = new ArrayList<>();
        compositeLandscapeIdToLandscapes.forEach((compositeLandscapeId, landscapes) -> {
            try {
                // Each group is built on its own, so one group that fails validation does not stop
                // the others.
                compositeLandscapes.add(CompositeLandscape.createFromLandscapes(orderLandscapes(landscapes)));
            } catch (ModelValidationException ex) {
                log.warn("Composite landscape {} is skipped: {}", compositeLandscapeId, ex.getMessage());
            }
        });

        List<Platform> platforms = searchCompositeLandscapesRequest.getPlatforms();
        String agentId = searchCompositeLandscapesRequest.getAgentId();
        Set<String> tagIds = searchCompositeLandscapesRequest.getTagIds();
        // The filters apply to the assembled composite landscapes. For example, platforms [P]
        // keeps a composite only when its getPlatform() equals P.
        return compositeLandscapes.stream()
            .filter(compositeLandscape -> CollectionUtils.isEmpty(platforms) || platforms.contains(compositeLandscape.getPlatform()))
            .filter(compositeLandscape -> agentId == null || compositeLandscape.doesContainLandscapeWithCurrentAgent(agentId))
            .filter(compositeLandscape -> CollectionUtils.isEmpty(tagIds)
                || compositeLandscape.getAllTagIds().isEmpty()
                || !Collections.disjoint(compositeLandscape.getAllTagIds(), tagIds))
            .sorted(Comparator.comparing(CompositeLandscape::getName))
            .collect(Collectors.toList());
    }

    /**
     * Throws when the organization has no composite landscape with this id or its landscapes are
     * not consistent.
     */
    public CompositeLandscape getCompositeLandscapeById(String compositeLandscapeId, String organizationId, boolean batchMode) {
        log.debug("#getCompositeLandscapeById(String compositeLandscapeId, String organizationId, boolean batchMode): {}, {}, {}", compositeLandscapeId, organizationId, batchMode);
        // A map without the key returns null, which CollectionUtils.isEmpty treats like an empty
        // group.
        List<Landscape> landscapes = getCompositeLandscapeIdToLandscapes(Collections.singletonList(compositeLandscapeId), organizationId, batchMode)
            .get(compositeLandscapeId);
        if (CollectionUtils.isEmpty(landscapes)) {
            throw new ApplicationDaoException(String.format("Cannot find composite landscape by id %s", compositeLandscapeId));
        }
        // A ModelValidationException from createFromLandscapes is not caught here and reaches the
        // caller.
        return CompositeLandscape.createFromLandscapes(orderLandscapes(landscapes));
    }

    /**
     * Binary landscapes that belong to a composite landscape (to one of the given ones when the
     * list is not empty), grouped by composite landscape id, with the agent system id set on every
     * item.
     */
    private Map<String, List<Landscape>> getCompositeLandscapeIdToLandscapes(List<String> compositeLandscapeIds, String organizationId, boolean batchMode) {
        // All binary landscapes of the organization are loaded and then filtered in memory by
        // composite id; landscapes without one are dropped.
        List<Landscape> landscapes = landscapeDao.searchByCriteria(LandscapeSearchCriteria.builder(organizationId)
                .binaryLandscape(true)
                .build(), batchMode).stream()
            .filter(landscape -> landscape.getCompositeLandscapeId() != null)
            .filter(landscape -> CollectionUtils.isEmpty(compositeLandscapeIds) || compositeLandscapeIds.contains(landscape.getCompositeLandscapeId()))
            .collect(Collectors.toList());
        if (landscapes.isEmpty()) {
            // Returning early skips the agent query when nothing matched.
            return new LinkedHashMap<>();
        }

        // Only the system id is copied to the items, not the agent; items whose agent id is
        // unknown keep their previous value.
        Map<String, Agent> idToAgent = agentDao.searchByCriteria(new AgentSearchCriteria(organizationId), batchMode).stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity(), (first, second) -> first));
        for (Landscape landscape : landscapes) {
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                Agent agent = idToAgent.get(landscapeItem.getAgentId());
                if (agent != null) {
                    landscapeItem.setAgentSystemId(agent.getSystemId());
                }
            }
        }

        // LinkedHashMap keeps the groups in the order in which their first landscape came from the
        // DAO, and every list holds at least one landscape.
        return landscapes.stream()
            .collect(Collectors.groupingBy(Landscape::getCompositeLandscapeId, LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * LATEST_VERSION landscapes form a chain (DEV->QA, QA->PRD): they are put in chain order, the
     * first being the one whose source definition is no other landscape's target definition.
     * LOCKED_VERSION landscapes share their source and are sorted by name. Landscapes that do not
     * fit the chain are appended by name, so that the model validation reports them.
     */
    private List<Landscape> orderLandscapes(List<Landscape> landscapes) {
        // Nulls sort last, so a missing name does not throw. This order also decides ties in the
        // chain walk below.
        List<Landscape> landscapesSortedByName = landscapes.stream()
            .sorted(Comparator.comparing(Landscape::getName, Comparator.nullsLast(Comparator.naturalOrder())))
            .collect(Collectors.toList());
        boolean chain = landscapes.stream().allMatch(landscape -> landscape.getTransportWorkflow() == TransportWorkflow.LATEST_VERSION);
        // Mixed workflows, a single landscape or any non-binary landscape return the name order
        // unchanged.
        if (!chain || landscapes.size() == 1 || !landscapes.stream().allMatch(Landscape::isBinary)) {
            return landscapesSortedByName;
        }

        // These are the definitions that some landscape transports to; a start landscape is one
        // whose source definition is not among them.
        Set<String> targetDefinitions = landscapes.stream()
            .map(landscape -> landscape.getFirstTargetLandscapeItem().getLandscapeItemDefinition())
            .collect(Collectors.toSet());
        List<Landscape> remaining = new ArrayList<>(landscapesSortedByName);
        List<Landscape> ordered = new ArrayList<>();
        // When every source is also a target, as in the cycle DEV->QA, QA->DEV, no start is found.
        // The loop never runs and all landscapes are returned by name.
        Landscape current = remaining.stream()
            .filter(landscape -> !targetDefinitions.contains(landscape.getSourceLandscapeItem().getLandscapeItemDefinition()))
            .findFirst()
            .orElse(null);
        // Example: QA->PRD and DEV->QA sort by name to [DEV->QA, QA->PRD], and the targets are
        // {QA, PRD}. Source DEV is no target, so DEV->QA starts. Its target QA matches the source
        // of QA->PRD, and target PRD matches nothing, which ends the loop.
        while (current != null) {
            ordered.add(current);
            // The list shrinks by one each step, so the loop ends after at most one step per
            // landscape.
            remaining.remove(current);
            String targetDefinition = current.getFirstTargetLandscapeItem().getLandscapeItemDefinition();
            current = remaining.stream()
                .filter(landscape -> Objects.equals(landscape.getSourceLandscapeItem().getLandscapeItemDefinition(), targetDefinition))
                .findFirst()
                .orElse(null);
        }
        // Leftovers, such as a second branch from the same source, follow the chain in name order.
        ordered.addAll(remaining);
        return ordered;
    }
}
