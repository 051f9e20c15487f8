/*
 * Closes a deployment process at the end of the pipeline. It loads the process from
 * DeploymentProcessManager, makes it non-cancellable, sets the FINISHED stage and a summary of the
 * item counts, and logs either success or the failure reason. It then marks the process finished
 * and writes it back. The save at the end is what makes these changes visible to the other readers
 * of the shared map.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.process;

import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcessStage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Ends a deployment process. Bean "deploymentProcessFinalizer" is called by name from
 * DeploymentProcessPipeline, after the post synchronization and after any failure.
 */
@Slf4j
@Service("deploymentProcessFinalizer")
@RequiredArgsConstructor
public class DeploymentProcessFinalizer {

    private final DeploymentProcessManager deploymentProcessManager;

    /**
     * Does nothing for an unknown or already finished process, so a second call (the failure
     * route after a failed finish) keeps the first outcome. A non-blank errorMessage marks the
     * process failed.
     */
    public void finishProcessIfRegistered(@Header("requestId") String requestId, @Header("errorMessage") String errorMessage) {
        log.debug("#finishProcessIfRegistered: requestId={}, errorMessage={}", requestId, errorMessage);
        // isRegistered returns false for a null requestId, so a missing header ends here with a
        // warning rather than an exception from getProcess.
        if (!deploymentProcessManager.isRegistered(requestId)) {
            log.warn("Deployment process {} is not registered, nothing to finish", requestId);
            return;
        }
        DeploymentProcess process = deploymentProcessManager.getProcess(requestId);
        if (process.isFinished()) {
            return;
        }
        String operationTitle = process.getRequest().getBusinessData().getOperation().getTitle();
        process.setCancellable(false);
        process.setStage(DeploymentProcessStage.FINISHED);
        // Example: 3 succeeded, 1 failed and none skipped or timed out gives "Succeeded: 3,
        // failed: 1, skipped: 0, timeout elapsed: 0". The counts never decide the outcome; a
        // failed count above zero does not mark the process failed.
        process.setInfoMessage(String.format(
            "Succeeded: %d, failed: %d, skipped: %d, timeout elapsed: %d",
            process.getSuccessCount(), process.getFailedCount(), process.getSkippedCount(), process.getTimeoutElapsedCount()
        ));
        // Only the errorMessage header chooses between the success and failure messages.
        if (StringUtils.isBlank(errorMessage)) {
            process.logProgress(String.format("%s is completed. %s", operationTitle, process.getInfoMessage()));
        } else {
            process.setErrorMessage(errorMessage);
            process.logProgress(String.format("%s is failed: %s", operationTitle, errorMessage));
        }
        process.finish();
        // The save comes last, so the map receives the process with every change above, including
        // finish().
        deploymentProcessManager.save(process);
    }
}
