/*
 * Implements the start of a MIG update. A request is validated, registered as a new process under
 * a random UUID, and turned into a TPM synchronization request limited to that one CLOUD_MIG. The
 * finished event headers of that synchronization carry the destination of
 * MigUpdateProcessPipeline, the process id and the MIG name, so the pipeline can continue the
 * process once the synchronization ends. The method returns the process id without waiting for
 * either step.
 */
package com.garravan.irt.changetracking.migupdateprocess.process;

import com.garravan.irt.changetracking.migupdateprocess.api.MessageImplementationGuidelineUpdateProcessApi;
import com.garravan.irt.changetracking.migupdateprocess.api.dto.MigUpdateRequest;
import com.garravan.irt.changetracking.migupdateprocess.api.dto.StartMigUpdateProcessResult;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcess;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcessStage;
import com.garravan.irt.changetracking.migupdateprocess.domain.StartMigUpdateProcessRequest;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Registers a MIG update process and starts the synchronization of the MIG that precedes the
 * update.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigUpdateProcessStarter implements MessageImplementationGuidelineUpdateProcessApi {

    /**
     * Destination for the synchronization finished event and source of the pipeline route; both
     * classes use this one constant, so it must not differ between them.
     */
    public static final String DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION = "seda:enableAllSegmentsAndFieldsOfMigAfterInitialSynchronization";

    private final MigUpdateProcessManager migUpdateProcessManager;
    private final ProducerTemplate producerTemplate;

    @Override
    public StartMigUpdateProcessResult enableAllSegmentsAndFields(MigUpdateRequest migUpdateRequest) {
        log.debug("#enableAllSegmentsAndFields: {}", migUpdateRequest);
        // Validation throws before anything is registered, so an invalid request leaves no process
        // behind.
        migUpdateRequest.validate();
        // The random UUID becomes the process id, which is also returned to the caller for
        // polling.
        MigUpdateProcess migUpdateProcess = migUpdateProcessManager.registerNewMigUpdateProcess(
            new StartMigUpdateProcessRequest(UUID.randomUUID().toString(), migUpdateRequest));

        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTpmObject();
        synchronizationRequest.setAgentId(migUpdateRequest.getAgentId());
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        // Limits the synchronization to the one MIG name, of type CLOUD_MIG, which the execution
        // service later searches for.
        filter.setTrackedObjectNames(Collections.singleton(migUpdateRequest.getObjectName()), TrackedObjectType.CLOUD_MIG);
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(filter);
        // DESTINATION routes the finished event to the pipeline; MIG_PROCESS_ID is what the
        // pipeline reads to find the process again.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.MIG_PROCESS_ID.name(), migUpdateProcess.getRequestId());
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.MIG_OBJECT_NAME.name(), migUpdateRequest.getObjectName());

        // The stage is set before the synchronization is sent, so a synchronization that finishes
        // quickly cannot have its later stage change overwritten by this one.
        migUpdateProcessManager.updateCachedMigUpdateProcess(migUpdateProcess.getRequestId(), process ->
            migUpdateProcessManager.updateMigUpdateProcess(process, MigUpdateProcessStage.INITIAL_SYNCHRONIZATION, "Synchronizing the MIG before the update."));

        // The filtering route receives everything in headers; the body is null.
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", migUpdateRequest.getAgentId());
        headers.put("organizationId", migUpdateRequest.getOrganizationId());
        headers.put("synchronizationRequest", synchronizationRequest);
        producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, null, headers);
        // Only the id is returned; progress and the final outcome are read from the stored
        // process.
        return new StartMigUpdateProcessResult(migUpdateProcess.getRequestId());
    }
}
