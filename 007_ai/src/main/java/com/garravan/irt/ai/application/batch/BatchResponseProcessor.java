/*
 * Turns a batch output JSONL file into a BatchProcessingResult, with one processor for each batch
 * type.
 */
package com.garravan.irt.ai.application.batch;

import com.garravan.irt.common.model.iflowcontentbatch.BatchType;

import java.nio.file.Path;

public interface BatchResponseProcessor {

    BatchProcessingResult process(Path jsonlFilePath, String model, String agentId, String organizationId);

    BatchType getSupportedBatchType();
}
