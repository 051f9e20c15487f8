/*
 * Pairs one tracked object with the runtime string it targets.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.model.TrackedObject;

public record DeploymentTarget(TrackedObject trackedObject, String runtime) {
}
