/*
 * Persists one synchronized security content object according to the type of its version pair, all
 * within one transaction. Updated objects get a fingerprint computed from their decompressed
 * payload and are stored as a new revision linked to the previous one. Created objects are stored
 * as a first version, tagged, and announced with a creation event; deleted objects only have their
 * last version flagged; unchanged objects are refreshed only when forced synchronization is on.
 * Payload blobs are inserted before their tracked object, and the in-memory payload is cleared
 * afterwards. Each handled case returns a result summary, and other pair types return null.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.securitycontent;

import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.synchronization.execution.handler.ObjectVersionChangedByGarravanHandler;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class SecurityContentTrackedObjectSynchronizationService {

    private final ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler;

    private final TrackedObjectDao trackedObjectDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Prunes surplus revisions once a new one has been linked in
     * createNewVersionAndUpdatePrevious.
     */
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;

    private final ApplicationEventPublisher eventPublisher;

    private final TaggingService taggingService;

    @Transactional
    public CttObjectSynchronizationResult syncSecurityContentObject(ObjectVersionsPair objectVersionsPair,
                                                                    CttSynchronizationResult synchronizationResult,
                                                                    ProductLicense productLicense,
                                                                    Agent agent,
                                                                    boolean batchMode) {
        // Stays null for any pair type the switch does not handle, and that null is returned to
        // the caller.
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        switch (objectVersionsPair.getType()) {
            // On the update path the old version must be present, because its id, group id and
            // revision feed the new version.
            case OBJECT_IS_UPDATED -> {
                log.debug("New version found: {} {}, old: {}, new: {}",
                    newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName(),
                    oldTrackedObjectVersion.getLastChangeDate(), newTrackedObjectVersion.getLastChangeDate());
                BlobStoreEntry newTrackedObjectPayloadEntry = newTrackedObjectVersion.getPayloadEntry();
                // Without a payload no fingerprint or blob can be stored, so the run is aborted
                // with the pair's error message attached.
                if (newTrackedObjectPayloadEntry == null) {
                    throw new ApplicationException(String.format("Payload entry is null for %s. Error message: %s", newTrackedObjectVersion.getName(),
                        objectVersionsPair.getErrorMessage()));
                }
                byte[] payload = newTrackedObjectPayloadEntry.getDecompressedPayload();
                CpiObjectModel cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                // The fingerprint is set before saving, since createNewVersionAndUpdatePrevious
                // serializes additional data just before the insert.
                newTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
                createNewVersionAndUpdatePrevious(
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    newTrackedObjectPayloadEntry,
                    productLicense,
                    batchMode
                );

                // Tagging runs after the new version has been inserted and linked.
                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);

                // For updates the result carries both the new and old ids, plus the old version's
                // group id, which the new version inherited.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    oldTrackedObjectVersion.getId(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    0L,
                    newTrackedObjectPayloadEntry.getPayloadSize()
                );
            }
            case OBJECT_IS_NOT_UPDATED -> {
                log.trace("Latest version is not updated: {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // Only under forced synchronization is the stored latest version revisited, to
                // refresh its fingerprint from the newly fetched payload; the new version itself
                // is not inserted on this path.
                if (synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                    byte[] payload = newTrackedObjectVersion.getPayloadEntry().getDecompressedPayload();
                    CpiObjectModel cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                    updateIfNecessary(oldTrackedObjectVersion, cpiObjectModel, batchMode);
                    // The fetched payload is not persisted on this path, so its bytes are dropped
                    // from memory after use.
                    newTrackedObjectVersion.getPayloadEntry().clearPayload();
                }
                // No old id and a zero payload size are reported, since nothing new was stored.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    true,
                    0L,
                    0L
                );
            }
            case OBJECT_IS_CREATED -> {
                log.debug("New object found: {} {}, last change date: {}",
                    newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName(), newTrackedObjectVersion.getLastChangeDate());
                BlobStoreEntry newTrackedObjectPayloadEntry = newTrackedObjectVersion.getPayloadEntry();
                if (newTrackedObjectPayloadEntry == null) {
                    throw new ApplicationException(String.format("Payload entry is null for %s. Error message: %s", newTrackedObjectVersion.getName(),
                        objectVersionsPair.getErrorMessage()));
                }
                byte[] payload = newTrackedObjectPayloadEntry.getDecompressedPayload();
                CpiObjectModel cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                newTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
                // The blob is inserted first, and its decompressed bytes are released before the
                // tracked object insert.
                blobStoreEntryDao.insert(newTrackedObjectPayloadEntry, batchMode);
                newTrackedObjectPayloadEntry.clearPayload();

                // For new objects the agent's organization id is passed, whereas updates pass the
                // organization id of the previous version.
                objectVersionChangedByGarravanHandler.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(newTrackedObjectVersion, agent.getOrganizationId(), batchMode);
                // Serializing here writes the fingerprint set above into the additional data that
                // the insert stores.
                newTrackedObjectVersion.serializeAdditionalData();
                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);

                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);

                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    0L,
                    newTrackedObjectPayloadEntry.getPayloadSize()
                );

                // The creation event is published last, after the object has been inserted and
                // tagged, and passes along the agent and the batch flag.
                eventPublisher.publishEvent(
                    new TrackedObjectCreatedEvent("Synchronization", new Date(), newTrackedObjectVersion, agent, batchMode)
                );
            }
            // Deletion only flags the last registered version and updates it; no new version or
            // payload is written, and the new version object is not read.
            case OBJECT_IS_DELETED -> {
                log.debug("Deleted object found: {} {}", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    oldTrackedObjectVersion.getId(),
                    null,
                    oldTrackedObjectVersion.getName(),
                    oldTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    true
                );
            }
            // Any other type falls through here, and the method returns null.
            default -> {
            }
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * Links a new version after the last registered one: the new object takes the old id as its
     * previous id, the same group id and the next revision, so an old revision 3 yields revision
     * 4. The blob is stored first, then the new tracked object; after that the old version is
     * updated with the new id as its next id, and only then are surplus versions pruned against
     * the license.
     */
    void createNewVersionAndUpdatePrevious(TrackedObject lastRegisteredTrackedObjectVersion,
                          TrackedObject trackedObject,
                          BlobStoreEntry blobStoreEntry,
                          ProductLicense productLicense,
                          boolean batchMode) throws LicenseException {
        trackedObject.setPreviousVersionId(lastRegisteredTrackedObjectVersion.getId());
        trackedObject.setGroupId(lastRegisteredTrackedObjectVersion.getGroupId());
        trackedObject.setRevision(lastRegisteredTrackedObjectVersion.getRevision() + 1);
        blobStoreEntryDao.insert(blobStoreEntry, batchMode);
        blobStoreEntry.clearPayload();

        objectVersionChangedByGarravanHandler.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(
            trackedObject,
            lastRegisteredTrackedObjectVersion.getOrganizationId(),
            batchMode
        );

        trackedObject.serializeAdditionalData();
        trackedObjectDao.insert(trackedObject, batchMode);
        // The next-version link is set after the insert, so it takes the new object's id as it
        // stands once inserted.
        lastRegisteredTrackedObjectVersion.setNextVersionId(trackedObject.getId());
        lastRegisteredTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredTrackedObjectVersion, batchMode);
        // Pruning runs last, so the version chain it works on already includes the new version.
        trackedObjectsVersionManagementService.deleteOldVersionsIfNecessary(trackedObject, productLicense, batchMode);
    }

    /**
     * Recomputes the fingerprint on the stored version and compares its serialized additional data
     * before and after; the earlier value must be non-null, because equals is called on it.
     */
    private void updateIfNecessary(TrackedObject oldTrackedObject, CpiObjectModel cpiObjectModel, boolean batchMode) {
        String oldTrackedObjectAdditionalDataBeforeUpdate = oldTrackedObject.getAdditionalData();
        oldTrackedObject.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
        oldTrackedObject.serializeAdditionalData();
        String oldTrackedObjectAdditionalDataAfterUpdate = oldTrackedObject.getAdditionalData();
        // persist only when the recalculated fingerprint actually changed the stored additional data
        boolean objectHasBeenChanged = !oldTrackedObjectAdditionalDataBeforeUpdate.equals(oldTrackedObjectAdditionalDataAfterUpdate);
        if (objectHasBeenChanged) {
            trackedObjectDao.update(oldTrackedObject, batchMode);
            log.debug("Update latest version of {} {} forcibly", oldTrackedObject.getObjectType().getTitle(), oldTrackedObject.getName());
        }
    }

}
