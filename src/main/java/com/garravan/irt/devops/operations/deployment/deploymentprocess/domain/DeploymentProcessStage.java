/*
 * Lifecycle stages of a deployment process, from initial synchronization to finished.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

/**
 * Stages of a deployment process, in the order the pipeline runs them.
 */
public enum DeploymentProcessStage {
    INITIAL_SYNCHRONIZATION,
    DEPLOYMENT,
    POST_SYNCHRONIZATION,
    FINISHED
}
