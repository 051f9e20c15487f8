/*
 * Completes loaded landscapes, through LandscapeDao, with the data that is kept apart from them:
 * linked successor and predecessor landscapes, the agents on their items and the reviewer names.
 * The public recursive entry turns the agent list into an id map once and hands it, with a fresh
 * visited-id set, to the private walk. The walk loads linked landscapes by id within the same
 * organization and descends into them. The caller owns landscapesToFindAdditionalCollections; the
 * walk only appends to it, and the caller then passes those landscapes to initUserInfoLists.
 * Results are set on the given objects and never returned.
 */
package com.garravan.irt.dao.initialization;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.User;
import com.garravan.irt.dao.daowrapper.LandscapeDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Fills the parts of a Landscape that are not stored with it: the agents of its items, its
 * successor and predecessor landscapes (binary landscape links) and the user info of its items.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LandscapeModelInitializationService {

    private final LandscapeDao landscapeDao;

    /**
     * Loads the direct successors and predecessors of the landscape when asked to; their own
     * successors and predecessors stay empty.
     */
    public void initSuccessorsAndPredecessorsIfNecessary(Landscape landscape, boolean initSuccessorsAndPredecessors, boolean batchMode) {
        if (!initSuccessorsAndPredecessors) {
            return;
        }
        // The loaded landscapes get no agent initialisation here, and their own links stay unset;
        // an empty id list yields an empty list without a query.
        landscape.setSuccessors(getLandscapesByIds(landscapeDao.selectSuccessorLandscapeIds(landscape.getId(), batchMode), landscape.getOrganizationId(), batchMode));
        landscape.setPredecessors(getLandscapesByIds(landscapeDao.selectPredecessorLandscapeIds(landscape.getId(), batchMode), landscape.getOrganizationId(), batchMode));
    }

    /**
     * Sets the agent (password replaced by a stub) and agent system id on the items of the
     * landscape, using the given agents. With initSuccessors / initPredecessors the linked
     * landscapes are loaded and get the same item initialisation; with initRecursively the whole
     * chain is followed (successors of successors forwards, predecessors of predecessors
     * backwards), otherwise one level only. With initAdditionalCollections every landscape reached
     * is added to landscapesToFindAdditionalCollections, so that the caller can fill its user info
     * lists.
     */
    public void initLandscapeRecursivelyIfNeeds(
        Landscape landscape,
        List<Landscape> landscapesToFindAdditionalCollections,
        List<Agent> agents,
        boolean initAdditionalCollections,
        boolean initRecursively,
        boolean initSuccessors,
        boolean initPredecessors,
        boolean batchMode
    ) {
        // The stub is applied to the caller's agent objects before they go into the map, so every
        // item that receives an agent gets an already stubbed instance.
        Agent.replacePasswordByStub(agents);
        // The merge function keeps the first agent when ids repeat; without it Collectors.toMap
        // would throw IllegalStateException on a duplicate id.
        Map<String, Agent> idToAgent = agents.stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity(), (first, second) -> first));
        initLandscapeRecursivelyIfNeeds(
            landscape, landscapesToFindAdditionalCollections, idToAgent, initAdditionalCollections,
            initRecursively, initSuccessors, initPredecessors, new HashSet<>(), batchMode
        );
    }

    /**
     * Replaces the reviewers of every item that requires approval by the names of its reviewers
     * (user name, or the OAuth client name for a client; the e-mail when the user is unknown).
     */
    public void initUserInfoLists(Landscape landscape, Map<String, User> emailToUserMap, Map<String, IrtOauthClient> clientNameToClientMap) {
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            List<String> reviewers = new ArrayList<>();
            // Items that do not require approval still have their reviewers replaced, by an empty
            // list.
            if (landscapeItem.isRequireApproval()) {
                for (String reviewerEmail : landscapeItem.getDeserializedAdditionalData().getReviewerEmails()) {
                    User user = emailToUserMap.get(reviewerEmail);
                    IrtOauthClient client = clientNameToClientMap.get(reviewerEmail);
                    // A user found under the key wins over a client with the same name, and a user
                    // with a blank name falls back to the e-mail, not to the client name.
                    if (user != null) {
                        reviewers.add(StringUtils.defaultIfBlank(user.getName(), reviewerEmail));
                    } else if (client != null) {
                        reviewers.add(client.getClientName());
                    } else {
                        reviewers.add(reviewerEmail);
                    }
                }
            }
            landscapeItem.setReviewers(reviewers);
        }
    }

    /**
     * Depth-first walk over the links. A successor is entered with initSuccessors set to
     * initRecursively and initPredecessors false, and a predecessor the other way round, so the
     * walk never turns back. For A->B->C, starting at A with initSuccessors: initRecursively true
     * reaches B and then C; false loads only B, whose own links stay unset.
     */
    private void initLandscapeRecursivelyIfNeeds(
        Landscape landscape,
        List<Landscape> landscapesToFindAdditionalCollections,
        Map<String, Agent> idToAgent,
        boolean initAdditionalCollections,
        boolean initRecursively,
        boolean initSuccessors,
        boolean initPredecessors,
        Set<String> visitedLandscapeIds,
        boolean batchMode
    ) {
        // Guards against links that form a cycle.
        if (!visitedLandscapeIds.add(landscape.getId())) {
            // The set is shared by both directions, so a landscape already reached through one
            // link is skipped when reached again, keeping only what the DAO loaded.
            return;
        }
        initAgents(landscape, idToAgent);
        if (initAdditionalCollections) {
            // Added before its links are loaded, so the list holds landscapes in the order the
            // walk first reaches them.
            landscapesToFindAdditionalCollections.add(landscape);
        }
        if (initSuccessors) {
            List<Landscape> successors = getLandscapesByIds(landscapeDao.selectSuccessorLandscapeIds(landscape.getId(), batchMode), landscape.getOrganizationId(), batchMode);
            for (Landscape successor : successors) {
                initLandscapeRecursivelyIfNeeds(
                    successor, landscapesToFindAdditionalCollections, idToAgent, initAdditionalCollections,
                    initRecursively, initRecursively, false, visitedLandscapeIds, batchMode
                );
            }
            // Set after the recursion; a successor object skipped as visited is a newly loaded
            // copy without agents.
            landscape.setSuccessors(successors);
        }
        if (initPredecessors) {
            List<Landscape> predecessors = getLandscapesByIds(landscapeDao.selectPredecessorLandscapeIds(landscape.getId(), batchMode), landscape.getOrganizationId(), batchMode);
            for (Landscape predecessor : predecessors) {
                initLandscapeRecursivelyIfNeeds(
                    predecessor, landscapesToFindAdditionalCollections, idToAgent, initAdditionalCollections,
                    initRecursively, false, initRecursively, visitedLandscapeIds, batchMode
                );
            }
            landscape.setPredecessors(predecessors);
        }
    }

    private void initAgents(Landscape landscape, Map<String, Agent> idToAgent) {
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            // Items whose agent id is not in the map keep their existing agent and system id.
            Agent agent = idToAgent.get(landscapeItem.getAgentId());
            if (agent != null) {
                landscapeItem.setAgent(agent);
                landscapeItem.setAgentSystemId(agent.getSystemId());
            }
        }
    }

    private List<Landscape> getLandscapesByIds(List<String> landscapeIds, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(landscapeIds)) {
            return new ArrayList<>();
        }
        // Restricts the search to the landscape's organization, so linked ids that belong to
        // another organization are not returned.
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setLandscapeIds(landscapeIds);
        return new ArrayList<>(landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode));
    }
}
