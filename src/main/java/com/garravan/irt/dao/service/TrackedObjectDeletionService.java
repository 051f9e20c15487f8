/*
 * Deletes a batch of tracked object versions in one transaction: the rows that refer to them go
 * first, then the versions themselves. Which payloads to remove is decided before anything is
 * deleted, by checking which payloads objects outside the batch still reference.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectDeletionService {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TransportDeletionService transportDeletionService;

    /**
     * Deletes the given versions together with their links to other objects, their transport items
     * and the payloads that no remaining object uses. The previous/next version ids of the
     * neighbouring versions are left as they are, so the caller must not keep versions that point
     * at the deleted ones (or must reset those pointers itself).
     */
    @Transactional
    public void deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(
        List<TrackedObject> trackedObjects,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("#deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode): {}, {}, {}",
            CollectionUtils.size(trackedObjects), organizationId, batchMode);
        // A null or empty list returns before any query, so no DAO or transport call is made.
        if (CollectionUtils.isEmpty(trackedObjects)) {
            return;
        }
        // Repeated entries of the same version collapse here, so every delete call gets each id
        // once; the set copy is for the membership test below.
        List<String> trackedObjectIds = trackedObjects.stream()
            .map(AbstractEntity::getId)
            .distinct()
            .collect(Collectors.toList());
        Set<String> trackedObjectIdsToDelete = new HashSet<>(trackedObjectIds);

        // A payload can be shared (PI child objects point at the payload of their parent), so only
        // payloads that no surviving object references are removed.
        List<String> payloadIds = trackedObjects.stream()
            .map(TrackedObject::getPayloadId)
            .filter(Objects::nonNull)
            .distinct()
            .collect(Collectors.toList());
        // Objects in the batch are excluded by id, so their own references never keep a payload
        // alive. Example: A and B share payload P. Deleting only A finds B, so P is kept; deleting
        // A and B finds nothing else, so P is removed.
        Set<String> payloadIdsStillInUse = trackedObjectDao.getTrackedObjectsByPayloadIds(payloadIds, organizationId, batchMode).stream()
            .filter(trackedObject -> !trackedObjectIdsToDelete.contains(trackedObject.getId()))
            .map(TrackedObject::getPayloadId)
            .collect(Collectors.toSet());
        List<String> payloadIdsToDelete = payloadIds.stream()
            .filter(payloadId -> !payloadIdsStillInUse.contains(payloadId))
            .collect(Collectors.toList());

        // Links are removed from both sides, where a deleted version is the child and where it is
        // the parent. Transport items, payloads and finally the version rows follow.
        trackedObjectDao.deleteTrackedObjectLinksByChildIds(trackedObjectIds, batchMode);
        trackedObjectDao.deleteTrackedObjectLinksByParentIds(trackedObjectIds, batchMode);
        transportDeletionService.deleteTransportItemsByTrackedObjectIds(trackedObjectIds, batchMode);
        // Skips the blob call when every payload is still in use or no object in the batch had
        // one.
        if (!payloadIdsToDelete.isEmpty()) {
            blobStoreEntryDao.deleteByIds(new ArrayList<>(payloadIdsToDelete), batchMode);
        }
        trackedObjectDao.deleteByIds(trackedObjectIds, batchMode);
    }
}
