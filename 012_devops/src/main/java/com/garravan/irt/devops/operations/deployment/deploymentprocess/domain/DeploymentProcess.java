/*
 * Holds the state of one deployment run: the originating request, its current stage, the resolved
 * agent and tracked objects, edge runtime data and per-outcome counters. The constructor passes
 * the request's id and organization id to the progress base class. DeploymentProcessInitializer
 * later fills in the agent and tracked objects, and the counters grow one step at a time through
 * the inc methods.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentProcessRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class DeploymentProcess extends AbstractProgressResult {

    private final DeploymentProcessRequest request;
    private DeploymentProcessStage stage;
    /**
     * Starts as an empty map, so callers can add entries without a null check.
     */
    private Map<String, String> nameToEdgeRuntimeArtifactId = new HashMap<>();
    private Agent agent;
    /**
     * Kept out of toString, which would otherwise print every tracked object.
     */
    @ToString.Exclude
    private List<TrackedObject> trackedObjects;
    private Set<String> edgeRuntimes;
    private int successCount;
    private int failedCount;
    private int skippedCount;
    private int timeoutElapsedCount;

    public DeploymentProcess(DeploymentProcessRequest request) {
        super(request.getRequestId(), request.getOrganizationId());
        this.request = request;
    }

    /**
     * Written by hand, so Lombok generates no getter here; the list is created on first access,
     * which lets the initializer call addAll on it directly.
     */
    public List<TrackedObject> getTrackedObjects() {
        if (trackedObjects == null) {
            trackedObjects = new ArrayList<>();
        }
        return trackedObjects;
    }

    public void incSuccessCount() {
        successCount++;
    }

    public void incFailedCount() {
        failedCount++;
    }

    public void incSkippedCount() {
        skippedCount++;
    }

    public void incTimeoutElapsedCount() {
        timeoutElapsedCount++;
    }
}
