/*
 * Holds AI-generated documentation for one iFlow tracked object together with the state of its
 * generation. Rows start from newPendingDocumentation, to be filled later, or from
 * newCompletedDocumentation when the text already exists; both share newDocumentation for the
 * common fields. Afterwards assignToBatch links a row to a batch, and markAsFailed records an
 * error on it.
 */
package com.garravan.irt.common.model.iflowdocumentation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

/**
 * AI-generated documentation of one iFlow tracked object, with the state of its generation.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"documentationText", "blobStoreEntry"})
@FieldDefaults(level = PRIVATE)
public class IflowDocumentation extends AbstractEntity {

    // Scope of the row: the tracked object it documents and the agent and organization it belongs
    // to.
    String trackedObjectId;
    String agentId;
    String organizationId;

    /**
     * Hash of the iFlow content the documentation was (or is to be) generated from.
     */
    String contentHash;

    /**
     * Id of the blob store entry holding the iFlow model the documentation is generated from.
     */
    String payloadId;

    String modelName;
    String documentationText;
    IflowDocumentationStatus status;
    // Filled by markAsFailed; both factories leave it null.
    String errorGenerationMsg;
    // Set through assignToBatch; null for a row that was never assigned.
    String batchId;
    Date createdAt;
    Date lastUpdatedAt;

    /**
     * The entry referenced by payloadId, loaded on demand and never persisted with this row.
     */
    @JsonIgnore
    BlobStoreEntry blobStoreEntry;

    /**
     * Builds a request row with status PENDING and no text yet.
     */
    public static IflowDocumentation newPendingDocumentation(String trackedObjectId, String contentHash, String payloadId,
                                                             String modelName, String agentId, String organizationId) {
        // Example: newPendingDocumentation("t1", "h1", "p1", "m", "a1", "o1") gives a PENDING row
        // carrying those ids, with null text and null batchId.
        IflowDocumentation documentation = newDocumentation(trackedObjectId, contentHash, payloadId, modelName, agentId, organizationId);
        documentation.setStatus(IflowDocumentationStatus.PENDING);
        return documentation;
    }

    /**
     * Builds a row with status COMPLETED that already carries the generated text.
     */
    public static IflowDocumentation newCompletedDocumentation(String trackedObjectId, String contentHash, String documentationText,
                                                               String payloadId, String modelName, String agentId, String organizationId) {
        // Differs from a pending row only in the stored text and the COMPLETED status; batchId
        // stays null.
        IflowDocumentation documentation = newDocumentation(trackedObjectId, contentHash, payloadId, modelName, agentId, organizationId);
        documentation.setDocumentationText(documentationText);
        documentation.setStatus(IflowDocumentationStatus.COMPLETED);
        return documentation;
    }

    // Sets the fields shared by both factories; status, text, batchId and errorGenerationMsg stay
    // null until the caller sets them.
    private static IflowDocumentation newDocumentation(String trackedObjectId, String contentHash, String payloadId,
                                                       String modelName, String agentId, String organizationId) {
        IflowDocumentation documentation = new IflowDocumentation();
        documentation.setTrackedObjectId(trackedObjectId);
        documentation.setContentHash(contentHash);
        documentation.setPayloadId(payloadId);
        documentation.setModelName(modelName);
        documentation.setAgentId(agentId);
        documentation.setOrganizationId(organizationId);
        // One Date object goes into both createdAt and lastUpdatedAt, so they start equal;
        // markAsFailed later stores a new Date in lastUpdatedAt instead of changing the shared
        // one.
        Date now = new Date();
        documentation.setCreatedAt(now);
        documentation.setLastUpdatedAt(now);
        return documentation;
    }

    /**
     * Links the row to a batch; the status and timestamps are set by the caller.
     */
    public void assignToBatch(String batchId) {
        // Overwrites any earlier batchId, so a row points to at most one batch at a time.
        this.batchId = batchId;
    }

    // Keeps batchId and any documentationText, and stamps lastUpdatedAt with the current time.
    public void markAsFailed(String errorMessage) {
        this.status = IflowDocumentationStatus.FAILED;
        this.errorGenerationMsg = errorMessage;
        this.lastUpdatedAt = new Date();
    }
}
