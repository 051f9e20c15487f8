/*
 * Hands out a payload-based ObjectVersionComparator for partner directory and security content
 * types and rejects every other type. The comparator first compares payload ids and only loads and
 * byte-compares both payloads from the blob store when the ids differ and both are set.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import java.util.Arrays;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Gives the comparator for object types that have no version number. Partner directory entries
 * and security content are compared by their stored payloads: equal payloads mean equal versions.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ObjectVersionComparatorFactory {

    private final BlobStoreEntryDao blobStoreEntryDao;

    public ObjectVersionComparator initializeObjectVersionComparator(TrackedObjectType objectType) {
        // Types outside that group are refused with IllegalArgumentException instead of getting a
        // comparator.
        if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(objectType)) {
            throw new IllegalArgumentException("Objects of type " + objectType + " are compared by version number");
        }
        // A method reference bound to this instance, so the comparator uses this factory's blob
        // store DAO.
        return this::checkIfPayloadsAreEqual;
    }

    private boolean checkIfPayloadsAreEqual(TrackedObject prevTrackedObject, TrackedObject targetTrackedObject) {
        // The same payload id, including both null, counts as equal without loading anything.
        if (Objects.equals(prevTrackedObject.getPayloadId(), targetTrackedObject.getPayloadId())) {
            return true;
        }
        // Exactly one missing payload id means different versions.
        if (prevTrackedObject.getPayloadId() == null || targetTrackedObject.getPayloadId() == null) {
            return false;
        }
        // Compares decompressed bytes; Arrays.equals is true when both loads return null and false
        // when only one does.
        return Arrays.equals(loadPayload(prevTrackedObject), loadPayload(targetTrackedObject));
    }

    private byte[] loadPayload(TrackedObject trackedObject) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            trackedObject.getPayloadId(),
            trackedObject.getOrganizationId(),
            false
        );
        return blobStoreEntry != null ? blobStoreEntry.getDecompressedPayload() : null;
    }
}
