/*
 * Records the final status of an iFlow content batch. Each method sets the new status and a fresh
 * updatedAt on the passed entity, and then writes it through the DAO inside a transaction. The
 * entity is changed in place before update is called, so the caller's object already carries the
 * new values when the write is attempted.
 */
package com.garravan.irt.ai.application.batch.service;

import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatchStatus;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class IflowContentBatchPersistenceService {

    private final IflowContentBatchDao iflowContentBatchDao;

    /**
     * Sets FAILED and the error message, and leaves the output file id unchanged.
     */
    @Transactional
    public void markBatchAsFailed(IflowContentBatch iflowContentBatch, String failureMessage) {
        log.debug(
            "#markBatchAsFailed: iflowContentBatch={}, failureMessage={}",
            iflowContentBatch,
            failureMessage
        );

        Date currentDate = new Date();

        iflowContentBatch.setStatus(IflowContentBatchStatus.FAILED);
        iflowContentBatch.setErrorMessage(failureMessage);
        iflowContentBatch.setUpdatedAt(currentDate);

        iflowContentBatchDao.update(iflowContentBatch);
    }

    /**
     * Sets COMPLETED and the output file id. The error message is not cleared, so any earlier
     * value remains on the batch.
     */
    @Transactional
    public void markBatchAsCompleted(IflowContentBatch iflowContentBatch, String outputFileId) {
        log.debug(
            "#markBatchAsCompleted: iflowContentBatch={}, outputFileId={}",
            iflowContentBatch,
            outputFileId
        );

        Date currentDate = new Date();

        iflowContentBatch.setStatus(IflowContentBatchStatus.COMPLETED);
        iflowContentBatch.setOpenaiOutputFileId(outputFileId);
        iflowContentBatch.setUpdatedAt(currentDate);

        iflowContentBatchDao.update(iflowContentBatch);
    }

    /**
     * Sets PARTIAL_COMPLETED together with both the batch-level error message and the output file
     * id, combining the fields written by the other two methods.
     */
    @Transactional
    public void markBatchAsPartiallyCompleted(IflowContentBatch iflowContentBatch, String outputFileId, String batchErrorMessage) {
        log.debug(
            "#markBatchAsPartiallyCompleted: iflowContentBatch={}, outputFileId={}, batchErrorMessage={}",
            iflowContentBatch,
            outputFileId,
            batchErrorMessage
        );

        Date currentDate = new Date();

        iflowContentBatch.setStatus(IflowContentBatchStatus.PARTIAL_COMPLETED);
        iflowContentBatch.setErrorMessage(batchErrorMessage);
        iflowContentBatch.setOpenaiOutputFileId(outputFileId);
        iflowContentBatch.setUpdatedAt(currentDate);

        iflowContentBatchDao.update(iflowContentBatch);
    }
}
