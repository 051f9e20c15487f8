/*
 * Tracks one OpenAI batch job for an agent and organization: the batch and file ids, its kind, its
 * status and any error text. The static factory builds the record at submission time; the output
 * and error file ids, the error message and later status changes are filled afterwards through the
 * setters.
 */
package com.garravan.irt.common.model.iflowcontentbatch;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

/**
 * An OpenAI batch job that generates iFlow documentation or embeddings for one agent.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@FieldDefaults(level = PRIVATE)
public class IflowContentBatch extends AbstractEntity {

    /**
     * FieldDefaults makes these package-level declarations private, so other classes reach them
     * only through the Lombok getters and setters.
     */
    String openaiBatchId;
    String openaiInputFileId;
    String openaiOutputFileId;
    String openaiErrorFileId;
    String agentId;
    String organizationId;
    BatchType batchType;
    IflowContentBatchStatus status;
    String errorMessage;
    Date createdAt;
    Date updatedAt;

    /**
     * A freshly submitted batch: status IN_PROGRESS, no output or error files yet.
     */
    public static IflowContentBatch newIflowContentBatch(String openaiBatchId, String openaiInputFileId, String agentId,
                                                         String organizationId, BatchType batchType) {
        IflowContentBatch batch = new IflowContentBatch();
        batch.setOpenaiBatchId(openaiBatchId);
        batch.setOpenaiInputFileId(openaiInputFileId);
        batch.setAgentId(agentId);
        batch.setOrganizationId(organizationId);
        batch.setBatchType(batchType);
        batch.setStatus(IflowContentBatchStatus.IN_PROGRESS);
        // One Date object is stored in both createdAt and updatedAt, so they start equal; the id
        // from AbstractEntity is not set here.
        Date now = new Date();
        batch.setCreatedAt(now);
        batch.setUpdatedAt(now);
        return batch;
    }
}
