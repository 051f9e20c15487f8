/*
 * Carries what finishing one content batch needs: the batch entity, a local JSONL output path, the
 * provider output file id, model, batch type, agent and organization.
 */
package com.garravan.irt.ai.application.batch;

import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;

import java.nio.file.Path;

public record BatchFinalizeContext(
        IflowContentBatch iflowContentBatch,
        Path jsonlFilePath,
        String outputFileId,
        String model,
        BatchType batchType,
        String agentId,
        String organizationId
) {
}
