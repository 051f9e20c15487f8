/*
 * Unchecked exception that carries only a caller-supplied message and no cause.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.execution;

public class RuntimeArtifactAlreadyDeployedException extends RuntimeException {

    public RuntimeArtifactAlreadyDeployedException(String message) {
        super(message);
    }
}
