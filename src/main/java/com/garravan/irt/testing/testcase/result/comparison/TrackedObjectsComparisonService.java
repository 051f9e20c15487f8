/*
 * Loads two tracked objects of an organization, unpacks each one's stored archive, extracts the
 * first .iflw entry, pretty prints it and diffs the two XML texts with PayloadDiffBuilder. The new
 * object's name becomes the report's element name, and the XML file type lets each diff line carry
 * the id of its element. A missing object, payload entry or model ends in an ApplicationException,
 * and a failed archive read surfaces as IOException.
 */
package com.garravan.irt.testing.testcase.result.comparison;

import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Compares two versions of a tracked iFlow. The "simplified" payload of a version is the BPMN
 * model (.iflw entry) of its archive, pretty printed, so that the diff is made per XML line and
 * each line can be related to the iFlow element (BPMN id) it belongs to.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsComparisonService {

    private static final String IFLOW_BPMN_EXTENSION = ".iflw";

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    public DiffReport compareSimplifiedIFlowPayloadVersions(
        String oldTrackedObjectId,
        String newTrackedObjectId,
        boolean ignoreWhitespaces,
        String organizationId
    ) throws IOException {
        log.debug("#compareSimplifiedIFlowPayloadVersions: {}, {}, {}, {}", oldTrackedObjectId, newTrackedObjectId, ignoreWhitespaces, organizationId);
        // The new object is loaded and kept because its name labels the report; the old object is
        // needed only for its payload.
        TrackedObject newTrackedObject = getTrackedObject(newTrackedObjectId, organizationId);
        String oldSimplifiedPayload = getSimplifiedIFlowPayload(getTrackedObject(oldTrackedObjectId, organizationId), organizationId);
        String newSimplifiedPayload = getSimplifiedIFlowPayload(newTrackedObject, organizationId);
        // The old and new order is kept, so lines present only in the new version come out as
        // ADDED and lines only in the old version as DELETED.
        return PayloadDiffBuilder.buildDiffReport(oldSimplifiedPayload, newSimplifiedPayload, FileType.XML, newTrackedObject.getName(), ignoreWhitespaces);
    }

    private TrackedObject getTrackedObject(String trackedObjectId, String organizationId) {
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(trackedObjectId, organizationId, false);
        if (trackedObject == null) {
            throw new ApplicationException(String.format("Tracked object with id %s wasn't found", trackedObjectId));
        }
        return trackedObject;
    }

    private String getSimplifiedIFlowPayload(TrackedObject trackedObject, String organizationId) throws IOException {
        if (trackedObject.getPayloadId() == null) {
            throw new ApplicationException(String.format("%s (version %s) has no stored payload", trackedObject.getName(), trackedObject.getVersion()));
        }
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), organizationId, false);
        if (payloadEntry == null) {
            throw new ApplicationException(String.format("Payload of %s (version %s) wasn't found", trackedObject.getName(), trackedObject.getVersion()));
        }
        // The stored blob is decompressed into the archive bytes, which are then read as a zip
        // stream one entry at a time.
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(payloadEntry.getDecompressedPayload()))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Entries are checked in archive order and the first non-directory name ending in
                // .iflw wins; the suffix check is case-sensitive.
                if (!zipEntry.isDirectory() && zipEntry.getName().endsWith(IFLOW_BPMN_EXTENSION)) {
                    // readAllBytes stops at the end of the current entry, and the bytes are always
                    // decoded as UTF-8.
                    String bpmnModel = new String(zipInputStream.readAllBytes(), StandardCharsets.UTF_8);
                    // Returning inside the try block closes the stream, so any later .iflw entry
                    // is never read.
                    return XMLUtils.prettyPrintXML(bpmnModel);
                }
            }
        }
        // Reached only after every entry was read without a matching one, including when the
        // archive has no entries at all.
        throw new ApplicationException(String.format("The archive of %s (version %s) has no BPMN model", trackedObject.getName(), trackedObject.getVersion()));
    }
}
