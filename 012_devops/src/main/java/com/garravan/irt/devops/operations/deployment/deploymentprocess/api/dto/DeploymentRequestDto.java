/*
 * Carries the parameters of a deploy or undeploy request for one agent's tracked object groups,
 * with defaults for batching, delay and timeout. The caller runs validate with a supplied
 * validator before the request is used, and the nested Operation enum pairs each operation with a
 * display title.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto;

import com.garravan.irt.common.util.Validator;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class DeploymentRequestDto implements Serializable {

    private Operation operation;

    private String agentId;

    private List<String> trackedObjectGroupIds;

    private String runtimeLocationId;

    /**
     * Defaults to 10; validate accepts any value above zero.
     */
    private int deploymentBatchSize = 10;

    /**
     * Defaults to 0, the lower bound of the 0 to 60 range that validate checks.
     */
    private int deploymentDelayInSeconds = 0;

    /**
     * Defaults to 300; validate only requires it to be positive.
     */
    private int deploymentTimeoutInSeconds = 300;

    private boolean deployMissingDependentArtifacts;

    private boolean processDependentArtifactsForcibly;

    private boolean deployNonIflowToChosenRuntime;

    /**
     * Passes every rule to the given validator in this order: agent id, operation, group ids, then
     * the three numeric limits. Range checks are lambdas, so the validator decides when each one
     * is evaluated.
     */
    public void validate(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(agentId, "agentId must be defined");
        validator.requireObjectIsNotNull(operation, "operation must be defined");
        validator.requireCollectionIsNotEmpty(trackedObjectGroupIds, "trackedObjectGroupIds must be defined and not empty");
        validator.requireConditionIsMet(() -> deploymentBatchSize > 0, "deploymentBatchSize must be > 0");
        validator.requireConditionIsMet(() -> deploymentDelayInSeconds >= 0 && deploymentDelayInSeconds <= 60, "deploymentDelayInSeconds must be in range [0..60]");
        validator.requireConditionIsMet(() -> deploymentTimeoutInSeconds > 0, "deploymentTimeoutInSeconds must be > 0");
    }

    public enum Operation {
        DEPLOY("Deploy"),
        UNDEPLOY("Undeploy");

        @Getter
        private String title;

        Operation(String title) {
            this.title = title;
        }

    }

}
