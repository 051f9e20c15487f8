/*
 * Synchronizes the objects that depend on a tracked CPI object: external configurations, for
 * integration flows only, and resources. It returns the results for those dependents and puts any
 * preparation failures at the end. The public entry method handles external configurations first.
 * It then either prepares and syncs resources from the loaded artifact model or, when resource
 * sync is off, reports the resources already tracked for the old version. Both paths run through
 * syncResourcesOrExternalConfiguration, which fills lists of inserted and existing ids;
 * addLinksBetweenObjectAndResources then uses those lists to link the parent object to its
 * dependents. Per-object errors are turned into failed results or log entries instead of being
 * thrown.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LoadedCpiObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectSynchronizationService.needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;

@Service
@RequiredArgsConstructor
@Slf4j
public class CpiResourcesSynchronizationService {

    /**
     * Builds the old/new version pairs for external configurations and resources, and adds a
     * failed result for each dependent it cannot prepare.
     */
    private final CpiTrackedObjectTypeSynchronizationService cpiTrackedObjectTypeSynchronizationService;
    /**
     * Syncs one dependent pair per call and supplies the static check that decides whether an
     * unexpectedly deleted object must be restored.
     */
    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    /**
     * Persists cleared deleted flags; every update passes on the caller's batchMode.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Reads the resources already tracked for a version object and writes the links between a
     * parent object and its dependents.
     */
    private final CpiObjectService cpiObjectService;

    /**
     * The result list holds the synced dependents first and the preparation failures after them.
     * The item in loadedArtifactResultHolder is read and then cleared only when
     * needToSynchronizeResources is true.
     */
    public List<CttObjectSynchronizationResult> prepareAndSyncExternalConfigurationAndResources(
        Agent agent,
        RegistryType registryType,
        TrackedObjectType objectType,
        ObjectVersionsPair newAndOldObjectState,
        ProductLicense productLicense,
        Wrapper<LoadedCpiObjectResult> loadedArtifactResultHolder,
        Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
        List<CpiExternalConfiguration> cpiExternalConfigurationList,
        boolean needToSynchronizeResources,
        boolean rebuildLinksForcefully,
        boolean needToAddToExistedTrackedObjects,
        boolean batchMode
    ) {
        TrackedObject oldVersionObject = newAndOldObjectState.getOldVersionObject();
        TrackedObject newVersionObject = newAndOldObjectState.getNewVersionObject();
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
        List<CttObjectSynchronizationResult> failedSynchronizationResults = new ArrayList<>();
        // The objectType argument decides this, not the type stored on the version objects, so
        // external configurations are handled only when the caller passes CPI_IFLOW.
        if (CPI_IFLOW.equals(objectType)) {
            prepareAndSyncExternalConfiguration(
                agent,
                registryType,
                newAndOldObjectState,
                cttObjectSynchronizationResults,
                cpiExternalConfigurationList,
                rebuildLinksForcefully,
                needToAddToExistedTrackedObjects,
                failedSynchronizationResults,
                productLicense,
                batchMode
            );
        }
        if (needToSynchronizeResources) {
            // The holder may hold no item, in which case a null model is passed on and the
            // preparation service works without the loaded flow.
            LoadedCpiObjectResult loadedIntegrationFlowResult = loadedArtifactResultHolder.getItem();
            List<ObjectVersionsPair> preparedResources = cpiTrackedObjectTypeSynchronizationService.prepareCpiResourcesObjectsForSync(
                agent,
                newAndOldObjectState,
                loadedIntegrationFlowResult != null ? loadedIntegrationFlowResult.getCpiObjectModel() : null,
                failedSynchronizationResults,
                artifactReferencesThatShouldBeSynchronized
            );

            // After preparation the loaded model can no longer be reached through the holder, so
            // any caller that reads the holder later gets null.
            loadedArtifactResultHolder.setItem(null);

            // Fresh lists are used for resources, separate from the ones used for external
            // configurations, so each link call sees only its own ids.
            List<String> insertedResourceIds = new ArrayList<>();
            List<String> existedResourceIds = new ArrayList<>();
            syncResourcesOrExternalConfiguration(
                agent,
                registryType,
                cttObjectSynchronizationResults,
                preparedResources,
                insertedResourceIds,
                existedResourceIds,
                productLicense
            );

            // Links are built even when some resources failed to sync, using whatever ids the
            // successful syncs added to the two lists.
            addLinksBetweenObjectAndResources(newAndOldObjectState, needToAddToExistedTrackedObjects, rebuildLinksForcefully, insertedResourceIds, existedResourceIds, batchMode);
        } else {
            // In this branch resources are not synchronized again; the resources already tracked
            // for the old version are reported as they stand.
            List<TrackedObject> existentResourceTrackedObjectsForLatestVersion = cpiObjectService.getResourceTrackedObjects(oldVersionObject, true);
            // If the parent was marked deleted unexpectedly, every deleted resource is undeleted
            // first and the old parent object after them, each with its own update.
            if (needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(oldVersionObject, newVersionObject)) {
                existentResourceTrackedObjectsForLatestVersion.forEach(existentResourceTrackedObject -> {
                    if (existentResourceTrackedObject.isDeleted()) {
                        existentResourceTrackedObject.setDeleted(false);
                        trackedObjectDao.update(existentResourceTrackedObject, batchMode);
                    }
                });
                oldVersionObject.setDeleted(false);
                trackedObjectDao.update(oldVersionObject, batchMode);
            }

            // Each existing resource is reported with its own id, no old id, and the flags false,
            // true, false. The failure path fills the same three positions with "no old version",
            // false and true.
            existentResourceTrackedObjectsForLatestVersion.forEach(existentResourceTrackedObject ->
                cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                    existentResourceTrackedObject.getId(),
                    null,
                    existentResourceTrackedObject.getName(),
                    existentResourceTrackedObject.getObjectType(),
                    existentResourceTrackedObject.getGroupId(),
                    false,
                    true,
                    false
                ))
            );
        }
        // Failures gathered during preparation of configurations and resources go last, after all
        // sync and existing-object results.
        cttObjectSynchronizationResults.addAll(failedSynchronizationResults);
        return cttObjectSynchronizationResults;
    }

    /**
     * Results and failures are written into the caller's lists instead of being returned, so
     * configuration results come before resource results in the final list.
     */
    private void prepareAndSyncExternalConfiguration(Agent agent, RegistryType registryType, ObjectVersionsPair newAndOldObjectState, List<CttObjectSynchronizationResult> cttObjectSynchronizationResults, List<CpiExternalConfiguration> cpiExternalConfigurationList, boolean rebuildLinksForcefully, boolean needToAddToExistedTrackedObjects, List<CttObjectSynchronizationResult> failedSynchronizationResults, ProductLicense productLicense, boolean batchMode) {
        TrackedObject oldVersionObject = newAndOldObjectState.getOldVersionObject();
        TrackedObject newVersionObject = newAndOldObjectState.getNewVersionObject();

        List<ObjectVersionsPair> externalConfigurationsVersionPairList = cpiTrackedObjectTypeSynchronizationService.prepareCpiExternalConfigurationObjectsForSync(agent,
            newAndOldObjectState, failedSynchronizationResults, cpiExternalConfigurationList);

        // An external configuration is restored only when both the parent pair and the
        // configuration's own pair pass the restore check; in all other cases its deleted flag is
        // left as it is.
        if (needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(oldVersionObject, newVersionObject)) {
            for (ObjectVersionsPair externalConfigurationObjectPair : externalConfigurationsVersionPairList) {
                TrackedObject oldExternalConfigurationObject = externalConfigurationObjectPair.getOldVersionObject();
                TrackedObject newExternalConfigurationObject = externalConfigurationObjectPair.getNewVersionObject();
                if (needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(oldExternalConfigurationObject, newExternalConfigurationObject)) {
                    oldExternalConfigurationObject.setDeleted(false);
                    trackedObjectDao.update(oldExternalConfigurationObject, batchMode);
                }
            }
        }

        // These id lists are local to the configuration pass, so the link call below covers
        // configurations only.
        List<String> insertedResourceIds = new ArrayList<>();
        List<String> existedResourceIds = new ArrayList<>();
        syncResourcesOrExternalConfiguration(
            agent,
            registryType,
            cttObjectSynchronizationResults,
            externalConfigurationsVersionPairList,
            insertedResourceIds,
            existedResourceIds,
            productLicense
        );

        addLinksBetweenObjectAndResources(newAndOldObjectState, needToAddToExistedTrackedObjects, rebuildLinksForcefully, insertedResourceIds, existedResourceIds, batchMode);

    }

    /**
     * Picks which side of the link call gets the parent. When needToAddToExistedTrackedObjects is
     * set, the old version goes in the second position with null first; otherwise the new version
     * goes first with null second. Any exception is logged with its root cause and not rethrown,
     * so a failure to link never discards the sync results already collected.
     */
    private void addLinksBetweenObjectAndResources(ObjectVersionsPair newAndOldObjectState, boolean needToAddToExistedTrackedObjects, boolean rebuildLinksForcefully, List<String> insertedResourceIds, List<String> existedResourceIds, boolean batchMode) {
        try {
            if (needToAddToExistedTrackedObjects) {
                cpiObjectService.addLinksBetweenObjectsAndResources(
                    null,
                    newAndOldObjectState.getOldVersionObject(),
                    rebuildLinksForcefully,
                    insertedResourceIds,
                    existedResourceIds,
                    batchMode
                );
            } else {
                cpiObjectService.addLinksBetweenObjectsAndResources(
                    newAndOldObjectState.getNewVersionObject(),
                    null,
                    rebuildLinksForcefully,
                    insertedResourceIds,
                    existedResourceIds,
                    batchMode
                );
            }
        } catch (Exception ex) {
            // The message always names the new version object, including when the links were built
            // against the old one.
            log.error(
                String.format(
                    "Error occurred while adding links between object %s and resources/CPI IFlow configurations. Cause: %s",
                    newAndOldObjectState.getNewVersionObject(),
                    ExceptionUtils.getRootCauseMessage(ex)
                ),
                ex
            );
        }
    }

    /**
     * Each pair is synced on its own: an exception from one pair is logged at debug level and
     * recorded as a failed result, and the loop continues with the next pair. syncResource
     * receives the two id lists to fill for the later link step.
     */
    private void syncResourcesOrExternalConfiguration(
        Agent agent,
        RegistryType registryType,
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
        List<ObjectVersionsPair> preparedResources,
        List<String> insertedResourceIds,
        List<String> existedResourceIds,
        ProductLicense productLicense
    ) {
        for (ObjectVersionsPair resourceObjectVersionsPair : preparedResources) {
            try {
                cttObjectSynchronizationResults.add(
                    cpiTrackedObjectSynchronizationService.syncResource(
                        resourceObjectVersionsPair,
                        insertedResourceIds,
                        existedResourceIds,
                        productLicense
                    )
                );

            } catch (Exception ex) {
                log.debug(
                    "Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}. Cause: {}",
                    resourceObjectVersionsPair.getNewVersionObject(),
                    resourceObjectVersionsPair.getOldVersionObject(),
                    registryType.getTitle(),
                    agent,
                    ex
                );
                // Worked cases: a dependent with no old version gets a null old id, the new
                // version's group id and true in the first flag; one with an old version gets that
                // old version's id and group id and false in the first flag. Both cases carry the
                // root-cause message of the exception.
                cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                    resourceObjectVersionsPair.getNewVersionObject().getId(),
                    resourceObjectVersionsPair.getOldVersionObject() == null ? null : resourceObjectVersionsPair.getOldVersionObject().getId(),
                    resourceObjectVersionsPair.getNewVersionObject().getName(),
                    resourceObjectVersionsPair.getNewVersionObject().getObjectType(),
                    resourceObjectVersionsPair.getOldVersionObject() != null ?
                        resourceObjectVersionsPair.getOldVersionObject().getGroupId() :
                        resourceObjectVersionsPair.getNewVersionObject().getGroupId(),
                    resourceObjectVersionsPair.getOldVersionObject() == null,
                    false,
                    true,
                    ExceptionUtils.getRootCauseMessage(ex)
                ));
            }
        }
    }
}
