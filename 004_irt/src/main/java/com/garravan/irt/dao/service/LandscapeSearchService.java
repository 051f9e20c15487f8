/*
 * Loads landscapes from the landscape DAO and enriches them before returning them. Agent lookups
 * attach agent system ids to landscape items. User and OAuth-client maps, built once per call,
 * feed initUserInfoLists on the initialization service. List queries narrow and sort results in
 * memory after the DAO search. Every single-landscape lookup by id ends in the private
 * five-argument getLandscapeByIdAndOrganizationId, which throws for an unknown id. Binary
 * landscapes are read as having their source item at index 0 and their target item at index 1, and
 * successor/predecessor candidates are matched through those agent ids.
 */
package com.garravan.irt.dao.service;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IrtOauthClientDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.initialization.LandscapeModelInitializationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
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

@Service
@RequiredArgsConstructor
@Slf4j
public class LandscapeSearchService {

    /**
     * All final fields are injected through the Lombok-generated constructor.
     */
    private final AgentDao agentDao;
    private final LandscapeDao landscapeDao;
    private final UserDao userDao;
    private final IrtOauthClientDao irtOauthClientDao;
    private final LandscapeModelInitializationService landscapeModelInitializationService;

    /**
     * Passes false for the replication, successor/predecessor, archived and locked-version flags,
     * so those landscapes are kept and no successor/predecessor initialization is requested.
     */
    public List<Landscape> getLandscapes(
        boolean excludeLandscapesWithIntegratedTransportManagement,
        boolean excludeCompositeLandscapes,
        String organizationId
    ) {
        return getLandscapes(
            excludeLandscapesWithIntegratedTransportManagement,
            excludeCompositeLandscapes,
            false,
            false,
            false,
            false,
            organizationId
        );
    }

    /**
     * Only the integrated-transport-management flag goes into the DAO criteria; the other exclude
     * flags are applied as in-memory filters. A false flag lets every landscape through its
     * filter, and the survivors are sorted by name and given user info lists.
     */
    public List<Landscape> getLandscapes(
        boolean excludeLandscapesWithIntegratedTransportManagement,
        boolean excludeCompositeLandscapes,
        boolean excludeLandscapesWithEnabledReplication,
        boolean initSuccessorsAndPredecessors,
        boolean excludeArchivedLandscapes,
        boolean excludeNonFirstLandscapesWithLockedVersionWorkflow,
        String organizationId
    ) {
        log.debug("#getLandscapes: excludeLandscapesWithIntegratedTransportManagement={}, excludeCompositeLandscapes={}, excludeLandscapesWithEnabledReplication={}, initSuccessorsAndPredecessors={}, excludeArchivedLandscapes={}, excludeNonFirstLandscapesWithLockedVersionWorkflow={}, organizationId={}",
            excludeLandscapesWithIntegratedTransportManagement, excludeCompositeLandscapes, excludeLandscapesWithEnabledReplication, initSuccessorsAndPredecessors, excludeArchivedLandscapes, excludeNonFirstLandscapesWithLockedVersionWorkflow, organizationId);
        // Fixed to false, so the user and OAuth-client lookups below use the non-batch DAO path.
        boolean batchMode = false;
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setExcludeLandscapesWithIntegratedTransportManagement(excludeLandscapesWithIntegratedTransportManagement);
        // Asks the DAO to also populate agent properties on the returned landscapes.
        landscapeSearchCriteria.setInitAgentProperties(true);

        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, false).stream()
            .filter(landscape -> !excludeCompositeLandscapes || Objects.isNull(landscape.getCompositeLandscapeId()))
            .filter(landscape -> !excludeLandscapesWithEnabledReplication || !landscape.isEnableReplication())
            .filter(landscape -> !excludeArchivedLandscapes || !landscape.isArchived())
            .filter(landscape -> !excludeNonFirstLandscapesWithLockedVersionWorkflow
                || landscape.getTransportWorkflow() != TransportWorkflow.LOCKED_VERSION
                || landscape.getOrderNumber() == 1)
            .peek(landscape -> landscapeModelInitializationService.initSuccessorsAndPredecessorsIfNecessary(landscape, initSuccessorsAndPredecessors, false))
            .sorted(Comparator.comparing(Landscape::getName)).collect(Collectors.toList());
        // Users are fetched in one query for all returned landscapes and keyed by email, so
        // per-landscape initialization needs no further user queries.
        Map<String, User> emailToUserMap = getEmailToUserMap(landscapes, organizationId, batchMode);
        IrtOauthClientSearchCriteria irtOauthClientSearchCriteria = new IrtOauthClientSearchCriteria(organizationId);
        // OAuth clients of the organization are keyed by client name for the same per-landscape
        // lookup.
        Map<String, IrtOauthClient> clientNameToClientMap = Utils.buildIdToObjectMap(
            irtOauthClientDao.searchByCriteria(irtOauthClientSearchCriteria, batchMode),
            IrtOauthClient::getClientName
        );

        // Must run after both maps are built; each landscape resolves its user info from them.
        for (Landscape landscape : landscapes) {
            landscapeModelInitializationService.initUserInfoLists(landscape, emailToUserMap, clientNameToClientMap);
        }

        return landscapes;
    }

    /**
     * Delegates without a batch-mode flag, and no filtering or user-info initialization is
     * applied.
     */
    public List<Landscape> searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria) {
        log.debug("#searchByCriteria: landscapeSearchCriteria={}", landscapeSearchCriteria);
        return landscapeDao.searchByCriteria(landscapeSearchCriteria);
    }

    /**
     * Collects virtual items of non-binary landscapes whose agent is a CPI or API Management agent
     * with one of the given system ids. Each returned item is the landscape's own object, mutated
     * in place with that agent's system id.
     */
    public List<LandscapeItem> getVirtualLandscapeItems(String organizationId, List<String> agentSystemIds) {
        log.debug("#getVirtualLandscapeItems(String organizationId, List<String> agentSystemIds): {}, {}", organizationId, agentSystemIds);

        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setBinaryLandscape(false);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria);

        List<LandscapeItem> virtualLandscapeItems = new ArrayList<>();
        // With no landscapes the agent query is skipped and an empty list is returned.
        if (CollectionUtils.isNotEmpty(landscapes)) {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setAgentSystemIds(agentSystemIds);
            agentSearchCriteria.setPlatforms(Arrays.asList(Platform.CPI, Platform.API_MANAGEMENT));
            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);

            Map<String, Agent> idToAgentMap = Utils.buildIdToObjectMap(agents, AbstractEntity::getId);

            for (Landscape landscape : landscapes) {
                for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                    // An item qualifies only if it is virtual and its agent id is among the
                    // fetched agents; a non-virtual item with a matching agent is skipped.
                    if (idToAgentMap.containsKey(landscapeItem.getAgentId()) && landscapeItem.isVirtual()) {
                        landscapeItem.setAgentSystemId(idToAgentMap.get(landscapeItem.getAgentId()).getSystemId());
                        virtualLandscapeItems.add(landscapeItem);
                    }
                }
            }
        }

        return virtualLandscapeItems;
    }

    /**
     * Returns binary landscapes whose target item (index 1) points to a CPI or API Management
     * agent with one of the given system ids. That target item is given the agent's system id.
     */
    public List<Landscape> getBinaryLandscapesWhichContainTargetItemLinkedWithAgentWithCurrentSystemIds(
        String organizationId,
        List<String> agentSystemIds,
        boolean batchMode
    ) {
        List<Landscape> landscapes = landscapeDao.searchByCriteria(LandscapeSearchCriteria.builder(organizationId)
            .binaryLandscape(true)
            .build(), batchMode);

        if (CollectionUtils.isNotEmpty(landscapes)) {
            // Keyed by entity id; Collectors.toMap throws IllegalStateException if two agents
            // share an id.
            Map<String, Agent> idToAgentMap = agentDao.searchByCriteria(AgentSearchCriteria.builder(organizationId)
                        .agentSystemIds(agentSystemIds)
                        .platforms(Arrays.asList(Platform.CPI, Platform.API_MANAGEMENT))
                        .build(), batchMode)
                .stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

            // Reads index 1, so every binary landscape returned by the DAO must have at least two
            // items.
            landscapes = landscapes.stream()
                .filter(landscape -> idToAgentMap.containsKey(landscape.getLandscapeItems().get(1).getAgentId()))
                .collect(Collectors.toList());

            // After the filter, every remaining target agent id is a key in the map, so the get
            // below finds an agent.
            landscapes.forEach(landscape -> {
                LandscapeItem landscapeItem = landscape.getLandscapeItems().get(1);
                landscapeItem.setAgentSystemId(idToAgentMap.get(landscapeItem.getAgentId()).getSystemId());
            });
        }

        return landscapes;
    }

    /**
     * The lookup it calls throws IllegalStateException for an unknown id. The Assert message with
     * landscapeLabel covers a null result returned without that exception.
     */
    public Landscape getLandscapeByIdAndOrganizationIdOrFailIfNotFound(String landscapeId, String organizationId, String landscapeLabel, boolean batchMode) {
        Landscape landscape = getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        Assert.notNull(landscape, landscapeLabel + " wasn't found by id " + landscapeId);
        return landscape;
    }

    /**
     * No successor/predecessor collections, no recursion and no batch mode.
     */
    public Landscape getLandscapeByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getLandscapeByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        return getLandscapeByIdAndOrganizationId(id, organizationId, false, false, false);
    }

    /**
     * Loads successor and predecessor collections plus user info. initRecursively is passed
     * through to the initialization service.
     */
    public Landscape getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(String id, String organizationId, boolean initRecursively, boolean batchMode) {
        log.debug("#getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(String id, String organizationId, boolean initRecursively, boolean batchMode): {}, {}, {}, {}", id, organizationId, initRecursively, batchMode);
        return getLandscapeByIdAndOrganizationId(id, organizationId, true, initRecursively, batchMode);
    }

    /**
     * Loads the landscape with recursive successors and predecessors, then requires at least one
     * item whose agent id equals agentId. Only agent ids are compared, and the loop scans every
     * item without stopping early.
     */
    public Landscape getAndValidateThatLandscapeContainsItemWithAgentId(String landscapeId, String organizationId, String agentId, boolean batchMode) {
        Landscape landscape = getLandscapeByIdAndOrganizationId(landscapeId, organizationId, true, true, batchMode);
        boolean doesContainLandscapeIdWithCurrentAgentId = false;
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            doesContainLandscapeIdWithCurrentAgentId |= landscapeItem.getAgentId().equals(agentId);
        }
        if (!doesContainLandscapeIdWithCurrentAgentId) {
            throw new IllegalStateException(String.format("Landscape with name %s doesn't contain non virtual landscape item for agent with id %s", landscape.getName(), agentId));
        }
        return landscape;
    }

    /**
     * Both branches end in the private lookup with extra collections and recursion off; they
     * differ only in the batch flag.
     */
    public Landscape getLandscapeByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        log.debug("#getLandscapeByIdAndOrganizationId(String id, String organizationId, boolean batchMode): {}, {}, {}", id, organizationId, batchMode);

        if (batchMode) {
            return getLandscapeByIdAndOrganizationIdBatchMode(id, organizationId);
        }

        return getLandscapeByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Throws IllegalStateException when no landscape has the name; with several matches, the first
     * in DAO order is returned.
     */
    public Landscape getLandscapeByNameAndOrganizationId(String name, String organizationId, boolean batchMode) {
        log.debug("#getLandscapeByNameAndOrganizationId(String name, String organizationId, boolean batchMode): {}, {}, {}", name, organizationId, batchMode);
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setName(name);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(landscapes)) {
            throw new IllegalStateException(String.format("Can't find landscape by name %s", name));
        }

        return landscapes.get(0);
    }

    /**
     * Same as the two-argument lookup, but the DAO and agent queries run in batch mode.
     */
    public Landscape getLandscapeByIdAndOrganizationIdBatchMode(String id, String organizationId) {
        log.debug("#getLandscapeByIdAndOrganizationIdBatchMode(String id, String organizationId): {}, {}", id, organizationId);
        return getLandscapeByIdAndOrganizationId(id, organizationId, false, false, true);
    }

    /**
     * Candidates are binary landscapes whose source item (index 0) uses the same agent as this
     * landscape's target item (index 1). Current successors and the landscape itself are excluded.
     * For example, if A has items [agent X, agent Y], then B with [Y, Z] qualifies unless B is
     * already A's successor. The method throws for a non-binary landscape.
     */
    public List<Landscape> getPotentialSuccessorsForLandscape(String landscapeId, String organizationId) {
        log.debug("#getPotentialSuccessorsForLandscape(String landscapeId, String organizationId): {}, {}", landscapeId, organizationId);
        boolean batchMode = false;
        // Successors must be loaded here (non-recursively) so that alreadyAssignedSuccessors
        // reflects the current links.
        Landscape landscape = getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(landscapeId, organizationId, false, batchMode);
        if (!landscape.isBinary()) {
            throw new IllegalStateException("This operation is possible only for binary landscapes");
        }
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setBinaryLandscape(true);
        List<Landscape> potentialSuccessorsOrPredecessors = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        LandscapeItem targetLandscapeItem = landscape.getLandscapeItems().get(1);
        List<String> alreadyAssignedSuccessors = Utils.getValuesList(landscape.getSuccessors(), AbstractEntity::getId);
        return potentialSuccessorsOrPredecessors.stream()
            .filter(
                currentLandscape -> currentLandscape.getLandscapeItems().get(0).getAgentId().equals(targetLandscapeItem.getAgentId())
                    && !alreadyAssignedSuccessors.contains(currentLandscape.getId())
                    && !currentLandscape.getId().equals(landscapeId)
            ).collect(Collectors.toList());
    }

    /**
     * Mirror of the successor search: a candidate's target item (index 1) must use this
     * landscape's source agent (index 0). For example, if A has [X, Y], then C with [W, X]
     * qualifies unless C is already a predecessor of A or is A itself.
     */
    public List<Landscape> getPotentialPredecessorsForLandscape(String landscapeId, String organizationId) {
        log.debug("#getPotentialPredecessorsForLandscape(String landscapeId, String organizationId): {}, {}", landscapeId, organizationId);
        boolean batchMode = false;
        Landscape landscape = getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(landscapeId, organizationId, false, batchMode);
        if (!landscape.isBinary()) {
            throw new IllegalStateException("This operation is possible only for binary landscapes");
        }
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setBinaryLandscape(true);
        List<Landscape> potentialSuccessorsOrPredecessors = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);
        List<String> alreadyAssignedPredecessors = Utils.getValuesList(landscape.getPredecessors(), AbstractEntity::getId);

        return potentialSuccessorsOrPredecessors.stream()
            .filter(
                currentLandscape -> currentLandscape.getLandscapeItems().get(1).getAgentId().equals(sourceLandscapeItem.getAgentId())
                    && !alreadyAssignedPredecessors.contains(currentLandscape.getId())
                    && !currentLandscape.getId().equals(landscapeId)
            ).collect(Collectors.toList());
    }

    /**
     * Throws IllegalStateException when the DAO finds no landscape. It then loads all of the
     * organization's agents on platforms available for landscapes and lets the initialization
     * service fill the landscape, passing the flags on.
     */
    private Landscape getLandscapeByIdAndOrganizationId(
        String id,
        String organizationId,
        boolean initAdditionalCollections,
        boolean initRecursively,
        boolean batchMode
    ) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (landscape == null) {
            throw new IllegalStateException(String.format("Couldn't find Landscape by id %s", id));
        }
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForLandscape());
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);

        // Starts empty and is handed to the initialization service; the landscapes it holds
        // afterwards are the ones that receive user info lists below.
        List<Landscape> landscapesToFindAdditionalCollections = new ArrayList<>();

        landscapeModelInitializationService.initLandscapeRecursivelyIfNeeds(
            landscape,
            landscapesToFindAdditionalCollections,
            agents,
            initAdditionalCollections,
            initRecursively,
            true,
            true,
            batchMode
        );

        // When initAdditionalCollections is false, no user or client lookups run and user info
        // lists are left uninitialized.
        if (initAdditionalCollections) {
            Map<String, User> emailToUserMap = getEmailToUserMap(landscapesToFindAdditionalCollections, organizationId, batchMode);
            IrtOauthClientSearchCriteria irtOauthClientSearchCriteria = new IrtOauthClientSearchCriteria(organizationId);
            Map<String, IrtOauthClient> clientNameToClientMap = Utils.buildIdToObjectMap(
                irtOauthClientDao.searchByCriteria(irtOauthClientSearchCriteria, batchMode),
                IrtOauthClient::getClientName
            );
            for (Landscape landscapesToFindReviewer : landscapesToFindAdditionalCollections) {
                landscapeModelInitializationService.initUserInfoLists(landscapesToFindReviewer, emailToUserMap, clientNameToClientMap);
            }
        }

        return landscape;
    }

    /**
     * Gathers emails from each landscape's additional data: reviewers when transport approval is
     * required, executors when execution is restricted, and developers when access is restricted.
     * For CPI landscapes it also gathers item reviewer emails for items requiring approval. The
     * HashSet removes duplicates, so a user named in several landscapes is requested once.
     */
    private Map<String, User> getEmailToUserMap(List<Landscape> landscapes, String organizationId, boolean batchMode) {
        Set<String> userEmails = new HashSet<>();
        for (Landscape landscape : landscapes) {
            if (landscape.isRequireTransportApproval()) {
                userEmails.addAll(landscape.getDeserializedAdditionalData().getTransportReviewerEmails());
            }
            if (landscape.getDeserializedAdditionalData().isRestrictExecution()) {
                userEmails.addAll(landscape.getDeserializedAdditionalData().getTransportExecutorEmails());
            }

            if (landscape.getDeserializedAdditionalData().isRestrictAccess()) {
                userEmails.addAll(landscape.getDeserializedAdditionalData().getLandscapeDevelopers());
            }
            if (Platform.CPI.equals(landscape.getPlatform())) {
                for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                    // Side effect: every item of a CPI landscape gets a fresh empty reviewers
                    // list, whether or not it requires approval.
                    landscapeItem.setReviewers(new ArrayList<>());
                    if (landscapeItem.isRequireApproval()) {
                        userEmails.addAll(landscapeItem.getDeserializedAdditionalData().getReviewerEmails());
                    }
                }
            }
        }

        // Called even when no emails were collected, in which case an empty email list is passed
        // to the user DAO.
        return Utils.buildIdToObjectMap(userDao.getByOrganizationIdAndEmails(organizationId, new ArrayList<>(userEmails), batchMode), User::getEmail);
    }
}
