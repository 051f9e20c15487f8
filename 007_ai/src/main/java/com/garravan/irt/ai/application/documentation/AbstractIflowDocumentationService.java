/*
 * Shared helpers for the documentation services. They find the latest non-deleted tracked object
 * for an agent and organization, load its stored payload in decompressed form and hash it with
 * MD5. They also reject a request whose hash matches documentation that is already completed.
 * Subclasses use them in that order (getTrackedObject, getPayloadBytes, generateContentHash,
 * validateNewAgainstOldHash), because each step needs the output of the one before. The three DAOs
 * are injected once through the generated constructor and used directly by subclasses.
 */
package com.garravan.irt.ai.application.documentation;

import com.garravan.irt.ai.domain.documentation.exception.DocumentationUpToDateException;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.util.DigestUtils;

@RequiredArgsConstructor
public abstract class AbstractIflowDocumentationService {

    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final TrackedObjectDao trackedObjectDao;
    protected final IflowDocumentationDao iflowDocumentationDao;

    /**
     * Throws ApplicationException naming all three ids when the search returns nothing. When
     * several objects match, only the first in the order the DAO returns is used.
     */
    TrackedObject getTrackedObject(String trackedObjectId, String agentId, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = createTrackedObjectSearchCriteria(trackedObjectId, agentId, organizationId);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        if (CollectionUtils.isEmpty(trackedObjects)) {
            throw new ApplicationException(
                    "TrackedObject not found for trackedObjectId=" + trackedObjectId
                            + ", agentId=" + agentId
                            + ", organizationId=" + organizationId
            );
        }
        return trackedObjects.getFirst();
    }

    /**
     * The MD5 hex string serves only to detect changes. Identical bytes always give the same
     * 32-character hex value, so comparing two hashes stands in for comparing two payloads.
     */
    String generateContentHash(byte[] payloadBytes) {
        return DigestUtils.md5DigestAsHex(payloadBytes);
    }

    /**
     * Throws only when all conditions hold at once: a record exists, it is COMPLETED, the new hash
     * is non-null and equal to the stored one, and regeneration is not forced. For example, a
     * PENDING record with an equal hash passes, and forceRegeneration=true always passes.
     */
    static void validateNewAgainstOldHash(IflowDocumentation existingDocumentation, String newContentHash, boolean forceRegeneration) {
        if (existingDocumentation != null
                && existingDocumentation.getStatus() == IflowDocumentationStatus.COMPLETED
                && newContentHash != null
                && Objects.equals(existingDocumentation.getContentHash(), newContentHash)
                && !forceRegeneration
        ) {
            throw new DocumentationUpToDateException("Documentation already up-to-date. Content has not changed.");
        }
    }

    /**
     * The null check looks at the stored payload, but the method returns its decompressed form. A
     * missing entry or missing payload raises ApplicationException with the tracked object id.
     */
    byte[] getPayloadBytes(TrackedObject trackedObject, String organizationId) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), organizationId);
        if (blobStoreEntry == null || blobStoreEntry.getPayload() == null) {
            throw new ApplicationException("Payload not found for trackedObjectId=" + trackedObject.getId());
        }
        return blobStoreEntry.getDecompressedPayload();
    }

    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(String trackedObjectId, String agentId, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        // Together with isDeleted=false, this limits the search to the current, non-deleted
        // version of the single requested id.
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setTrackedObjectIds(Collections.singletonList(trackedObjectId));
        return trackedObjectSearchCriteria;
    }
}
