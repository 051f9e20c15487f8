/*
 * Loads the stored versions of a transported CPI object so they can be compared.
 * resolveOldAndNewTrackedObjectIds maps a target transport item to a pair of tracked object ids:
 * the state before the import on the left and the source item's transported object on the right.
 * readArchiveEntries looks up one tracked object, loads its payload from the blob store and unzips
 * it into name-to-bytes entries. getIFlowBpmnPayload chains the two and picks the first entry
 * ending in .iflw. A missing item, object, payload or BPMN entry ends in an ApplicationException,
 * and an unreadable zip ends in an UncheckedIOException.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Access to the CPI object versions of a transport item: the transported (new) version is the
 * source object, the replaced (old) version is the object the target had before the import.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiTransportService {

    /**
     * Matched with a case-sensitive endsWith, so an entry named "Model.IFLW" would not count as
     * the BPMN model.
     */
    private static final String IFLOW_BPMN_EXTENSION = ".iflw";

    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * The BPMN model (.iflw) of the iFlow version, read from the stored iFlow archive.
     */
    public byte[] getIFlowBpmnPayload(String transportItemId, boolean newVersion, String organizationId) {
        // Resolution fails before any archive is read when the item is missing or is not a target
        // item.
        Pair<String, String> oldAndNewTrackedObjectIds = resolveOldAndNewTrackedObjectIds(transportItemId, organizationId);
        // Right is the transported version and left the pre-import state; left is null when the
        // import created the object, and the check below turns that into an error naming the "old"
        // version.
        String trackedObjectId = newVersion ? oldAndNewTrackedObjectIds.getRight() : oldAndNewTrackedObjectIds.getLeft();
        if (trackedObjectId == null) {
            throw new ApplicationException(String.format("There is no %s version of the iFlow for transport item %s", newVersion ? "new" : "old", transportItemId));
        }
        // Entries keep archive order because readArchiveEntries fills a LinkedHashMap, so with
        // several .iflw files the first one in the zip wins; directory entries are already left
        // out.
        return readArchiveEntries(trackedObjectId, organizationId)
            .entrySet()
            .stream()
            .filter(entry -> entry.getKey().endsWith(IFLOW_BPMN_EXTENSION))
            .map(Map.Entry::getValue)
            .findFirst()
            .orElseThrow(() -> new ApplicationException("The iFlow archive has no BPMN model"));
    }

    /**
     * Left: object on the target before the import (null for a new object); right: transported
     * object version.
     */
    public Pair<String, String> resolveOldAndNewTrackedObjectIds(String transportItemId, String organizationId) {
        TransportItem transportItem = transportDao.getTransportItemByIdAndOrganizationId(transportItemId, organizationId);
        if (transportItem == null) {
            throw new ApplicationException("Cannot find transport item " + transportItemId);
        }
        // Only a target item links to a source item that supplies the new version, so a source
        // item, or a target item without that link, cannot be compared.
        if (transportItem.isSourceTransportItem() || transportItem.getSourceTransportItemId() == null) {
            throw new ApplicationException("Versions can be compared only for target transport items");
        }
        TransportItem sourceTransportItem = transportDao.getTransportItemByIdAndOrganizationId(transportItem.getSourceTransportItemId(), organizationId);
        // The id recorded in the item's additional data before the import is the preferred old
        // version.
        String oldTrackedObjectId = transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport();
        // Fallback: the item's own tracked object counts as the old version only when it differs
        // from the source's object. Example: recorded id null, item object T1, source object S1
        // gives (T1, S1); item object S1 gives (null, S1), because the item already points at the
        // transported version.
        if (oldTrackedObjectId == null && transportItem.getTrackedObjectId() != null
            && !transportItem.getTrackedObjectId().equals(sourceTransportItem.getTrackedObjectId())) {
            oldTrackedObjectId = transportItem.getTrackedObjectId();
        }
        return Pair.of(oldTrackedObjectId, sourceTransportItem.getTrackedObjectId());
    }

    /**
     * File name to content of the stored archive (zip) of a CPI object version.
     */
    public Map<String, byte[]> readArchiveEntries(String trackedObjectId, String organizationId) {
        // Searches for exactly one id; only the first hit is used and an empty result throws.
        TrackedObject trackedObject = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId).trackedObjectIds(Collections.singletonList(trackedObjectId)).build()
            )
            .stream()
            .findFirst()
            .orElseThrow(() -> new ApplicationException("Cannot find tracked object " + trackedObjectId));
        // An object without a payload id has nothing stored to unpack; the message names it by
        // name and version.
        if (trackedObject.getPayloadId() == null) {
            throw new ApplicationException(String.format("%s (version %s) has no stored payload", trackedObject.getName(), trackedObject.getVersion()));
        }
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), organizationId, false);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // The whole decompressed payload is held in memory and read as a zip; try-with-resources
        // closes the stream on both the normal and the failing path.
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(payloadEntry.getDecompressedPayload()))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Only file entries are collected; a later entry with a repeated name replaces the
                // earlier content in the map.
                if (!zipEntry.isDirectory()) {
                    // readAllBytes stops at the end of the current entry, which leaves the stream
                    // ready for the next getNextEntry call.
                    entries.put(zipEntry.getName(), zipInputStream.readAllBytes());
                }
            }
        } catch (IOException ex) {
            // Wrapped unchecked so callers need no throws clause; the message names the object
            // whose payload failed.
            throw new UncheckedIOException("Payload of " + trackedObject.getName() + " is not a readable archive", ex);
        }
        return entries;
    }
}
