/*
 * Finalizes an iFlow content batch from its downloaded JSONL output file. The batch type selects
 * both a response processor and a persistence service. The processor parses the file into a
 * result, and the result decides among three outcomes: full completion, partial completion with
 * failed records, or failure of batch and records. The whole call runs in one transaction, and the
 * local file is deleted afterwards on every path that reaches the try block.
 */
package com.garravan.irt.ai.application.batch.service;

import com.garravan.irt.ai.application.batch.BatchFinalizeContext;
import com.garravan.irt.ai.application.batch.BatchPersistenceService;
import com.garravan.irt.ai.application.batch.BatchProcessingResult;
import com.garravan.irt.ai.application.batch.BatchResponseProcessor;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class IflowContentBatchFinalizer {

    /**
     * Both maps are keyed by each bean's supported batch type; Collectors.toMap throws
     * IllegalStateException at construction if two beans declare the same type, so each type has
     * at most one handler.
     */
    private final Map<BatchType, BatchResponseProcessor> batchResponseProcessors;
    private final Map<BatchType, BatchPersistenceService> batchTypeBatchPersistenceServices;

    /**
     * Spring injects every BatchPersistenceService and BatchResponseProcessor bean as a list, and
     * the constructor indexes them by batch type for constant-time lookup.
     */
    public IflowContentBatchFinalizer(
        List<BatchPersistenceService> batchPersistenceServices,
        List<BatchResponseProcessor> batchResponseProcessors
    ) {
        this.batchResponseProcessors = batchResponseProcessors.stream()
            .collect(Collectors.toMap(BatchResponseProcessor::getSupportedBatchType, processor -> processor));
        this.batchTypeBatchPersistenceServices = batchPersistenceServices.stream()
            .collect(Collectors.toMap(BatchPersistenceService::getSupportedBatchType, service -> service));
    }

    @Transactional
    public void finalizeBatchOutput(BatchFinalizeContext batchFinalizeContext) {
        log.debug("#finalizeBatchOutput: batchFinalizeContext={}", batchFinalizeContext);
        IflowContentBatch iflowContentBatch = batchFinalizeContext.iflowContentBatch();
        Path jsonlFilePath = batchFinalizeContext.jsonlFilePath();
        String agentId = batchFinalizeContext.agentId();
        String organizationId = batchFinalizeContext.organizationId();
        String outputFileId = batchFinalizeContext.outputFileId();
        BatchType batchType = batchFinalizeContext.batchType();
        String model = batchFinalizeContext.model();

        // Throws IllegalStateException when no persistence service supports the batch type.
        BatchPersistenceService batchPersistenceService = getBatchPersistenceService(batchType);
        try {
            // Get processor based on batch type
            BatchResponseProcessor batchResponseProcessor = getBatchResponseProcessor(batchType);

            // The processor receives the model and ids along with the file path and reports
            // success, partial success or failure, with successful and failed payloads.
            BatchProcessingResult batchProcessingResult = batchResponseProcessor.process(jsonlFilePath, model, agentId, organizationId);

            // Success is checked before partialSuccess, so a result flagged as both is treated as
            // full completion.
            if (batchProcessingResult.success()) {
                // Full success — all records processed
                batchPersistenceService.markBatchAndRecordsAsCompleted(
                    iflowContentBatch,
                    outputFileId,
                    batchProcessingResult.successfulPayloads(),
                    model,
                    agentId,
                    organizationId
                );
                log.debug(
                    "#finalizeBatchOutputSuccess internalBatchId={} organizationId={} agentId={} outputFileId={}",
                    iflowContentBatch.getId(),
                    organizationId,
                    agentId,
                    outputFileId
                );
            } else if (batchProcessingResult.partialSuccess()) {
                // Partial success — persist successes, mark failed records as FAILED, batch as PARTIAL_COMPLETED
                String errorMsg = "Partial success: some records failed. Check records with batch id for concrete errors";
                batchPersistenceService.markBatchAsPartiallyCompletedAndRecordsAsFailed(
                    iflowContentBatch,
                    outputFileId,
                    errorMsg,
                    batchProcessingResult.successfulPayloads(),
                    batchProcessingResult.failedPayloads(),
                    model,
                    agentId,
                    organizationId
                );
                log.warn(
                    "#finalizeBatchOutputPartial internalBatchId={} organizationId={} agentId={} failures={}",
                    iflowContentBatch.getId(),
                    organizationId,
                    agentId,
                    errorMsg
                );
            } else {
                // No successful records — mark batch and records as FAILED
                String failureMessage = batchProcessingResult.exceptionMsg();
                // The processor's exception message takes precedence; the generic text is used
                // only when there is no such message but failed payloads exist, and otherwise the
                // null message is passed on unchanged.
                if (failureMessage == null && !batchProcessingResult.failedPayloads().isEmpty()) {
                    failureMessage = "All records failed";
                }
                batchPersistenceService.markBatchAndRecordsAsFailed(iflowContentBatch, failureMessage);
                log.error(
                    "#finalizeBatchOutputFailed internalBatchId={} organizationId={} agentId={} failureMessage={}",
                    iflowContentBatch.getId(),
                    organizationId,
                    agentId,
                    failureMessage
                );
            }
        } finally {
            // Deletion happens whether processing succeeded, failed or threw, and its own
            // exception is caught so it cannot replace an exception already propagating from the
            // try block.
            try {
                Files.deleteIfExists(jsonlFilePath);
            } catch (Exception exception) {
                log.error("failedToDeleteTempFile path={}", jsonlFilePath, exception);
            }
        }
    }

    /**
     * Throws IllegalStateException for a batch type with no registered processor, which aborts
     * finalizeBatchOutput before any status is written.
     */
    private BatchResponseProcessor getBatchResponseProcessor(BatchType batchType) {
        BatchResponseProcessor batchApiResponseProcessor = batchResponseProcessors.get(batchType);
        if (batchApiResponseProcessor == null) {
            throw new IllegalStateException("Unsupported batch type: " + batchType);
        }
        return batchApiResponseProcessor;
    }

    private BatchPersistenceService getBatchPersistenceService(BatchType batchType) {
        BatchPersistenceService batchPersistenceService = batchTypeBatchPersistenceServices.get(batchType);
        if (batchPersistenceService == null) {
            throw new IllegalStateException("Unsupported batch type: " + batchType);
        }
        return batchPersistenceService;
    }
}
