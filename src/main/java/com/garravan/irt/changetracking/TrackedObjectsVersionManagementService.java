/*
 * Trims the version chain of a tracked object to the licensed number of stored versions. The chain
 * is a singly linked list that runs backwards through previousVersionId, and each step loads one
 * version by id from the DAO. A first loop finds the oldest version to keep, and a second loop
 * collects the ids and payload ids of everything older. The kept tail is then unlinked, the link
 * rows touching the collected versions are removed, the versions are deleted, and finally their
 * payload blobs are deleted.
 */
package com.garravan.irt.changetracking;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps the number of stored versions of a tracked object within the licensed limit.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsVersionManagementService {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Walks back from the given newest version and deletes the versions (and their payloads) beyond
     * the licence's number of stored object versions. The oldest kept version loses its link to the
     * deleted ones. Without a licence or a limit nothing is deleted.
     */
    public void deleteOldVersionsIfNecessary(TrackedObject newestVersion, ProductLicense productLicense, boolean batchMode) {
        // A missing, zero or negative limit means no trimming at all.
        if (productLicense == null || productLicense.getNumberOfStoredObjectVersions() == null || productLicense.getNumberOfStoredObjectVersions() <= 0) {
            return;
        }
        int numberOfStoredVersions = productLicense.getNumberOfStoredObjectVersions();
        TrackedObject oldestKeptVersion = newestVersion;
        int keptVersions = 1;
        // Example with a limit of 3 and a chain v5→v4→v3→v2→v1: starting at v5 with a count of 1,
        // the loop reaches v3 with a count of 3 and stops, so v2 and v1 are collected below. A
        // chain shorter than the limit stops at its first version, whose null previousVersionId
        // leaves nothing to collect.
        while (keptVersions < numberOfStoredVersions && oldestKeptVersion.getPreviousVersionId() != null) {
            TrackedObject previousVersion = trackedObjectDao.getById(oldestKeptVersion.getPreviousVersionId(), batchMode);
            if (previousVersion == null) {
                // A broken link inside the kept range ends the method with nothing deleted.
                return;
            }
            oldestKeptVersion = previousVersion;
            keptVersions++;
        }
        List<String> versionIdsToDelete = new ArrayList<>();
        List<String> payloadIdsToDelete = new ArrayList<>();
        String previousVersionId = oldestKeptVersion.getPreviousVersionId();
        while (previousVersionId != null) {
            TrackedObject versionToDelete = trackedObjectDao.getById(previousVersionId, batchMode);
            if (versionToDelete == null) {
                // A missing older version ends the collection; the versions collected so far are
                // still deleted.
                break;
            }
            versionIdsToDelete.add(versionToDelete.getId());
            // A payload that the oldest kept version still references is not deleted, even if an
            // older version shares it.
            if (versionToDelete.getPayloadId() != null && !versionToDelete.getPayloadId().equals(oldestKeptVersion.getPayloadId())) {
                payloadIdsToDelete.add(versionToDelete.getPayloadId());
            }
            previousVersionId = versionToDelete.getPreviousVersionId();
        }
        if (versionIdsToDelete.isEmpty()) {
            return;
        }
        log.debug("Deleting {} old versions of {} {}", versionIdsToDelete.size(), newestVersion.getObjectType(), newestVersion.getName());
        // The kept version's link is cleared and saved before the deletions, so it never points at
        // an id that no longer exists.
        oldestKeptVersion.setPreviousVersionId(null);
        trackedObjectDao.update(oldestKeptVersion, batchMode);
        // Links where a deleted version is the parent, and then those where it is the child, are
        // removed before the version rows themselves.
        trackedObjectDao.deleteTrackedObjectLinksByParentIds(versionIdsToDelete, batchMode);
        trackedObjectDao.deleteTrackedObjectLinksByChildIds(versionIdsToDelete, batchMode);
        trackedObjectDao.deleteByIds(versionIdsToDelete, batchMode);
        if (!payloadIdsToDelete.isEmpty()) {
            // Runs only when some payload was collected, so a chain of payload-less versions
            // issues no blob deletion.
            blobStoreEntryDao.deleteByIds(payloadIdsToDelete, batchMode);
        }
    }
}
