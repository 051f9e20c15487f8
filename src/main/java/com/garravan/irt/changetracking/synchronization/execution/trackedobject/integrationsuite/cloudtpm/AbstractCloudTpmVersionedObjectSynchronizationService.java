/*
 * Provides the shared flow for Cloud TPM objects whose versions are kept remotely. Subclasses
 * supply the lookups, remote fetching, creation, change detection and ordering through abstract
 * hooks, and synchronizeVersions drives them. It sorts the local versions, fetches the remote
 * ones, and creates or refreshes a local version for each remote one. New versions are chained
 * onto the latest local one by previous and next ids and a revision count. Local versions never
 * matched remotely are flagged deleted. Two helpers serve subclasses: one inserts a compressed
 * payload before its tracked object, and one orders dotted version strings.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Synchronizes a Cloud TPM object whose remote side keeps several versions (each remote version is
 * one tracked object of the same group): remote versions without a local copy are created, changed
 * ones are refreshed and local versions that no longer exist remotely are marked deleted.
 *
 * @param <V> the remote version type
 */
@Slf4j
public abstract class AbstractCloudTpmVersionedObjectSynchronizationService<V> {

    protected final TrackedObjectDao trackedObjectDao;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final TrackedObjectsSynchronizationProcessManager synchronizationProcessManager;
    protected final CloudTpmSynchronizationUtilsService cloudTpmSynchronizationUtilsService;
    protected final TrackedObjectDeletionService trackedObjectDeletionService;
    protected final RequestContextCreationService requestContextCreationService;
    protected final ApplicationEventPublisher eventPublisher;

    /**
     * All collaborators are injected by the concrete subclasses. This base class keeps no other
     * state.
     */
    protected AbstractCloudTpmVersionedObjectSynchronizationService(TrackedObjectDao trackedObjectDao,
                                                                    BlobStoreEntryDao blobStoreEntryDao,
                                                                    TrackedObjectsSynchronizationProcessManager synchronizationProcessManager,
                                                                    CloudTpmSynchronizationUtilsService cloudTpmSynchronizationUtilsService,
                                                                    TrackedObjectDeletionService trackedObjectDeletionService,
                                                                    RequestContextCreationService requestContextCreationService,
                                                                    ApplicationEventPublisher eventPublisher) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.synchronizationProcessManager = synchronizationProcessManager;
        this.cloudTpmSynchronizationUtilsService = cloudTpmSynchronizationUtilsService;
        this.trackedObjectDeletionService = trackedObjectDeletionService;
        this.requestContextCreationService = requestContextCreationService;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Either argument may be null: newVersion is absent for deleted pairs, and oldVersion for
     * created ones. The result is used for the local lookup and as the name when the result object
     * has a blank name.
     */
    protected abstract String resolveObjectIdentifier(TrackedObject oldVersion, TrackedObject newVersion);

    /**
     * The result is copied into a new list before it is sorted, so an unmodifiable list is
     * acceptable here.
     */
    protected abstract List<TrackedObject> getExistingVersions(String identifier, TrackedObjectType objectType, Agent agent, boolean batchMode);

    /**
     * Entries still in this map after the remote loop are flagged deleted. The map must therefore
     * be one that getCurrentVersion can remove matched entries from.
     */
    protected abstract Map<String, TrackedObject> buildExistingVersionMap(List<TrackedObject> existingVersions);

    /**
     * This is skipped for deleted pairs. New versions are chained in the order of this list, so it
     * is expected to run from oldest to newest.
     */
    protected abstract List<V> fetchRemoteVersions(RequestContext requestContext, ObjectVersionsPair objectVersionsPair, TrackedObjectType objectType);

    /**
     * Returning null makes the remote version be created. A version that is found must also be
     * removed from the map, otherwise it is flagged deleted afterwards.
     */
    protected abstract TrackedObject getCurrentVersion(Map<String, TrackedObject> existingVersionMap, V remoteVersion);

    /**
     * The returned version is then updated and linked by its id. It is expected to be stored
     * already, for example through insertNewVersionAndPayload.
     */
    protected abstract NewVersionResult createNewVersionFromRemote(V remoteVersion, Agent agent, String groupId, RequestContext requestContext, boolean batchMode);

    /**
     * This is asked only for remote versions that already have a local copy.
     */
    protected abstract boolean hasVersionChanged(TrackedObject currentVersion, V remoteVersion);

    protected abstract UpdateVersionResult updateExistingVersion(TrackedObject currentVersion, V remoteVersion, Agent agent, RequestContext requestContext, boolean batchMode);

    protected abstract TrackedObject createTrackedObject(V remoteVersion, Agent agent, String groupId);

    /**
     * After sorting, the first element supplies the group id and the last is treated as the latest
     * version that new ones chain onto. The comparator must therefore put the oldest first.
     */
    protected abstract Comparator<TrackedObject> getTrackedObjectVersionComparator();

    /**
     * Brings all local versions of the object of the pair in line with its remote versions and
     * returns one result for the whole object.
     */
    public CttObjectSynchronizationResult synchronizeVersions(ObjectVersionsPair objectVersionsPair, Agent agent, boolean batchMode) {
        TrackedObject oldVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        // At least one of the two versions must be present. The type comes from the new version
        // when there is one.
        TrackedObjectType objectType = newVersion != null ? newVersion.getObjectType() : oldVersion.getObjectType();
        String identifier = resolveObjectIdentifier(oldVersion, newVersion);
        // One request context is created and reused for every remote call in this run.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // The copy is needed because sort mutates the list in place.
        List<TrackedObject> existingVersions = new ArrayList<>(getExistingVersions(identifier, objectType, agent, batchMode));
        existingVersions.sort(getTrackedObjectVersionComparator());
        // Existing versions keep the group of the oldest one. Without any, the new version's group
        // is used, or a random UUID when that is null as well.
        String groupId = existingVersions.isEmpty()
            ? (newVersion != null && newVersion.getGroupId() != null ? newVersion.getGroupId() : UUID.randomUUID().toString())
            : existingVersions.get(0).getGroupId();
        Map<String, TrackedObject> existingVersionMap = buildExistingVersionMap(existingVersions);

        // For a deleted pair nothing is fetched. The empty list leaves every local version in the
        // map, so all of them are flagged deleted below.
        List<V> remoteVersions = objectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_DELETED
            ? List.of()
            : fetchRemoteVersions(requestContext, objectVersionsPair, objectType);

        // The object counts as created only if it had no local versions before this run.
        boolean created = existingVersions.isEmpty();
        boolean changed = false;
        long downloadTime = 0L;
        long payloadSize = 0L;
        // Example: local versions 1.0 and 1.1 with remote versions 1.0, 1.1 and 1.2. The latest
        // starts as 1.1, then 1.2 is created and linked to 1.1, and then becomes the latest, so a
        // further 1.3 would link to 1.2.
        TrackedObject latestVersion = existingVersions.isEmpty() ? null : existingVersions.get(existingVersions.size() - 1);
        for (V remoteVersion : remoteVersions) {
            TrackedObject currentVersion = getCurrentVersion(existingVersionMap, remoteVersion);
            if (currentVersion == null) {
                NewVersionResult newVersionResult = createNewVersionFromRemote(remoteVersion, agent, groupId, requestContext, batchMode);
                if (latestVersion != null) {
                    linkVersions(latestVersion, newVersionResult.newVersion(), batchMode);
                }
                latestVersion = newVersionResult.newVersion();
                downloadTime += newVersionResult.versionDownloadMetrics().downloadTime();
                payloadSize += newVersionResult.versionDownloadMetrics().payloadSize();
                // One creation event is published for each newly created version. Updated versions
                // publish none.
                eventPublisher.publishEvent(new TrackedObjectCreatedEvent("Synchronization", new Date(), newVersionResult.newVersion(), agent, batchMode));
                changed = true;
            } else if (hasVersionChanged(currentVersion, remoteVersion)) {
                UpdateVersionResult updateVersionResult = updateExistingVersion(currentVersion, remoteVersion, agent, requestContext, batchMode);
                downloadTime += updateVersionResult.versionDownloadMetrics().downloadTime();
                payloadSize += updateVersionResult.versionDownloadMetrics().payloadSize();
                changed = true;
            }
        }

        // Local versions left in the map have no remote counterpart any more.
        boolean deleted = false;
        // Versions are only flagged and updated, never removed. Ones already flagged are skipped,
        // so the deleted flag reports only new deletions.
        for (TrackedObject removedVersion : existingVersionMap.values()) {
            if (!removedVersion.isDeleted()) {
                removedVersion.setDeleted(true);
                trackedObjectDao.update(removedVersion, batchMode);
                deleted = true;
            }
        }
        // This holds whenever no remote versions came back and local ones existed, even if those
        // were already flagged deleted earlier.
        boolean allDeleted = remoteVersions.isEmpty() && !existingVersions.isEmpty();
        // The latest version is preferred, then the pair's new version, then its old one.
        TrackedObject resultObject = latestVersion != null ? latestVersion : (newVersion != null ? newVersion : oldVersion);
        String name = StringUtils.defaultIfBlank(resultObject.getName(), identifier);
        if (allDeleted) {
            // The all-deleted result uses the constructor without download figures and gives no
            // old-version id.
            return new CttObjectSynchronizationResult(resultObject.getId(), null, name, objectType, groupId, false, false, true);
        }
        // Example: a first run that creates two versions gives created && changed true. A run with
        // no local versions and an empty non-deleted remote list gives created true but changed
        // false, so it is reported as not updated.
        return new CttObjectSynchronizationResult(
            resultObject.getId(),
            oldVersion == null ? null : oldVersion.getId(),
            name,
            objectType,
            groupId,
            created && changed,
            !changed && !deleted,
            downloadTime,
            payloadSize
        );
    }

    protected void linkTrackedObjectWithBlobStoreEntry(TrackedObject trackedObject, BlobStoreEntry blobStoreEntry) {
        trackedObject.setPayloadEntry(blobStoreEntry);
    }

    /**
     * The order matters. The blob is compressed and inserted first, so that its id is known for
     * setPayloadId. Its payload is cleared only after that insert, and the tracked object is
     * inserted last with its additional data serialized.
     */
    protected void insertNewVersionAndPayload(TrackedObject trackedObject, BlobStoreEntry blobStoreEntry, boolean batchMode) {
        blobStoreEntry.compressSuppressingIOException();
        blobStoreEntryDao.insert(blobStoreEntry, batchMode);
        trackedObject.setPayloadId(blobStoreEntry.getId());
        blobStoreEntry.clearPayload();
        trackedObject.serializeAdditionalData();
        trackedObjectDao.insert(trackedObject, batchMode);
    }

    /**
     * Compares dotted version strings part by part, numerically where both parts are numbers
     * ("1.10" is after "1.9"); null sorts first.
     */
    protected int compareVersions(String firstVersion, String secondVersion) {
        if (firstVersion == null || secondVersion == null) {
            // Two nulls compare equal, and a single null sorts before any string.
            return firstVersion == null ? (secondVersion == null ? 0 : -1) : 1;
        }
        // split takes a regex, so the dot is escaped. Without the escape, every character would
        // match as a separator.
        String[] firstParts = firstVersion.split("\\.");
        String[] secondParts = secondVersion.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            // A shorter version is padded with "0" parts, so "1" and "1.0" compare equal.
            String firstPart = i < firstParts.length ? firstParts[i] : "0";
            String secondPart = i < secondParts.length ? secondParts[i] : "0";
            // Numeric parts are compared as BigInteger, so long parts cannot overflow: "1.10"
            // against "1.9" compares 10 with 9 and is positive. Any other part, including the
            // empty one from "1..2", is compared as a string.
            int result = StringUtils.isNumeric(firstPart) && StringUtils.isNumeric(secondPart)
                ? new java.math.BigInteger(firstPart).compareTo(new java.math.BigInteger(secondPart))
                : firstPart.compareTo(secondPart);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * The new version takes the previous id and the previous revision plus one. Both objects are
     * then updated so the chain is linked in both directions.
     */
    private void linkVersions(TrackedObject previousVersion, TrackedObject nextVersion, boolean batchMode) {
        nextVersion.setPreviousVersionId(previousVersion.getId());
        nextVersion.setRevision(previousVersion.getRevision() + 1);
        trackedObjectDao.update(nextVersion, batchMode);
        previousVersion.setNextVersionId(nextVersion.getId());
        trackedObjectDao.update(previousVersion, batchMode);
    }
}
