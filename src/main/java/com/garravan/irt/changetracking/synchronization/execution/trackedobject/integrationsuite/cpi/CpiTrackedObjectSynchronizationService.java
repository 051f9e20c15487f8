/*
 * Synchronizes one Cloud Integration artifact version pair and the resources that belong to it.
 * syncCpiObject marks deleted artifacts and their resources, skips unchanged pairs unless forced,
 * and otherwise downloads the content and fingerprints it through CpiObjectModel. It stores a new
 * object or version only when that fingerprint differs from the stored version's. For iFlows it
 * then fetches the externalized parameters and hands the downloaded model to
 * CpiResourcesSynchronizationService, which calls syncResource for each resource pair. The
 * remaining methods add referenced shared artifacts to the run's filter and decide when a deleted
 * stored version should be restored.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.synchronization.execution.handler.ObjectVersionChangedByGarravanHandler;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.LoadedCpiObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Stores one Cloud Integration artifact version pair: downloads the artifact content, stores a new
 * object or version when the content fingerprint changed, and synchronizes the resources and
 * externalized parameters stored inside the artifact.
 */
@Slf4j
@Service
public class CpiTrackedObjectSynchronizationService {

    /**
     * One shared mapper, used in this class only to serialize the metadata of objects without
     * downloadable content.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final CpiObjectService cpiObjectService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiResourcesSynchronizationService cpiResourcesSynchronizationService;
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;
    private final ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler;
    private final TaggingService taggingService;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * The resources service calls back into this one for each resource, hence the lazy reference.
     */
    public CpiTrackedObjectSynchronizationService(TrackedObjectDao trackedObjectDao,
                                                  BlobStoreEntryDao blobStoreEntryDao,
                                                  CpiObjectService cpiObjectService,
                                                  CpiIntegrationFlowClient cpiIntegrationFlowClient,
                                                  CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient,
                                                  RequestContextCreationService requestContextCreationService,
                                                  @Lazy CpiResourcesSynchronizationService cpiResourcesSynchronizationService,
                                                  TrackedObjectsVersionManagementService trackedObjectsVersionManagementService,
                                                  ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler,
                                                  TaggingService taggingService,
                                                  ApplicationEventPublisher eventPublisher) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.cpiObjectService = cpiObjectService;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiIntegrationFlowExternalConfigurationsClient = cpiIntegrationFlowExternalConfigurationsClient;
        this.requestContextCreationService = requestContextCreationService;
        this.cpiResourcesSynchronizationService = cpiResourcesSynchronizationService;
        this.trackedObjectsVersionManagementService = trackedObjectsVersionManagementService;
        this.objectVersionChangedByGarravanHandler = objectVersionChangedByGarravanHandler;
        this.taggingService = taggingService;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Returns the artifact's result first, followed by the results of its externalized parameters
     * and resources for iFlows. The old version is null for an object seen for the first time, and
     * batchMode is passed on to every DAO call.
     */
    public List<CttObjectSynchronizationResult> syncCpiObject(ObjectVersionsPair objectVersionsPair,
                                                              CttSynchronizationResult synchronizationResult,
                                                              ProductLicense productLicense,
                                                              Agent agent,
                                                              boolean rebuildLinksForcefully,
                                                              boolean batchMode) {
        TrackedObject oldVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        List<CttObjectSynchronizationResult> results = new ArrayList<>();
        // A deleted artifact takes all its resources with it: each resource is flagged deleted and
        // updated, then the artifact itself, and nothing is downloaded.
        if (objectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_DELETED) {
            for (TrackedObject resource : cpiObjectService.getResourceTrackedObjects(oldVersion, batchMode)) {
                resource.setDeleted(true);
                trackedObjectDao.update(resource, batchMode);
            }
            oldVersion.setDeleted(true);
            trackedObjectDao.update(oldVersion, batchMode);
            results.add(new CttObjectSynchronizationResult(oldVersion.getId(), null, oldVersion.getName(), oldVersion.getObjectType(),
                oldVersion.getGroupId(), false, false, true));
            return results;
        }
        boolean forcibly = synchronizationResult.isSynchronizeTrackedObjectsForcibly();
        // An unchanged pair is skipped without download unless the run forces synchronization or
        // link rebuilding; its result reports zero download time and zero size.
        if (objectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED && !forcibly && !rebuildLinksForcefully) {
            results.add(new CttObjectSynchronizationResult(oldVersion.getId(), null, oldVersion.getName(), oldVersion.getObjectType(),
                oldVersion.getGroupId(), false, true, 0L, 0L));
            return results;
        }

        // The download time is measured with System.nanoTime, so it is in nanoseconds and only
        // meaningful as a duration.
        long startTime = System.nanoTime();
        byte[] payload = downloadPayload(agent, newVersion);
        long downloadTime = System.nanoTime() - startTime;
        CpiObjectModel cpiObjectModel = CpiObjectModel.create(newVersion, payload);
        String fingerprint = cpiObjectModel.calculateFingerprint();
        // The fingerprint is set on the new version before the comparison, so it is already
        // present if the version gets stored below.
        newVersion.getDeserializedAdditionalData().setFingerprint(fingerprint);

        // Content counts as unchanged only when a stored version exists, isn't marked deleted and
        // has the same fingerprint. A missing or deleted stored version always leads to a new row,
        // even with identical content, and Objects.equals treats two null fingerprints as equal.
        boolean versionsAreEqual = oldVersion != null && !oldVersion.isDeleted()
            && Objects.equals(fingerprint, oldVersion.getDeserializedAdditionalData().getFingerprint());
        TrackedObject storedVersion;
        // With equal content the stored version is kept and nothing is written; the result reports
        // no change but still carries the measured time and the payload size.
        if (versionsAreEqual) {
            storedVersion = oldVersion;
            results.add(new CttObjectSynchronizationResult(oldVersion.getId(), null, oldVersion.getName(), oldVersion.getObjectType(),
                oldVersion.getGroupId(), false, true, downloadTime, payload.length));
        } else {
            // The payload is compressed and inserted first, so the new version can carry the blob
            // id before the version itself is inserted.
            BlobStoreEntry payloadEntry = CpiTrackedObjectsFactory.createBlobStoreEntry(payload, newVersion.getName(), cpiObjectModel.getPayloadExtension(), agent.getOrganizationId());
            payloadEntry.compressSuppressingIOException();
            blobStoreEntryDao.insert(payloadEntry, batchMode);
            newVersion.setPayloadId(payloadEntry.getId());
            // A first version keeps its own group id and revision, and the changed-by check uses
            // the agent's organization.
            if (oldVersion == null) {
                objectVersionChangedByGarravanHandler.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(newVersion, agent.getOrganizationId(), batchMode);
                newVersion.serializeAdditionalData();
                trackedObjectDao.insert(newVersion, batchMode);
            } else {
                // A follow-up version joins the stored group with the next revision, e.g. stored
                // revision 3 gives 4. The stored version gets its next-version id only after the
                // insert. Old-version cleanup runs last, once the new version is in place.
                newVersion.setPreviousVersionId(oldVersion.getId());
                newVersion.setGroupId(oldVersion.getGroupId());
                newVersion.setRevision(oldVersion.getRevision() + 1);
                objectVersionChangedByGarravanHandler.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(newVersion, oldVersion.getOrganizationId(), batchMode);
                // Additional data is serialized after the fingerprint and the changed-by check,
                // right before the insert, so both are part of the stored row.
                newVersion.serializeAdditionalData();
                trackedObjectDao.insert(newVersion, batchMode);
                oldVersion.setNextVersionId(newVersion.getId());
                trackedObjectDao.update(oldVersion, batchMode);
                trackedObjectsVersionManagementService.deleteOldVersionsIfNecessary(newVersion, productLicense, batchMode);
            }
            // Tagging rules run for every newly stored version, while the creation event is
            // published only for a brand-new object, not for a follow-up version.
            taggingService.evaluateTrackedObjectWithTaggingRules(newVersion, synchronizationResult.getTaggingRules(), batchMode);
            if (oldVersion == null) {
                eventPublisher.publishEvent(new TrackedObjectCreatedEvent("Synchronization", new Date(), newVersion, agent, batchMode));
            }
            storedVersion = newVersion;
            // The result carries the new id, the previous id when there is one, and the created
            // flag, which is true only when no stored version existed.
            results.add(new CttObjectSynchronizationResult(newVersion.getId(), oldVersion == null ? null : oldVersion.getId(), newVersion.getName(),
                newVersion.getObjectType(), newVersion.getGroupId(), oldVersion == null, false, downloadTime, payload.length));
        }

        // Only iFlows go on to externalized parameters and bundled resources; other types return
        // just the artifact result.
        if (newVersion.getObjectType() == TrackedObjectType.CPI_IFLOW) {
            List<CpiExternalConfiguration> externalConfigurations = cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(
                requestContextCreationService.createRequestContext(agent), newVersion.getName());
            // The model already built from the downloaded payload is handed over in a holder, so
            // the resources step works on the same content.
            Wrapper<LoadedCpiObjectResult> loadedArtifactHolder = new Wrapper<>(new LoadedCpiObjectResult(cpiObjectModel));
            // When the content was equal, the pair passed on has the stored version on both sides,
            // so resources are compared with and linked to the version that was kept; otherwise
            // the original pair is passed.
            results.addAll(cpiResourcesSynchronizationService.prepareAndSyncExternalConfigurationAndResources(
                agent,
                RegistryType.CLOUD_INTEGRATION,
                TrackedObjectType.CPI_IFLOW,
                versionsAreEqual ? new ObjectVersionsPair(oldVersion, oldVersion) : objectVersionsPair,
                productLicense,
                loadedArtifactHolder,
                new HashSet<>(),
                externalConfigurations,
                true,
                rebuildLinksForcefully,
                versionsAreEqual,
                batchMode
            ));
        }
        if (storedVersion == null) {
            throw new ApplicationException("Artifact version couldn't be stored");
        }
        return results;
    }

    /**
     * Stores one resource pair. Resource ids go to insertedResourceIds (a new resource version) or
     * existedResourceIds (an unchanged one) for the linking step.
     */
    public CttObjectSynchronizationResult syncResource(ObjectVersionsPair resourceVersionsPair,
                                                      List<String> insertedResourceIds,
                                                      List<String> existedResourceIds,
                                                      ProductLicense productLicense) {
        // Resources are always written in batch mode, whatever mode the artifact call used.
        boolean batchMode = true;
        TrackedObject oldVersion = resourceVersionsPair.getOldVersionObject();
        TrackedObject newVersion = resourceVersionsPair.getNewVersionObject();
        // A deleted resource only gets its flag; neither id list is touched.
        if (resourceVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_DELETED) {
            oldVersion.setDeleted(true);
            trackedObjectDao.update(oldVersion, batchMode);
            return new CttObjectSynchronizationResult(oldVersion.getId(), null, oldVersion.getName(), oldVersion.getObjectType(),
                oldVersion.getGroupId(), false, false, true);
        }
        BlobStoreEntry payloadEntry = newVersion.getPayloadEntry();
        // A resource without a payload entry is fingerprinted with an empty payload.
        byte[] payload = payloadEntry == null ? new byte[0] : payloadEntry.getPayload();
        String fingerprint = CpiObjectModel.create(newVersion, payload).calculateFingerprint();
        newVersion.getDeserializedAdditionalData().setFingerprint(fingerprint);
        // Same unchanged rule as for artifacts. The stored id goes into existedResourceIds, so the
        // linking step keeps linking it, and time and size are reported as zero.
        if (oldVersion != null && !oldVersion.isDeleted() && Objects.equals(fingerprint, oldVersion.getDeserializedAdditionalData().getFingerprint())) {
            existedResourceIds.add(oldVersion.getId());
            return new CttObjectSynchronizationResult(oldVersion.getId(), null, oldVersion.getName(), oldVersion.getObjectType(),
                oldVersion.getGroupId(), false, true, 0L, 0L);
        }
        // The compressed payload is stored, its id put on the new version, and the bytes then
        // cleared from the entry.
        if (payloadEntry != null) {
            payloadEntry.compressSuppressingIOException();
            blobStoreEntryDao.insert(payloadEntry, batchMode);
            newVersion.setPayloadId(payloadEntry.getId());
            payloadEntry.clearPayload();
        }
        // Same chaining as for artifacts: previous id, group and next revision before the insert,
        // and the stored version's next-version id after it.
        if (oldVersion != null) {
            newVersion.setPreviousVersionId(oldVersion.getId());
            newVersion.setGroupId(oldVersion.getGroupId());
            newVersion.setRevision(oldVersion.getRevision() + 1);
        }
        newVersion.serializeAdditionalData();
        trackedObjectDao.insert(newVersion, batchMode);
        if (oldVersion != null) {
            oldVersion.setNextVersionId(newVersion.getId());
            trackedObjectDao.update(oldVersion, batchMode);
            trackedObjectsVersionManagementService.deleteOldVersionsIfNecessary(newVersion, productLicense, batchMode);
        }
        // Every inserted resource id is recorded, whether it starts a new resource or continues a
        // stored one.
        insertedResourceIds.add(newVersion.getId());
        return new CttObjectSynchronizationResult(newVersion.getId(), oldVersion == null ? null : oldVersion.getId(), newVersion.getName(),
            newVersion.getObjectType(), newVersion.getGroupId(), oldVersion == null, false, 0L, payloadEntry == null ? 0L : payloadEntry.getPayloadSize());
    }

    /**
     * Adds the shared artifacts referenced by synchronized artifacts to the filter, unless this run
     * already synchronized them, and returns their types.
     */
    public List<TrackedObjectType> getObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter(
        Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap,
        Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter
    ) {
        // The type is taken from the reference's type string; a null type or one not in
        // TrackedObjectType skips the reference with a debug log instead of failing the run.
        List<TrackedObjectType> objectTypes = new ArrayList<>();
        for (ArtifactReference artifactReference : artifactReferencesThatShouldBeSynchronized) {
            TrackedObjectType objectType;
            try {
                objectType = TrackedObjectType.valueOf(artifactReference.getType());
            } catch (IllegalArgumentException | NullPointerException ex) {
                log.debug("Artifact reference {} has no tracked object type", artifactReference);
                continue;
            }
            // A null map means nothing counts as already synchronized, so no reference is skipped
            // for that reason.
            Set<String> alreadySynchronizedNames = objectTypeToAlreadySynchronizedObjectNamesMap == null
                ? Collections.emptySet()
                : objectTypeToAlreadySynchronizedObjectNamesMap.getOrDefault(objectType, Collections.emptySet());
            if (alreadySynchronizedNames.contains(artifactReference.getName())) {
                continue;
            }
            // Each remaining name goes into the filter, and each type is returned once in
            // first-seen order, e.g. references to two value mappings and then one script
            // collection give VALUE_MAPPING, SCRIPT_COLLECTION.
            cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(artifactReference.getName(), objectType);
            if (!objectTypes.contains(objectType)) {
                objectTypes.add(objectType);
            }
        }
        return objectTypes;
    }

    /**
     * True when a stored version was marked deleted although the remote system still has it
     * unchanged (not changed after the stored version), so the stored version is restored instead
     * of a new one being created.
     */
    public static boolean needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(TrackedObject oldVersion, TrackedObject newVersion) {
        // Both versions and both dates must exist, and equal dates count as unchanged, e.g. stored
        // and remote both at 10:00 give true, while a remote date of 10:05 gives false.
        return oldVersion != null && oldVersion.isDeleted() && newVersion != null
            && newVersion.getLastChangeDate() != null && oldVersion.getLastChangeDate() != null
            && !newVersion.getLastChangeDate().after(oldVersion.getLastChangeDate());
    }

    /**
     * iFlows need the package external id from additional data, the three listed artifact types go
     * through the object service, and all other types get a small JSON of their metadata. Map.of
     * rejects null values, which is why displayed name and version go through String.valueOf and a
     * null one becomes the text "null"; a null name still throws NullPointerException.
     */
    private byte[] downloadPayload(Agent agent, TrackedObject trackedObject) {
        try {
            return switch (trackedObject.getObjectType()) {
                case CPI_IFLOW -> cpiIntegrationFlowClient.downloadIFlow(requestContextCreationService.createRequestContext(agent),
                    trackedObject.getDeserializedAdditionalData().getPackageExternalId(), trackedObject.getExternalId());
                case CPI_MESSAGE_MAPPING, VALUE_MAPPING, SCRIPT_COLLECTION ->
                    cpiObjectService.downloadArtifact(agent, trackedObject.getObjectType(), trackedObject.getExternalId());
                // Packages and other objects without downloadable content keep their metadata.
                default -> OBJECT_MAPPER.writeValueAsBytes(Map.of(
                    "name", trackedObject.getName(),
                    "displayedName", String.valueOf(trackedObject.getDisplayedName()),
                    "version", String.valueOf(trackedObject.getVersion())));
            };
        } catch (com.fasterxml.jackson.core.JsonProcessingException ex) {
            // Only JSON serialization failures are wrapped here; runtime exceptions from the
            // clients reach the caller unchanged.
            throw new ApplicationException(String.format("Couldn't serialize %s %s", trackedObject.getObjectType().getTitle(), trackedObject.getName()), ex);
        }
    }
}
