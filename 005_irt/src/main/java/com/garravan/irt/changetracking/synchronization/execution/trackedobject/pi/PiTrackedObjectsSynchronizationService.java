/*
 * Runs the PRO-specific steps of a tracked-object synchronization as a Spring bean whose methods
 * take their inputs from Camel message headers and, in one case, the body. Most steps update the
 * shared synchronization result only inside a callback passed to
 * trackedObjectsSynchronizationProcessManager.processSynchronizationResult, with a five-minute
 * lock wait and separate messages for timeout and interruption. Non-SAP and SAP preparation steps
 * add linked objects and processed ids to that result; getSapObjectsForSynchronization then passes
 * the result to the SAP object lookup and empties its linked-object set. The SWC mapping and the
 * child-to-parent map built here are read back through the swcIdsMapping and
 * childIdAndSwcIdToParentObject header names. Other steps read the Hazelcast map of
 * synchronization results, re-link channels to business systems, refresh agent settings and record
 * failed SAP objects in a Hazelcast multimap.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.synchronization.execution.utils.SynchronizationUtils;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.pro.simplequery.dto.SwcMappingObjectDto;
import com.garravan.irt.testing.polling.pi.webpagescraping.AgentGlobalConfigurationService;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.AgentGlobalConfiguration;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.multimap.MultiMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok adds the log field and a constructor taking every final field below, which is how Spring
 * injects them.
 */
@Slf4j
@Service
@AllArgsConstructor
public class PiTrackedObjectsSynchronizationService {

    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final AgentGlobalConfigurationService agentGlobalConfigurationService;
    private final ProTrackedObjectsService proTrackedObjectsService;
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;
    /**
     * Does the per-object preparation; this class wraps its calls with registry checks, result
     * bookkeeping and error wrapping.
     */
    private final ProTrackedObjectTypeSynchronizationService proTrackedObjectTypeSynchronizationService;
    private final ProSimpleQueryClient proSimpleQueryClient;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    /**
     * Used directly to read the "cttAgentSynchronizationResults" map and to write the
     * "cttObjectSynchronizationResults" multimap, outside the manager's locked callback.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Returns an empty list for non-PRO agents without touching the shared result. For PRO agents
     * it fetches the extra types, passing the transport-skip flag through, records them in the
     * synchronization result under lock and returns them.
     */
    public List<TrackedObjectType> addPiAdditionalObjectTypes(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("skipSynchronizationOfProTransports") boolean skipSynchronizationOfProTransports
    ) {
        log.debug("#addPiAdditionalObjectTypes(String synchronizationId, Agent agent, boolean skipSynchronizationOfProTransports): {}, {}, {}", synchronizationId, agent, skipSynchronizationOfProTransports);
        // A set, so a type returned twice is recorded and returned once; the returned list follows
        // HashSet order, which is unspecified.
        Set<TrackedObjectType> additionalObjectTypes = new HashSet<>();

        // Checked before any PRO service call, so other platforms never reach the PRO service.
        if (!Platform.PRO.equals(agent.getPlatform())) {
            return Collections.emptyList();
        }
        additionalObjectTypes.addAll(proTrackedObjectsService.getAdditionalObjectTypes(skipSynchronizationOfProTransports));

        // No extra types means no lock is taken and the result is left as it was.
        if (CollectionUtils.isEmpty(additionalObjectTypes)) {
            return Collections.emptyList();
        }

        trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> CttSynchronizationResult.addObjectTypes(cttSynchronizationResult, additionalObjectTypes),
            5L,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while adding additional object types. Time elapsed. Agent: %s", synchronizationId, agent),
            String.format("Interrupted exception occurred while adding additional object types for synchronization result %s. Agent: %s", synchronizationId, agent)
        );

        // Copied into a new list so callers get a List rather than the internal set.
        return new ArrayList<>(additionalObjectTypes);
    }

    /**
     * Prepares every changed non-SAP object of one type and registry by delegating to the type
     * synchronization service. It then records the total, the processed ids, the linked SAP
     * objects still to sync and warnings for duplicates in the shared result. Any failure is
     * logged and rethrown as ApplicationException.
     */
    public List<ObjectVersionsPair> prepareNonSapObjectsForSync(
        @Header("synchronizationId") String synchronizationId,
        @Header("registry") RegistryType registryType,
        @Header("objectType") TrackedObjectType objectType,
        @Header("agent") Agent agent,
        @Header("updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
        @Header("objectTypeSynchronizationContext") ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
        @Header("synchronizeAllDependentSapObjectsRecursively") boolean synchronizeAllDependentSapObjectsRecursively
    ) {
        log.debug(
            "#prepareNonSapObjectsForSync(String synchronizationId, RegistryType registryType, TrackedObjectType objectType, Agent agent, Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries, ObjectTypeSynchronizationContext objectTypeSynchronizationContext, boolean synchronizeAllDependentSapObjectsRecursively): {}, {}, {}, {}, {}, {}, {}",
            synchronizationId,
            registryType,
            objectType,
            agent,
            updatedAgentObjectTypeToLastChangeDateEntries,
            objectTypeSynchronizationContext,
            synchronizeAllDependentSapObjectsRecursively
        );
        try {

            // These three collections start empty and act as out-parameters: the delegate fills
            // them and the lock callback below reads them.
            Set<ProObject> linkedObjectsToSynchronize = new HashSet<>();
            Set<String> processedExternalObjectAndSwcIds = new HashSet<>();

            Map<String, List<ProObject>> duplicateProObjectsMap = new HashMap<>();

            List<ObjectVersionsPair> preparedObjects;
            // The three registry types share one branch. Any other type throws
            // IllegalArgumentException, which the catch below wraps like any other failure.
            switch (registryType) {
                case INTEGRATION_DIRECTORY:
                case REPOSITORY:
                case IRT_REGISTRY:
                    preparedObjects = proTrackedObjectTypeSynchronizationService.prepareProObjectsForSync(
                        agent,
                        registryType,
                        objectType,
                        updatedAgentObjectTypeToLastChangeDateEntries,
                        objectTypeSynchronizationContext,
                        true,
                        linkedObjectsToSynchronize,
                        processedExternalObjectAndSwcIds,
                        synchronizeAllDependentSapObjectsRecursively,
                        duplicateProObjectsMap
                    );

                    // Copied into a local so the lambda can capture it.
                    int processedObjectsCount = preparedObjects.size();
                    trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
                        synchronizationId,
                        cttSynchronizationResult -> {
                            // Expects the result to already hold an item for this object type,
                            // since the item is used without a null check.
                            CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);
                            // Sets the total rather than adding to it, so calling this again for
                            // the same type replaces the count.
                            resultItem.setCountTotal(processedObjectsCount);

                            // With nothing prepared, no per-object step follows for this type, so
                            // the item is marked finished here.
                            if (processedObjectsCount == 0) {
                                resultItem.setSynchronizationFinished(true);
                            }

                            // The merge below is skipped only when all three collections are
                            // empty.
                            if (CollectionUtils.isNotEmpty(linkedObjectsToSynchronize) || CollectionUtils.isNotEmpty(processedExternalObjectAndSwcIds) || !duplicateProObjectsMap.isEmpty()) {
                                // Added before the loop, so linked objects whose id and SWC id
                                // were processed in this same call are filtered out too.
                                cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().addAll(processedExternalObjectAndSwcIds);

                                // Queues only linked objects not yet processed in this
                                // synchronization. For example, a linked object whose
                                // getIdAndSwcId() is already in the processed set is skipped. The
                                // cast requires every linked object to be an ESRepositoryObject.
                                for (ProObject proObject : linkedObjectsToSynchronize) {
                                    if (!cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().contains(proObject.getIdAndSwcId())) {
                                        cttSynchronizationResult.getLinkedObjectsToSynchronize().add((ESRepositoryObject) proObject);
                                    }
                                }

                                // One warning per duplicate group, which must be non-empty. The
                                // first entry supplies type, id, name and namespace, and every
                                // entry contributes "swcName (swcVersionId)". With two entries the
                                // list reads "A (1), B (2)", joined by ", ".
                                for (List<ProObject> proObjects : duplicateProObjectsMap.values()) {
                                    ESRepositoryObject esRepositoryObject = (ESRepositoryObject) proObjects.get(0);
                                    cttSynchronizationResult.getSynchronizationWarnings().add(
                                        String.format(
                                            "Duplicated objects of type %s with object id: %s, name: %s, namespace: %s were found during synchronization in software components: %s. " +
                                                "These objects were skipped during synchronization.",
                                            esRepositoryObject.getObjectType(),
                                            esRepositoryObject.getId(),
                                            esRepositoryObject.getName(),
                                            esRepositoryObject.getNameSpace(),
                                            StringUtils.join(Utils.getValuesList(proObjects, proObject -> String.format("%s (%s)", proObject.getSWCName(), proObject.getSWCVersionId())), ", ")
                                        )
                                    );
                                }
                            }

                        },
                        5L,
                        TimeUnit.MINUTES,
                        String.format(
                            "Couldn't acquire a lock for synchronization result %s while preparing %s non sap objects of %s registry for synchronization. Time elapsed. Agent: %s",
                            synchronizationId, objectType.getTitle(),
                            registryType.getTitle(),
                            agent
                        ),
                        String.format(
                            "Interrupted exception occurred while preparing %s non sap objects of %s registry for synchronization %s. Agent: %s",
                            objectType.getTitle(),
                            registryType.getTitle(),
                            synchronizationId,
                            agent
                        )
                    );
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }

            return preparedObjects;
        } catch (Exception ex) {
            String errorMessage = String.format(
                "Couldn't synchronize objects of type %s in %s registry, agent: %s. Cause: %s",
                objectType.getTitle(),
                registryType.getTitle(),
                agent.getSystemId(),
                ex
            );
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }

    /**
     * Prepares one SAP object from the message body and only accepts the REPOSITORY registry. For
     * parent types it also prepares the direct child objects found among the linked objects. It
     * keeps the pair only when the change author is "sap", then records the total, the processed
     * id and new linked objects in the shared result.
     */
    public ObjectVersionsPair prepareSapObjectForSync(
        @Header("synchronizationId") String synchronizationId,
        @Header("registry") RegistryType registryType,
        @Header("objectType") TrackedObjectType objectType,
        @Header("agent") Agent agent,
        @Header("updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
        @Header("swcIdsMapping") Map<String, LinkedHashSet<String>> swcIdsMapping,
        @Header("synchronizeAllDependentSapObjectsRecursively") boolean synchronizeAllDependentSapObjectsRecursively,
        @Body ProObject proObjectToSynchronize
    ) {
        log.debug(
            "#prepareSapObjectForSync(String synchronizationId, RegistryType registryType, TrackedObjectType objectType, Agent agent, Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries, Map<String, LinkedHashSet<String>> swcIdsMapping, boolean synchronizeAllDependentSapObjectsRecursively, ProObject proObjectToSynchronize): {}, {}, {}, {}, {}, {}, {}, {}",
            synchronizationId, registryType, objectType, agent, updatedAgentObjectTypeToLastChangeDateEntries, CollectionUtils.size(swcIdsMapping), synchronizeAllDependentSapObjectsRecursively, proObjectToSynchronize
        );
        try {
            // Filled by the delegate calls below; it collects linked objects for both the object
            // itself and, for parent types, its children.
            Set<ProObject> linkedObjectsToSynchronize = new HashSet<>();


            // Rejected before any preparation work, so no linked objects are gathered for other
            // registries.
            if (!RegistryType.REPOSITORY.equals(registryType)) {
                throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }
            ObjectVersionsPair preparedObject = proTrackedObjectTypeSynchronizationService.prepareSapProObjectForSync(
                agent, (ESRepositoryObject) proObjectToSynchronize, updatedAgentObjectTypeToLastChangeDateEntries, linkedObjectsToSynchronize, swcIdsMapping, synchronizeAllDependentSapObjectsRecursively
            );

            // Children are picked first into a separate set, so linkedObjectsToSynchronize is not
            // iterated while the calls below, which receive it, run. Those calls' return values
            // are ignored; only what they add to the linked set is used.
            if (TrackedObjectType.getParentObjectTypes().contains(objectType)) {
                Set<ESRepositoryObject> directChildrenOfParentObject = new HashSet<>();

                for (ProObject linkedObjectToSynchronize : linkedObjectsToSynchronize) {
                    if (TrackedObjectType.getChildObjectTypes().contains(linkedObjectToSynchronize.getObjectType())) {
                        directChildrenOfParentObject.add((ESRepositoryObject) linkedObjectToSynchronize);
                    }
                }

                for (ESRepositoryObject childObject : directChildrenOfParentObject) {
                    proTrackedObjectTypeSynchronizationService.prepareSapProObjectForSync(
                        agent, childObject, updatedAgentObjectTypeToLastChangeDateEntries, linkedObjectsToSynchronize, swcIdsMapping, synchronizeAllDependentSapObjectsRecursively
                    );
                }
            }

            // The author comes from the new version when present, otherwise from the old one, and
            // stays null when neither exists.
            String changedBy = null;
            if (preparedObject.getNewVersionObject() != null) {
                changedBy = preparedObject.getNewVersionObject().getChangeBy();
            } else if (preparedObject.getOldVersionObject() != null) {
                changedBy = preparedObject.getOldVersionObject().getChangeBy();
            }
            // Any author other than "sap", including null, empties both versions and returns
            // before the shared result is touched. Such an object is not counted and is not marked
            // processed.
            if (!"sap".equals(changedBy)) {
                preparedObject.setNewVersionObject(null);
                preparedObject.setOldVersionObject(null);
                return preparedObject;
            }

            trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
                synchronizationId,
                cttSynchronizationResult -> {
                    // Like the non-SAP path, this expects the result to hold an item for the type.
                    CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);

                    if (preparedObject.getNewVersionObject() != null || preparedObject.getOldVersionObject() != null) {
                        // Increments rather than sets, because each SAP object arrives in its own
                        // call.
                        resultItem.incTotal();
                    }

                    // Marks this object processed, so later steps that check
                    // processedExternalObjectAndSwcIds skip it as a linked object.
                    cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().add(proObjectToSynchronize.getIdAndSwcId());

                    // Children prepared above are still queued here unless their id and SWC id are
                    // already marked processed.
                    for (ProObject proObject : linkedObjectsToSynchronize) {
                        if (!cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().contains(proObject.getIdAndSwcId())) {
                            cttSynchronizationResult.getLinkedObjectsToSynchronize().add((ESRepositoryObject) proObject);
                        }
                    }
                },
                5L,
                TimeUnit.MINUTES,
                String.format(
                    "Couldn't acquire a lock for synchronization result %s while preparing %s sap object with name %s of %s registry for synchronization. Time elapsed. Agent: %s",
                    synchronizationId, objectType.getTitle(),
                    proObjectToSynchronize.getName(),
                    registryType.getTitle(),
                    agent
                ),
                String.format(
                    "Interrupted exception occurred while preparing %s sap object with name %s of %s registry for synchronization %s. Agent: %s",
                    objectType.getTitle(),
                    proObjectToSynchronize.getName(),
                    registryType.getTitle(),
                    synchronizationId,
                    agent
                )
            );

            if (preparedObject.getNewVersionObject() == null && preparedObject.getOldVersionObject() == null) {
                log.info("Pro object with name {} of {} type wasn't loaded from SAP system and wasn't found in IRT", proObjectToSynchronize.getName(), proObjectToSynchronize.getObjectType());
            }

            return preparedObject;
        } catch (Exception ex) {
            String errorMessage = String.format(
                "Couldn't synchronize sap object with name  %s of type %s in %s registry, agent: %s. Cause: %s",
                proObjectToSynchronize.getName(),
                objectType.getTitle(),
                registryType.getTitle(),
                agent.getSystemId(),
                ex
            );
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }

    /**
     * Returns null, not an empty map, for non-PRO agents. Consumers reading the swcIdsMapping
     * header must accept null. For PRO agents the mapping is queried using connection properties
     * taken from the agent.
     */
    public Map<String, LinkedHashSet<String>> querySoftwareVersionComponentsMap(@Header("agent") Agent agent) {
        log.debug("#querySoftwareVersionComponentsMap(Agent agent): {}", agent);
        Map<String, LinkedHashSet<String>> swcIdsMapping = null;
        if (Platform.PRO.equals(agent.getPlatform())) {
            SwcMappingObjectDto swcMappingObjectDto = proSimpleQueryClient.querySwcMapping(
                IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent)
            );
            swcIdsMapping = swcMappingObjectDto.swcIdsMapping();
        }
        return swcIdsMapping;
    }

    /**
     * Same shape as the SWC mapping step: null for non-PRO agents, otherwise the map is built by
     * the PRO service. It is read back through the childIdAndSwcIdToParentObject header.
     */
    public Map<String, ProObject> buildChildIdAndSwcIdToParentObject(@Header("agent") Agent agent) {
        log.debug("#buildChildIdAndSwcIdToParentObject(Agent agent): {}", agent);
        Map<String, ProObject> childIdAndSwcIdToParentObject = null;
        if (Platform.PRO.equals(agent.getPlatform())) {
            childIdAndSwcIdToParentObject = proTrackedObjectsService.buildChildIdAndSwcIdToParentObject(agent);
        }
        return childIdAndSwcIdToParentObject;
    }

    /**
     * Passes the two maps and the locked synchronization result to the PRO service to find the SAP
     * objects still to synchronize. It returns them as a set filled from inside the lock callback.
     */
    public Set<ProObject> getSapObjectsForSynchronization(
        @Header("synchronizationId") String synchronizationId,
        @Header("registry") RegistryType registryType,
        @Header("agent") Agent agent,
        @Header("childIdAndSwcIdToParentObject") Map<String, ProObject> childIdAndSwcIdToParentObject,
        @Header("swcIdsMapping") Map<String, LinkedHashSet<String>> swcIdsMapping
    ) {
        log.debug(
            "#getSapObjectsForSynchronization(String synchronizationId, RegistryType registryType, Agent agent, Map<String, ProObject> childIdAndSwcIdToParentObject, Map<String, LinkedHashSet<String>> swcIdsMapping): {}, {}, {}, {}, {}",
            synchronizationId, registryType, agent, CollectionUtils.size(childIdAndSwcIdToParentObject), CollectionUtils.size(swcIdsMapping)
        );

        // Declared outside the callback so the lambda can fill it and the method can return it
        // afterwards.
        Set<ProObject> sapObjectsForSynchronization = new HashSet<>();

        trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> {
                sapObjectsForSynchronization.addAll(
                    proTrackedObjectsService.findSapObjectsForSynchronization(
                        childIdAndSwcIdToParentObject,
                        swcIdsMapping,
                        cttSynchronizationResult
                    )
                );

                // Emptied in the same locked step that read it, so queued linked objects are
                // handed out once. The processed-id set is kept, so later preparation steps still
                // filter out already-processed objects.
                cttSynchronizationResult.setLinkedObjectsToSynchronize(new HashSet<>());
            },
            5L,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for synchronization result %s while getting sap objects of %s registry for synchronization. Time elapsed. Agent: %s",
                synchronizationId,
                registryType.getTitle(),
                agent
            ),
            String.format(
                "Interrupted exception occurred while getting sap objects of %s registry for synchronization %s. Agent: %s",
                registryType.getTitle(),
                synchronizationId,
                agent
            )
        );

        return sapObjectsForSynchronization;
    }

    /**
     * Runs in one transaction, so every channel updated below is committed or rolled back
     * together.
     */
    @Transactional
    public void initObjectNameLinksBetweenChannelsAndSystems(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent
    ) {
        log.debug("#initObjectNameLinksBetweenChannelsAndSystems(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);

        // Runs before the platform check, so the batch session is started for every agent.
        trackedObjectDao.initBatchSession();

        if (!Platform.PRO.equals(agent.getPlatform())) {
            return;
        }

        // Read straight from Hazelcast without the manager's lock; this step only reads the
        // result.
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap(
            "cttAgentSynchronizationResults"
        );

        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        // Expects a result stored under this synchronization id, since it is used without a null
        // check.
        CttSynchronizationResultItem channelObjectsInfo = synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CHANNEL);
        // Returns early when no channel was created and no new channel version was stored, because
        // only those channels can carry new name links.
        if (channelObjectsInfo == null || (channelObjectsInfo.getCountNew() == 0 && channelObjectsInfo.getCountNewVersions() == 0)) {
            return;
        }

        // Non-deleted SYSTEM objects of this agent in the agent's organization.
        TrackedObjectSearchCriteria businessSystemsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        businessSystemsSearchCriteria.setAgentId(agent.getId());
        businessSystemsSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.SYSTEM));
        businessSystemsSearchCriteria.setIsDeleted(false);

        // Keyed by name because channel links refer to systems by name, not id.
        Map<String, TrackedObject> businessSystems = Utils.buildMapFromList(
            trackedObjectDao.searchByCriteria(businessSystemsSearchCriteria),
            TrackedObject::getName,
            TrackedObject::getSelf
        );

        // Without any business systems no link can match, so the channel query is skipped.
        if (MapUtils.isEmpty(businessSystems)) {
            return;
        }

        // Combines created channel ids with the right-hand element of each updated-id pair, and
        // loads only those channels.
        List<String> newOrUpdatedChannelIds = new ArrayList<>();
        newOrUpdatedChannelIds.addAll(channelObjectsInfo.getCreatedObjectIds());
        newOrUpdatedChannelIds.addAll(Utils.getValuesList(channelObjectsInfo.getUpdatedObjectIds(), Pair::getRight));

        TrackedObjectSearchCriteria newOrUpdatedChannelsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        newOrUpdatedChannelsSearchCriteria.setAgentId(agent.getId());
        newOrUpdatedChannelsSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CHANNEL));
        newOrUpdatedChannelsSearchCriteria.setTrackedObjectIds(newOrUpdatedChannelIds);
        newOrUpdatedChannelsSearchCriteria.setIsDeleted(false);

        List<TrackedObject> newOrUpdatedChannels = trackedObjectDao.searchByCriteria(newOrUpdatedChannelsSearchCriteria);

        // Channels without name links are skipped. A link whose name matches a business system
        // name is typed as SYSTEM, and only channels with at least one such match are written
        // back.
        for (TrackedObject newOrUpdatedChannel : newOrUpdatedChannels) {
            if (CollectionUtils.isEmpty(newOrUpdatedChannel.getDeserializedAdditionalData().getLinkedTrackedObjectNames())) {
                continue;
            }

            boolean updated = false;
            for (TrackedObject.AdditionalData.LinkToTrackedObjectByName linkedTrackedObjectName : newOrUpdatedChannel.getDeserializedAdditionalData().getLinkedTrackedObjectNames()) {
                if (businessSystems.containsKey(linkedTrackedObjectName.getName())) {
                    linkedTrackedObjectName.setObjectType(TrackedObjectType.SYSTEM);
                    updated = true;
                }
            }

            if (updated) {
                // The edits were made on the deserialized additional data, so it is serialized
                // again before the update is issued.
                newOrUpdatedChannel.serializeAdditionalData();
                trackedObjectDao.update(newOrUpdatedChannel);
            }
        }
    }

    /**
     * Refreshes the agent's timezone and, if automatic search is enabled, its global ICO staging
     * and logging settings. Each fetch fails on its own with a warning, leaving that setting
     * unchanged. The agent is written once, and only if any value changed.
     */
    public void tryToUpdateAgentWithRelevantAdditionalProperties(@Header("agent") Agent agent) {
        log.debug("#tryToUpdateAgentWithRelevantAdditionalProperties(Agent agent)");
        boolean needToUpdate = false;

        try {
            String timezone = adapterMessageMonitorClient.fetchTimezone(agent);
            // Compared before setting, so an unchanged timezone does not force an update.
            if (!agent.getDeserializedAdditionalData().getTimezone().equals(timezone)) {
                agent.getDeserializedAdditionalData().setTimezone(timezone);
                needToUpdate = true;
            }
        } catch (Exception ex) {
            log.warn("Can't fetch timezone from the server: ", ex);
        }

        // The global configuration is only fetched when automatic search is enabled in the agent's
        // own data.
        if (agent.getDeserializedAdditionalData().isSearchGlobalStagingAndLoggingConfigurationAutomatically()) {
            try {
                AgentGlobalConfiguration agentGlobalOptions = agentGlobalConfigurationService.fetchAgentGlobalConfiguration(agent);

                // Objects.equals lets either side be null, so null and non-null differ and two
                // nulls count as equal.
                if (!Objects.equals(
                    agent.getDeserializedAdditionalData().getGlobalIcoStagingConfiguration(),
                    agentGlobalOptions.getGlobalIcoStagingConfiguration()
                )) {
                    agent.getDeserializedAdditionalData().setGlobalIcoStagingConfiguration(
                        agentGlobalOptions.getGlobalIcoStagingConfiguration()
                    );
                    needToUpdate = true;
                }

                if (!Objects.equals(
                    agent.getDeserializedAdditionalData().getGlobalIcoLoggingConfiguration(),
                    agentGlobalOptions.getGlobalIcoLoggingConfiguration()
                )) {
                    agent.getDeserializedAdditionalData().setGlobalIcoLoggingConfiguration(
                        agentGlobalOptions.getGlobalIcoLoggingConfiguration()
                    );
                    needToUpdate = true;
                }
            } catch (Exception ex) {
                log.warn("Can't fetch agent global options from the server: ", ex);
            }
        }

        // One serialize-and-update covers all three settings, whichever of them changed.
        if (needToUpdate) {
            agent.serializeAdditionalData();
            agentDao.update(agent, false);
        }
    }

    /**
     * Records a failed SAP object. It takes the exception Camel stored under
     * Exchange.EXCEPTION_CAUGHT, logs it and stores a result entry with name, type, root-cause
     * message and zero processing time.
     */
    public void processFailedSynchronizationSapObject(
        @Header("synchronizationId") String synchronizationId,
        @Header("proObject") ESRepositoryObject proObject,
        @Header("agent") Agent agent,
        Exchange exchange
    ) {
        log.debug("#processFailedSynchronizationSapObject(String synchronizationId, ESRepositoryObject proObject, Agent agent, Exchange exchange): {}, {}, {}, {}",
            synchronizationId, proObject, agent, exchange);

        // The exception must be present on the exchange, since its message is read without a null
        // check.
        Exception thrownException = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        log.error(String.format("Synchronization %s of sap object with name %s of type %s failed: %s",
            synchronizationId, proObject.getName(), proObject.getObjectType(), thrownException.getMessage()), thrownException
        );

        CttObjectSynchronizationResult cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
            null,
            null,
            proObject.getName(),
            proObject.getObjectType(),
            null,
            true,
            false,
            true,
            ExceptionUtils.getRootCauseMessage(thrownException)
        );
        cttObjectSynchronizationResult.setProcessingTime(0L);

        // A multimap keeps several entries per key, so several failures of the same type in one
        // synchronization are all kept.
        MultiMap<String, CttObjectSynchronizationResult> cttObjectSynchronizationResultsMap = hazelcastInstance.getMultiMap(
            "cttObjectSynchronizationResults"
        );
        // The key combines synchronization id and object type, so entries are grouped per type
        // within one synchronization.
        cttObjectSynchronizationResultsMap.put(
            SynchronizationUtils.buildSynchronizationIdAndTrackedObjectTypeNameKey(
                synchronizationId,
                proObject.getObjectType()
            ),
            cttObjectSynchronizationResult
        );
    }
}
