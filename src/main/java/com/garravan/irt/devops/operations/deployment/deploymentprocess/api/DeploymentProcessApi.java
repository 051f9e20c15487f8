/*
 * Entry point for deployment processes. execute validates the request, lets the initializer load
 * and check the process data, registers the process with the manager and sends it to the pipeline
 * route, then returns the id. cancel looks the process up in the same manager and only flips a
 * flag there. The running pipeline reads that flag through the manager before each batch, so
 * registering before sending is what lets a cancel reach a running process.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.api;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.progress.CancelProcessRequest;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentProcessRequest;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcessInitializer;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcessStage;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.process.DeploymentProcessManager;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.process.DeploymentProcessPipeline;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Starts deployment processes and asks running ones to stop.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DeploymentProcessApi {

    private final DeploymentProcessInitializer deploymentProcessInitializer;
    private final DeploymentProcessManager deploymentProcessManager;
    private final ProducerTemplate producerTemplate;

    /**
     * Validates the request and its agent and objects, registers the process and queues it for
     * the pipeline. Returns the process id.
     */
    public String execute(DeploymentProcessRequest request) {
        // Request-level checks run before any process data is loaded.
        request.validate();
        DeploymentProcess process = new DeploymentProcess(request);
        deploymentProcessInitializer.initAndValidateProcessData(process);
        // The pipeline starts from this stage, and the process can be cancelled from now until the
        // deployment stage clears the flag.
        process.setStage(DeploymentProcessStage.INITIAL_SYNCHRONIZATION);
        process.setCancellable(true);
        process.logProgress(String.format("%s of %d objects was started by %s (%s)",
            request.getBusinessData().getOperation().getTitle(), process.getTrackedObjects().size(),
            request.getCurrentUserName(), request.getCurrentUserTechnicalId()));
        // Registered before it is sent, so the pipeline and cancel can find it by id from the
        // moment it starts.
        deploymentProcessManager.register(process);
        // The requestId header carries the process id along the route.
        producerTemplate.sendBodyAndHeader(DeploymentProcessPipeline.PROCESS_ROUTE, process, "requestId", process.getRequestId());
        return process.getRequestId();
    }

    /**
     * Only marks the process cancelled; the deployment stops before its next batch.
     */
    public void cancel(CancelProcessRequest cancelProcessRequest) {
        cancelProcessRequest.validate();
        DeploymentProcess process = deploymentProcessManager.getProcess(cancelProcessRequest.requestId());
        // A process of another organization is reported with the same not-found message as an
        // unknown id.
        if (!process.getOrganizationId().equals(cancelProcessRequest.organizationId())) {
            throw new ApplicationException(String.format("Cannot find deployment process with id = %s", cancelProcessRequest.requestId()));
        }
        // Refused once the process has finished or DeploymentService has cleared the cancellable
        // flag after its last batch.
        if (process.isFinished() || !process.isCancellable()) {
            throw new ApplicationException(String.format("Deployment process %s can't be cancelled", cancelProcessRequest.requestId()));
        }
        process.setCancelled(true);
        process.logProgress(String.format("Cancellation was requested by %s (%s)",
            cancelProcessRequest.currentUserName(), cancelProcessRequest.currentUserTechnicalId()));
        // Saving puts the flag in the manager's copy, which is where the running deployment checks
        // for it.
        deploymentProcessManager.save(process);
    }
}
