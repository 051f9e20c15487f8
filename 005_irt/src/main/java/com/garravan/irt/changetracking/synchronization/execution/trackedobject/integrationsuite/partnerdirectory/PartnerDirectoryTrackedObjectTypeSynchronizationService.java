/*
 * Builds the pairs of current and last registered versions for partner directory tracked objects
 * of one type and one agent. The public entry point reads the optional filter. It returns an empty
 * list when the type is skipped. For child types it fetches parameters or alternative partners
 * live through the selected PD partners and pairs them with stored versions. Otherwise it hands
 * the filter's names and a name-keyed map of stored versions to a `VersionsPairCreator` chosen per
 * type. Every database lookup goes through `TrackedObjectDao`, and `batchMode` is false on every
 * path in this class.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.ObjectVersionsPairFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.retriever.PartnerDirectoryRetriever;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version.PartnerDirectoryPairVersionsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version.VersionsPairCreator;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version.dto.VersionsPairCreationRequest;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Stateless Spring service: its three collaborators are injected through the constructor and never
 * reassigned, so one instance can serve concurrent synchronizations.
 */
@Service
@Slf4j
public class PartnerDirectoryTrackedObjectTypeSynchronizationService {

    private final TrackedObjectDao trackedObjectDao;
    private final PartnerDirectoryRetriever partnerDirectoryRetriever;
    private final PartnerDirectoryPairVersionsFactory partnerDirectoryPairVersionsFactory;


    public PartnerDirectoryTrackedObjectTypeSynchronizationService(TrackedObjectDao trackedObjectDao,
                                                                   PartnerDirectoryRetriever partnerDirectoryRetriever,
                                                                   PartnerDirectoryPairVersionsFactory partnerDirectoryPairVersionsFactory) {
        this.trackedObjectDao = trackedObjectDao;
        this.partnerDirectoryRetriever = partnerDirectoryRetriever;
        this.partnerDirectoryPairVersionsFactory = partnerDirectoryPairVersionsFactory;
    }

    /**
     * A null filter leaves `objectNamesToSynchronize` empty, and the request goes to the creator
     * with no names. A non-null filter can end early with an empty list or with the child-object
     * path, or it can continue with the names it lists for this type.
     */
    public List<ObjectVersionsPair> preparePartnerDirectoryObjectsForSync(Agent agent,
                                                                          TrackedObjectType trackedObjectType,
                                                                          CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter) {
        // Local constant passed down to every DAO call below. Nothing in this class sets it to
        // true.
        boolean batchMode = false;
        Set<String> objectNamesToSynchronize = new HashSet<>();
        if (cpiTrackedObjectsSynchronizationFilter != null) {
            // Read before the skip check because only the child-object path below uses these PD
            // partner names.
            Set<String> pdPartnerNames = cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.PD_PARTNER);

            // A skipped type normally yields an empty list. When
            // `hasPdPartnersOnlyWithEmptyPartnerDirectoryParameterAndAlternativePartner` is true,
            // the skip is ignored and processing continues.
            if (cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(trackedObjectType)) {
                if (!cpiTrackedObjectsSynchronizationFilter.hasPdPartnersOnlyWithEmptyPartnerDirectoryParameterAndAlternativePartner()) {
                    log.debug("preparing of PD objects will be skipped for type {}: cpiTrackedObjectsSynchronizationFilter: {}", trackedObjectType, cpiTrackedObjectsSynchronizationFilter);
                    return new ArrayList<>();
                }
            }
            Set<String> trackedObjectNames = cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(trackedObjectType);

            // child objects are resolved through the selected PD partners
            if (!TrackedObjectType.PD_PARTNER.equals(trackedObjectType) && cpiTrackedObjectsSynchronizationFilter.hasPdPartnersOnlyWithEmptyPartnerDirectoryParameterAndAlternativePartner()) {
                return createObjectVersionPairsForPartnerDirectoryParameterAndAlternativePartner(trackedObjectType, pdPartnerNames, agent, batchMode);
            }
            // Reached for `PD_PARTNER`, or for any type when the flag above is false. For example,
            // a skipped `PD_PARTNER` type with the flag set still synchronizes the filter's
            // partner names here.
            objectNamesToSynchronize.addAll(trackedObjectNames);
        }
        log.debug("#preparePartnerDirectoryObjectsForSync:trackedObjectType={}, objectNamesToSynchronize={}, agent={}", trackedObjectType, objectNamesToSynchronize, agent);

        // Stored latest versions for exactly the requested names, keyed by name. See
        // `loadLastRegisteredVersionsMap` for what happens on duplicate names.
        Map<String, TrackedObject> lastRegisteredVersionsMap = loadLastRegisteredVersionsMap(trackedObjectType, objectNamesToSynchronize, agent, batchMode);

        // The factory picks the creator by type, so each type's pairing rules stay outside this
        // service.
        VersionsPairCreator versionsPairCreator = partnerDirectoryPairVersionsFactory.initializeVersionCreator(trackedObjectType);

        VersionsPairCreationRequest versionsPairCreationRequest = VersionsPairCreationRequest.builder()
            .lastRegisteredVersionsMap(lastRegisteredVersionsMap)
            .objectNamesToSynchronize(objectNamesToSynchronize)
            .trackedObjectType(trackedObjectType)
            .agent(agent)
            .build();

        return versionsPairCreator.createObjectVersionsPairs(versionsPairCreationRequest);
    }

    /**
     * Chooses how children of the given PD partners are fetched and named. Both parameter types
     * share one retriever call that is keyed by type. Parameter names are "pid|id", so pid "P1"
     * and id "Key" give "P1|Key". Alternative partner names are "agency|scheme|id".
     */
    private List<ObjectVersionsPair> createObjectVersionPairsForPartnerDirectoryParameterAndAlternativePartner(TrackedObjectType childTrackedObjectType,
                                                                                                               Set<String> pdPartnerNames,
                                                                                                               Agent agent,
                                                                                                               boolean batchMode) {
        return switch (childTrackedObjectType) {
            case STRING_PARAMETER, BINARY_PARAMETER ->
                processPartnerDirectoryParameterAndAlternativePartnerObjects(pdPartnerNames,
                                                                             agent,
                                                                             batchMode,
                                                                             childTrackedObjectType,
                                                                             names -> partnerDirectoryRetriever.retrieveParamsPerTypeByPids(childTrackedObjectType, names, agent),
                                                                             partnerDirectoryParameter -> String.join("|", partnerDirectoryParameter.getPid(), partnerDirectoryParameter.getId()),
                                                                             partnerDirectoryParameter -> PartnerDirectoryTrackedObjectsFactory.createPartnerDirectoryParameterTrackedObject(partnerDirectoryParameter, agent));
            case ALTERNATIVE_PARTNER -> processPartnerDirectoryParameterAndAlternativePartnerObjects(pdPartnerNames,
                                                                                                     agent,
                                                                                                     batchMode,
                                                                                                     TrackedObjectType.ALTERNATIVE_PARTNER,
                                                                                                     names -> partnerDirectoryRetriever.retrieveAlternativePartnersByPids(names, agent),
                                                                                                     alternativePartner -> String.join("|",
                                                                                                                                       alternativePartner.getAgency(),
                                                                                                                                       alternativePartner.getScheme(),
                                                                                                                                       alternativePartner.getId()),
                                                                                                     alternativePartner -> PartnerDirectoryTrackedObjectsFactory.createAlternativePartnerTrackedObject(alternativePartner, agent));
            // `PD_PARTNER` and any other type without a case here are rejected with
            // `IllegalArgumentException`.
            default ->
                throw new IllegalArgumentException("Unsupported Tracked Object Type: " + childTrackedObjectType);
        };
    }

    /**
     * Generic over the fetched entity type `T`. It fetches the children of the PD partners, builds
     * the set of names to look up, loads stored versions for those names, and turns each fetched
     * entity into a new `TrackedObject` paired with its stored version. It then passes the list
     * and the stored map to `createDeletedObjectVersionsPairsForNotFoundObjects` before returning
     * the same list.
     */
    private <T> List<ObjectVersionsPair> processPartnerDirectoryParameterAndAlternativePartnerObjects(Set<String> pdPartnerNames,
                                                                                                      Agent agent,
                                                                                                      boolean batchMode,
                                                                                                      TrackedObjectType trackedObjectType,
                                                                                                      Function<Set<String>, List<T>> partnerDirectoryParameterAndAlternativePartnerFetcher,
                                                                                                      Function<T, String> partnerDirectoryParameterAndAlternativePartnerNameExtractor,
                                                                                                      Function<T, TrackedObject> objectFactory) {
        // A single fetch call covers all selected partners at once, with the partner names passed
        // as the set.
        List<T> partnerDirectoryParameterOrAlternativePartnerObjects = partnerDirectoryParameterAndAlternativePartnerFetcher.apply(pdPartnerNames);

        // The set removes duplicate names. These names must match the names of stored tracked
        // objects, or the version lookup below misses them.
        Set<String> objectNamesToSynchronize = partnerDirectoryParameterOrAlternativePartnerObjects.stream()
            .map(partnerDirectoryParameterAndAlternativePartnerNameExtractor)
            .collect(Collectors.toSet());

        Set<String> existingChildrenNamesForPdPartners = getExistingChildrenNamesForPartners(pdPartnerNames,
                                                                                            trackedObjectType,
                                                                                            agent,
                                                                                            batchMode);
        // Adds children already stored for these partners, so stored children that no longer come
        // back from the fetch still get a stored version loaded.
        objectNamesToSynchronize.addAll(existingChildrenNamesForPdPartners);

        // Example: no fetched children and no stored children leaves the set empty, and the method
        // returns before querying versions.
        if (objectNamesToSynchronize.isEmpty()) {
            return new ArrayList<>();
        }

        Map<String, TrackedObject> lastRegisteredVersionsMap = loadLastRegisteredVersionsMap(trackedObjectType, objectNamesToSynchronize, agent, batchMode);

        // Each fetched entity goes through `objectFactory`, which builds a fresh `TrackedObject`
        // and, for most types, its payload blob. Collecting into an `ArrayList` gives a mutable
        // list to hand to the next call.
        List<ObjectVersionsPair> preparedObjectVersionsPairs =
            partnerDirectoryParameterOrAlternativePartnerObjects.stream()
                .map(partnerDirectoryParameterOrAlternativePartnerObject -> ObjectVersionsPairFactory.buildObjectVersionsPair(lastRegisteredVersionsMap, objectFactory.apply(partnerDirectoryParameterOrAlternativePartnerObject)))
                .collect(Collectors.toCollection(ArrayList::new));

        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(preparedObjectVersionsPairs, lastRegisteredVersionsMap);
        return preparedObjectVersionsPairs;
    }

    /**
     * Runs in two steps: it resolves PD partner names to their latest tracked object ids, then
     * loads the latest not-deleted children of just the one child type under those ids. It returns
     * only the children's names.
     */
    private Set<String> getExistingChildrenNamesForPartners(Set<String> pdPartnerNames,
                                                            TrackedObjectType childTrackedObjectType,
                                                            Agent agent,
                                                            boolean batchMode) {
        List<String> pdPartnerTrackedObjectIds = loadPdPartnerTrackedObjectIds(pdPartnerNames, agent, batchMode);
        return trackedObjectDao.getLatestNotDeletedChildObjectsByIdsAndObjectTypes(pdPartnerTrackedObjectIds, Collections.singletonList(childTrackedObjectType), batchMode).stream()
            .map(TrackedObject::getName)
            .collect(Collectors.toSet());
    }

    /**
     * Looks up the latest `PD_PARTNER` tracked objects whose names are in the set, scoped to the
     * agent's id and organization id. It returns their entity ids in search order.
     */
    private List<String> loadPdPartnerTrackedObjectIds(Set<String> pdPartnerNames, Agent agent, boolean batchMode) {
        return trackedObjectDao.searchByCriteria(TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(TrackedObjectType.PD_PARTNER,
                                                                                                                            pdPartnerNames,
                                                                                                                            agent.getId(),
                                                                                                                            agent.getOrganizationId()),
                                                 batchMode).stream()
            .map(AbstractEntity::getId)
            .toList();
    }

    /**
     * Shared by both paths. It searches the latest objects of the type with the given names for
     * this agent and organization. `Collectors.toMap` throws `IllegalStateException` if two
     * results share a name, so the search must return at most one object per name.
     */
    private Map<String, TrackedObject> loadLastRegisteredVersionsMap(
        TrackedObjectType trackedObjectType,
        Set<String> objectNamesToSynchronize,
        Agent agent,
        boolean batchMode
    ) {
        return trackedObjectDao.searchByCriteria(TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
                trackedObjectType, objectNamesToSynchronize, agent.getId(), agent.getOrganizationId()
            ), batchMode)
            .stream().collect(Collectors.toMap(TrackedObject::getName, Function.identity()));
    }
}
