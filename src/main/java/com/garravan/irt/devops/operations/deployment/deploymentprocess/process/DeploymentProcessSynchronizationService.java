/*
 * Drives the two synchronizations around a deployment. Before each one it moves the process to the
 * matching stage, logs progress and saves it through DeploymentProcessManager. It then returns a
 * CttSynchronizationRequest for the process's agent, limited to Cloud Integration and to the names
 * and types of the process's tracked objects. The request carries the destination route and the
 * process id as event headers, so the finished event can be routed back to the right pipeline step
 * for the right process. logCompletionOfInitialSynchronization only records that the first round
 * ended.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.process;

import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcessStage;

import java.util.Collections;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.springframework.stereotype.Service;

/**
 * Builds the synchronizations that run before and after a deployment, limited to the objects of
 * the process. Bean "deploymentProcessSynchronizationService" is called by name from
 * DeploymentProcessPipeline; the finished events come back with the process id in the
 * DEPLOYMENT_PROCESS_ID header.
 */
@Slf4j
@Service("deploymentProcessSynchronizationService")
@RequiredArgsConstructor
public class DeploymentProcessSynchronizationService {

    private final DeploymentProcessManager deploymentProcessManager;

    public CttSynchronizationRequest prepareInitialSynchronizationRequest(@Body DeploymentProcess process) {
        log.debug("#prepareInitialSynchronizationRequest: {}", process);
        process.setStage(DeploymentProcessStage.INITIAL_SYNCHRONIZATION);
        process.logProgress("Initial synchronization of the objects is started");
        // Saved before the request is returned, so the stored process already shows the new stage
        // while the synchronization runs.
        deploymentProcessManager.save(process);
        // The route constant decides where the finished event of this round is delivered; the post
        // round passes DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION instead.
        return buildSynchronizationRequest(process, DeploymentProcessPipeline.DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION);
    }

    public DeploymentProcess logCompletionOfInitialSynchronization(@Body DeploymentProcess process) {
        log.debug("#logCompletionOfInitialSynchronization: {}", process);
        // The stage is left as INITIAL_SYNCHRONIZATION; only the log line is added and stored.
        process.logProgress("Initial synchronization is completed");
        deploymentProcessManager.save(process);
        return process;
    }

    public CttSynchronizationRequest preparePostSynchronizationRequest(@Body DeploymentProcess process) {
        log.debug("#preparePostSynchronizationRequest: {}", process);
        process.setStage(DeploymentProcessStage.POST_SYNCHRONIZATION);
        // Example: an operation titled "Deploy" logs "Deploy is completed, doing post
        // synchronization".
        process.logProgress(String.format("%s is completed, doing post synchronization", process.getRequest().getBusinessData().getOperation().getTitle()));
        deploymentProcessManager.save(process);
        return buildSynchronizationRequest(process, DeploymentProcessPipeline.DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION);
    }

    /**
     * A Cloud Integration synchronization of the agent, filtered to the names of the process
     * objects.
     */
    private CttSynchronizationRequest buildSynchronizationRequest(DeploymentProcess process, String destinationRoute) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequest(Collections.singletonList(RegistryType.CLOUD_INTEGRATION));
        synchronizationRequest.setAgentId(process.getRequest().getBusinessData().getAgentId());
        // Both headers are put on the finished event, not on the request itself, so they return
        // with the event when the synchronization ends.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destinationRoute);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DEPLOYMENT_PROCESS_ID.name(), process.getRequestId()
        );
        CpiTrackedObjectsSynchronizationFilter synchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        // Only each object's name and type go into the filter; an empty tracked-object list adds
        // no names.
        for (TrackedObject trackedObject : process.getTrackedObjects()) {
            synchronizationFilter.addTrackedObjectName(trackedObject.getName(), trackedObject.getObjectType());
        }
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(synchronizationFilter);
        return synchronizationRequest;
    }
}
