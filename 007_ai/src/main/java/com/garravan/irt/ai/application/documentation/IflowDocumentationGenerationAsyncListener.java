/*
 * Handles documentation request events away from the publishing thread. Events for objects that
 * are not CPI iFlows, or for agents with iFlow documentation disabled, are dropped with a trace
 * log before any lock is taken. Otherwise, under a lock per organization, agent and object, an
 * out-of-scope object has its empty PENDING record removed. An in-scope object is passed to the
 * request persistence service, which creates or resets its record. An up-to-date result is logged
 * at debug level and swallowed; any other exception leaves the async method.
 */
package com.garravan.irt.ai.application.documentation;

import com.garravan.irt.ai.domain.documentation.exception.DocumentationUpToDateException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.IflowDocumentationRequestCreationEvent;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.common.progress.ProcessLock;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.service.iflowdocumentation.IflowDocumentationScopeFilter;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

@Slf4j
@Component
@RequiredArgsConstructor
public class IflowDocumentationGenerationAsyncListener {

    private final IflowDocumentationRequestPersistenceService iflowDocumentationRequestPersistenceService;
    private final IflowDocumentationDao iflowDocumentationDao;

    @Async("ioAsyncExecutor")
    @TransactionalEventListener(fallbackExecution = true)
    public void handleIflowSearchDocumentationGenerationEvent(IflowDocumentationRequestCreationEvent event) {
        TrackedObject trackedObject = event.trackedObject();
        String trackedObjectId = trackedObject.getId();
        Agent agent = event.agent();
        boolean batchMode = event.batchMode();
        String agentId = agent.getId();
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();

        if (trackedObject.getObjectType() != TrackedObjectType.CPI_IFLOW || !additionalData.isEnableIFlowDocumentation()) {
            log.trace(
                    "#handleIflowSearchDocumentationGenerationEvent skipping: objectType={}, enableIFlowDocumentation={}, trackedObjectId={}, agentId={}",
                    trackedObject.getObjectType(),
                    additionalData.isEnableIFlowDocumentation(),
                    trackedObjectId,
                    agentId
            );
            return;
        }

        // The key joins organization, agent and object id, for example
        // "doc_generate_org1_agentA_obj9". Events for the same object therefore run one at a time,
        // while events for different objects can run in parallel.
        String lockKey = "doc_generate_" + event.organizationId() + "_" + agentId + "_" + trackedObjectId;
        ProcessLock.lock(lockKey);
        try {
            // The scope check runs inside the lock, so deleting a pending record cannot interleave
            // with a concurrent request for the same object.
            if (!IflowDocumentationScopeFilter.isInScope(trackedObject.getSwcName(), trackedObject.getName(), additionalData)) {
                removeOutOfScopePendingDocumentation(trackedObjectId, agentId, event.organizationId());
                return;
            }
            log.debug(
                    "#handleIflowSearchDocumentationGenerationEvent processing trackedObjectId={}, agentId={}, organizationId={}",
                    trackedObjectId,
                    agentId,
                    event.organizationId()
            );
            iflowDocumentationRequestPersistenceService.createDocumentationRequest(
                    trackedObjectId,
                    event.isForceSync(),
                    agent,
                    event.organizationId(),
                    batchMode
            );
        } catch (DocumentationUpToDateException documentationUpToDateException) {
            // This exception comes from the hash check when completed documentation already
            // matches the payload. It is treated as a normal skip, not a failure.
            log.debug(
                    "#handleIflowSearchDocumentationGenerationEvent skipped trackedObject={} agentId={} organizationId={} message={}",
                    trackedObject.getName(),
                    agentId,
                    event.organizationId(),
                    documentationUpToDateException.getMessage()
            );
        } finally {
            // Runs on every path, including the early out-of-scope return and propagating
            // exceptions, so the lock is never left held.
            ProcessLock.unlock(lockKey);
        }
    }

    /**
     * Deletes a record only when it is PENDING and still has blank text. Completed or in-batch
     * records, and any record that already holds text, are kept even after the object leaves
     * scope.
     */
    private void removeOutOfScopePendingDocumentation(final String trackedObjectId, final String agentId, final String organizationId) {
        IflowDocumentation existingDocumentation = iflowDocumentationDao.findByTrackedObjectId(trackedObjectId, agentId, organizationId);
        if (existingDocumentation != null
                && existingDocumentation.getStatus() == IflowDocumentationStatus.PENDING
                && StringUtils.isBlank(existingDocumentation.getDocumentationText())
        ) {
            iflowDocumentationDao.deleteByIds(List.of(existingDocumentation.getId()), agentId, organizationId);
            log.debug(
                    "#removeOutOfScopePendingDocumentation deleted pending documentation id={}, trackedObjectId={}, agentId={}",
                    existingDocumentation.getId(),
                    trackedObjectId,
                    agentId
            );
        }
    }
}
