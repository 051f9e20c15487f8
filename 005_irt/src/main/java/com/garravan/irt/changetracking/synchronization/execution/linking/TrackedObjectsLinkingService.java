/*
 * Links tracked objects after an agent synchronization and fills in missing payload ids of PI
 * child objects. buildLinksBetweenTrackedObjects loads the synchronization result stored in a
 * Hazelcast map and passes it to the linking service for the agent's platform. For CPI it may run
 * several linkers that share one set of processed iFlow links, then merges collected warnings back
 * into the result under a lock. linkPiChildObjectsWithPayloads runs only for PRO agents: it finds
 * child objects without a payload id, resolves their parent links, loads those parents and copies
 * a parent's payload id to each child through updatePayloadIds.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking;

import com.garravan.irt.changetracking.synchronization.execution.linking.apihub.ApiHubTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.execution.linking.apimgmt.ApiManagementTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.execution.linking.cpi.CloudTpmTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.execution.linking.cpi.CpiTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.execution.linking.cpi.PartnerDirectoryTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.execution.linking.cpi.SecurityContentTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.execution.linking.pi.ProTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.SetUtils;
import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class TrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;

    private final TrackedObjectSearchService trackedObjectSearchService;

    private final ProTrackedObjectsLinkingService proTrackedObjectsLinkingService;

    private final CpiTrackedObjectsLinkingService cpiTrackedObjectsLinkingService;

    private final CloudTpmTrackedObjectsLinkingService cloudTpmTrackedObjectsLinkingService;

    private final PartnerDirectoryTrackedObjectsLinkingService partnerDirectoryTrackedObjectsLinkingService;

    private final SecurityContentTrackedObjectsLinkingService securityContentTrackedObjectsLinkingService;

    private final ApiManagementTrackedObjectsLinkingService apiManagementTrackedObjectsLinkingService;

    private final ApiHubTrackedObjectsLinkingService apiHubTrackedObjectsLinkingService;

    /**
     * Used after CPI linking to append collected warnings to the stored synchronization result
     * under a lock with a timeout.
     */
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;

    /**
     * Source of the cluster-wide map that holds agent synchronization results keyed by
     * synchronization id.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Builds links between appropriate tracked objects.
     * {@link ProTrackedObjectsLinkingService},
     * {@link CpiTrackedObjectsLinkingService}, {@link CloudTpmTrackedObjectsLinkingService},
     * {@link PartnerDirectoryTrackedObjectsLinkingService},
     * {@link SecurityContentTrackedObjectsLinkingService}, {@link ApiManagementTrackedObjectsLinkingService},
     * {@link ApiHubTrackedObjectsLinkingService} services are responsible for build links for each particular technology.
     *
     * @param synchronizationId identifier of current synchronization
     * @param agent             current agent
     */
    public void buildLinksBetweenTrackedObjects(@Header("synchronizationId") String synchronizationId,
                                                @Header("agent") Agent agent,
                                                @Header("linkedTransportTrackedObjectIds") Set<String> linkedTransportTrackedObjectIds) {
        log.debug("#buildLinksBetweenTrackedObjects(String synchronizationId, Agent agent, Set<String> linkedTransportTrackedObjectIds): {}, {}", synchronizationId, agent);
        // The result is read from the Hazelcast map rather than passed in, so every linker below
        // receives the object currently stored under this synchronization id.
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

        // Handed to the CPI, Partner Directory and security content linkers, so all three work
        // with the same set; only the CPI branch uses it.
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks = new HashSet<>();

        switch (agent.getPlatform()) {
            case CPI -> {
                // Collects warnings from the CPI linker; they are not returned but written back to
                // the stored result at the end of this branch.
                List<String> linkingObjectsWarnings = new ArrayList<>();
                // General CPI linking is skipped when the synchronization covered only TPM, only
                // Partner Directory or only security content, because those cases are handled by
                // the dedicated linkers below.
                if (!CttSynchronizationResult.checkIfSyncIsOnlyTmp(synchronizationResult) &&
                    !CttSynchronizationResult.checkIfSyncIsOnlyPD(synchronizationResult) &&
                    !CttSynchronizationResult.checkIfSyncIsOnlySecurityContent(synchronizationResult)) {
                    cpiTrackedObjectsLinkingService.buildLinksBetweenTrackedObjects(
                        synchronizationResult,
                        agent,
                        linkingObjectsWarnings,
                        processedIFlowToAdditionalObjectLinks
                    );
                }

                // TPM linking depends only on whether TPM content was included, so it runs whether
                // or not general CPI linking ran above.
                if (CttSynchronizationResult.checkIfSyncIncludesTmp(synchronizationResult)) {
                    cloudTpmTrackedObjectsLinkingService.buildLinksBetweenTpmTrackedObjects(
                        synchronizationResult,
                        agent
                    );
                }

                // iFlows are fetched once and reused by both the Partner Directory and security
                // content linkers; the fetch is skipped entirely when neither kind needs linking.
                if (needToProcessLinkingForPartnerDirectoryOrSecurityContentObjects(synchronizationResult)) {
                    List<TrackedObject> iflowTrackedObjects = trackedObjectSearchService.getCpiIFlows(
                        agent.getId(),
                        agent.getOrganizationId(),
                        true
                    );
                    // Partner Directory linking runs before security content linking, and both
                    // receive the same iFlow list and the same
                    // processedIFlowToAdditionalObjectLinks set.
                    if (CttSynchronizationResult.checkIfSyncIncludesPD(synchronizationResult)) {
                        partnerDirectoryTrackedObjectsLinkingService.buildLinksBetweenPartnerDirectoryTrackedObjects(
                            synchronizationResult,
                            iflowTrackedObjects,
                            processedIFlowToAdditionalObjectLinks,
                            agent
                        );
                    }

                    if (CttSynchronizationResult.checkIfSyncIncludesSecurityContent(synchronizationResult)) {
                        securityContentTrackedObjectsLinkingService.buildLinksSecurityContentObjectsAndIFlowTrackedObjects(
                            synchronizationResult,
                            iflowTrackedObjects,
                            processedIFlowToAdditionalObjectLinks,
                            agent
                        );
                    }
                }

                // Warnings are appended through the process manager, which waits at most 5 minutes
                // for a lock on the result; the first message covers the elapsed wait, the second
                // an interruption. This runs even when no linker ran, adding an empty list in that
                // case.
                trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
                    synchronizationId, resultObject -> ((CttSynchronizationResult) resultObject).getSynchronizationWarnings()
                        .addAll(linkingObjectsWarnings),
                    5L,
                    TimeUnit.MINUTES,
                    String.format("Couldn't acquire a lock for synchronization result %s while linking cpi objects. Time elapsed. Agent: %s", synchronizationId, agent),
                    String.format("Interrupted exception occurred while linking cpi objects for synchronization %s. Agent: %s", synchronizationId, agent)
                );
            }
            // Only the PRO linker receives the transport tracked object ids from the header; the
            // other platforms ignore that header.
            case PRO -> proTrackedObjectsLinkingService.buildLinksBetweenTrackedObjects(
                synchronizationResult,
                agent,
                linkedTransportTrackedObjectIds
            );
            case API_MANAGEMENT -> apiManagementTrackedObjectsLinkingService.buildLinksBetweenApiPoliciesAndKeyValueMaps(
                synchronizationResult, agent, true
            );
            case API_HUB -> apiHubTrackedObjectsLinkingService.buildLinksBetweenApiPackageAndItsChildren(
                synchronizationResult, agent
            );
            // Agents of any other platform produce no links and this method leaves their stored
            // result untouched.
            default -> {
            }
        }
    }

    /**
     * Links child objects of PI system with payloads.
     *
     * @param synchronizationId identifier of current synchronization
     * @param agent             current agent
     */
    public void linkPiChildObjectsWithPayloads(@Header("synchronizationId") String synchronizationId,
                                               @Header("agent") Agent agent) {
        log.debug("#linkChildObjectsWithPayloads(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);

        // Always true here; passed unchanged to every DAO call in this method and to
        // updatePayloadIds.
        boolean isBatchModeEnabled = true;

        // Payload linking applies only to PRO agents; any other platform returns before a single
        // query is made.
        if (!Platform.PRO.equals(agent.getPlatform())) {
            return;
        }

        // The four child lists are filled from the first query and the four parent lists from the
        // second; updatePayloadIds later pairs operation with service interface, external message
        // with external definition, archive program with imported archive, and RFC message with
        // function module.
        List<TrackedObject> operations = new ArrayList<>();
        List<TrackedObject> externalMessages = new ArrayList<>();
        List<TrackedObject> archivePrograms = new ArrayList<>();
        List<TrackedObject> rfcMessages = new ArrayList<>();

        List<TrackedObject> serviceInterfaces = new ArrayList<>();
        List<TrackedObject> externalDefinitions = new ArrayList<>();
        List<TrackedObject> importedArchives = new ArrayList<>();
        List<TrackedObject> functionModules = new ArrayList<>();

        // first step - getting child objects that don't contain payload ids
        TrackedObjectSearchCriteria childObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        childObjectsSearchCriteria.setAgentId(agent.getId());
        childObjectsSearchCriteria.setIsLastObjects(true);
        // Only children whose payload id is still null are selected, so children already carrying
        // a payload id are never overwritten.
        childObjectsSearchCriteria.setHasNullPayloadId(true);
        childObjectsSearchCriteria.setObjectTypes(TrackedObjectType.getChildObjectTypes());
        List<TrackedObject> childObjectsWithoutInitializedPayloadId = trackedObjectDao.searchByCriteria(childObjectsSearchCriteria, isBatchModeEnabled);

        for (TrackedObject childObject : childObjectsWithoutInitializedPayloadId) {
            // Child types outside the four handled ones are not bucketed, yet their ids still take
            // part in the link lookup and their parents are still loaded below.
            switch (childObject.getObjectType()) {
                case OPERATION -> operations.add(childObject);
                case EXTERNAL_MESSAGE -> externalMessages.add(childObject);
                case ARCHIVE_PROGRAM -> archivePrograms.add(childObject);
                case RFC_MESSAGE -> rfcMessages.add(childObject);
                default -> {
                }
            }
        }

        // second step - getting parent objects that contain payloads and initializing payload ids of the previously found child objects from them
        Map<String, List<String>> childObjectIdToParentObjectIds = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(
                childObjectsWithoutInitializedPayloadId.stream()
                    .map(AbstractEntity::getId)
                    .collect(Collectors.toList()), isBatchModeEnabled
            ).stream()
            .collect(
                Collectors.groupingBy(
                    TrackedObjectToTrackedObjectLink::getChildId,
                    Collectors.mapping(TrackedObjectToTrackedObjectLink::getParentId, Collectors.toList())
                )
            );

        // Built from the grouped links, which map each child id to all of its parent ids; a child
        // with no link row has no map entry. Example: links (C1,P1), (C1,P2), (C2,P1) give C1 ->
        // [P1,P2], C2 -> [P1] and allParentIds {P1,P2}.
        Set<String> allParentIds = new HashSet<>();

        for (TrackedObject childObject : childObjectsWithoutInitializedPayloadId) {
            if (childObjectIdToParentObjectIds.containsKey(childObject.getId())) {
                List<String> parentIds = childObjectIdToParentObjectIds.get(childObject.getId());
                // Stores the parent ids on the in-memory child so updatePayloadIds can intersect
                // them with the loaded parents later.
                childObject.setParentObjectIds(parentIds);
                allParentIds.addAll(parentIds);
            }
        }

        TrackedObjectSearchCriteria parentObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        parentObjectsSearchCriteria.setAgentId(agent.getId());
        parentObjectsSearchCriteria.setIsLastObjects(true);
        parentObjectsSearchCriteria.setObjectTypes(TrackedObjectType.getParentObjectTypes());
        // Parents are loaded by the collected ids and restricted to parent object types, so a
        // linked object of another type never serves as a payload source.
        parentObjectsSearchCriteria.setTrackedObjectIds(new ArrayList<>(allParentIds));
        List<TrackedObject> parentObjects = trackedObjectDao.searchByCriteria(parentObjectsSearchCriteria, isBatchModeEnabled);

        for (TrackedObject parentObject : parentObjects) {
            switch (parentObject.getObjectType()) {
                case SERVICE_INTERFACE -> serviceInterfaces.add(parentObject);
                case EXTERNAL_DEFINITION -> externalDefinitions.add(parentObject);
                case IMPORTED_ARCHIVE -> importedArchives.add(parentObject);
                case FUNCTION_MODULE -> functionModules.add(parentObject);
                default -> {
                }
            }
        }

        // Each call matches children only with parents of the paired type, so a child linked
        // solely to parents of another type keeps its null payload id.
        updatePayloadIds(operations, serviceInterfaces, isBatchModeEnabled);
        updatePayloadIds(externalMessages, externalDefinitions, isBatchModeEnabled);
        updatePayloadIds(archivePrograms, importedArchives, isBatchModeEnabled);
        updatePayloadIds(rfcMessages, functionModules, isBatchModeEnabled);
    }

    /**
     * True only when Partner Directory or security content is included and either relinking is
     * forced or at least one object of either kind was modified. Example: a sync including only
     * Partner Directory, with no modified objects and no forced rebuild, returns false, so no
     * iFlows are fetched.
     */
    private boolean needToProcessLinkingForPartnerDirectoryOrSecurityContentObjects(CttSynchronizationResult synchronizationResult) {
        return (CttSynchronizationResult.checkIfSyncIncludesPD(synchronizationResult) ||
            CttSynchronizationResult.checkIfSyncIncludesSecurityContent(synchronizationResult))
            && (synchronizationResult.isRebuildLinksForcefully() ||
            !synchronizationResult.getModifiedSecurityContentObjectIds().isEmpty() ||
            !synchronizationResult.getModifiedPartnerDirectoryObjectIds().isEmpty());
    }

    /**
     * Copies to each child the payload id of one matching parent from the paired type and writes
     * it through the DAO by child id.
     */
    private void updatePayloadIds(List<TrackedObject> childObjects,
                                  List<TrackedObject> parentObjects,
                                  boolean isBatchModeEnabled) {
        // Collectors.toMap throws IllegalStateException if two loaded parents share the same id.
        Map<String, TrackedObject> idToParentObjectMap = parentObjects.stream()
            .collect(
                Collectors.toMap(
                    AbstractEntity::getId,
                    Function.identity()
                )
            );

        Set<String> parentObjectIds = idToParentObjectMap.keySet();

        childObjects.forEach(childObject -> {
            // The intersection walks the child's parent ids in their stored order and keeps those
            // present among the loaded parents of the paired type. Example: parent ids [P1,P2,P3]
            // with loaded parents {P2,P3} give [P2,P3].
            Set<String> parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated = SetUtils.intersection(
                new LinkedHashSet<>(childObject.getParentObjectIds()), parentObjectIds
            );

            // Several matches cannot be resolved here, so they are only logged; with [P2,P3] this
            // warns with a count of 2 and processing continues.
            if (parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated.size() > 1) {
                log.warn(
                    "Child object {} of type {} has {} parent objects that provides a payload for current child " +
                        "object, payload id for child object will be initialized by the value from only one of parents.",
                    childObject.getName(), childObject.getObjectType().getTitle(), parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated.size()
                );
            }

            if (!parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated.isEmpty()) {
                // Takes the first id in the child's parent order, P2 in the example, because the
                // LinkedHashSet keeps the order in which the links were grouped.
                String parentObjectId = new ArrayList<>(parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated).get(0);

                // Writes the chosen parent's payload id for this child id; children with no
                // matching parent get no update call at all.
                trackedObjectDao.updatePayloadIdById(idToParentObjectMap.get(parentObjectId).getPayloadId(), childObject.getId(), isBatchModeEnabled);
            }
        });
    }
}
