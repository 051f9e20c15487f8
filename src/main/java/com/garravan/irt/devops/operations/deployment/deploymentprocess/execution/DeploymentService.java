/*
 * Runs the deployment stage of the pipeline. executeDeployment builds the dependency graph of the
 * requested objects, lets planDeployment or planUndeployment turn it into an ordered target list,
 * partitions that list and hands each batch to deployBatch or undeployBatch. Two maps keyed by
 * runtime id are shared by all these steps for one run: one holds the request context, the other
 * the names of artifacts already deployed. Counters and the progress log live on the process, and
 * the process is saved to the manager after each batch so that progress shows and cancellation is
 * seen.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcessStage;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentTarget;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.RuntimeArtifactDependencies;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.process.DeploymentProcessManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Deploys or undeploys the CPI artifacts of a deployment process, in batches: a batch is started,
 * then its build and deploy tasks are polled until they end or the timeout elapses, then the next
 * batch follows after the configured delay. Referenced resources are deployed before the objects
 * that use them and undeployed after them. Bean "deploymentService" is called by name from
 * DeploymentProcessPipeline.
 */
@Slf4j
@Service("deploymentService")
@RequiredArgsConstructor
public class DeploymentService {

    /**
     * The deployable artifact types, referenced resources before the objects that reference them.
     */
    public static final List<TrackedObjectType> DEPENDENT_OBJECT_TO_DEPLOY_ORDERED = List.of(
        TrackedObjectType.SCRIPT_COLLECTION,
        TrackedObjectType.VALUE_MAPPING,
        TrackedObjectType.CPI_MESSAGE_MAPPING,
        TrackedObjectType.CPI_IFLOW
    );

    /**
     * Upper bound between two status reads; the wait is shortened near the deadline.
     */
    private static final long STATUS_POLLING_INTERVAL_MS = 3000;

    private final TrackedObjectDao trackedObjectDao;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationContentClient integrationContentClient;
    private final DeploymentProcessManager deploymentProcessManager;

    /**
     * Returns the same process as the Camel body for the next pipeline step, with its counters
     * updated and cancellable cleared.
     */
    public DeploymentProcess executeDeployment(@Body DeploymentProcess process) {
        DeploymentRequestDto request = process.getRequest().getBusinessData();
        log.debug("#executeDeployment: process={}, request={}", process.getRequestId(), request);
        process.setStage(DeploymentProcessStage.DEPLOYMENT);
        process.logProgress(String.format("%s is started", request.getOperation().getTitle()));
        deploymentProcessManager.save(process);

        // Per-run caches keyed by runtime, with "" for the default runtime. Each runtime gets one
        // context and one deployed-artifact listing for the whole run.
        Map<String, RequestContext> runtimeToRequestContext = new HashMap<>();
        Map<String, Set<String>> runtimeToDeployedArtifactIds = new HashMap<>();
        // Built from the requested objects only, before planning adds any referenced or
        // referencing objects to the process.
        RuntimeArtifactDependencies dependencies = buildDependencies(process);

        List<DeploymentTarget> targets = request.getOperation() == DeploymentRequestDto.Operation.DEPLOY
            ? planDeployment(process, dependencies, runtimeToRequestContext, runtimeToDeployedArtifactIds)
            : planUndeployment(process, dependencies, runtimeToRequestContext, runtimeToDeployedArtifactIds);

        // For example, 7 targets with batch size 3 give batches of 3, 3 and 1. A batch size below
        // 1 makes ListUtils.partition throw.
        List<List<DeploymentTarget>> batches = ListUtils.partition(targets, request.getDeploymentBatchSize());
        for (int batchIndex = 0; batchIndex < batches.size(); batchIndex++) {
            // Checked before every batch, the first included. Everything not yet started counts as
            // skipped: cancelling before batch 2 of [3, 3, 1] adds 4 skipped.
            if (isCancellationRequested(process)) {
                int notProcessed = batches.subList(batchIndex, batches.size()).stream().mapToInt(List::size).sum();
                process.setSkippedCount(process.getSkippedCount() + notProcessed);
                process.logProgress(String.format("%s is cancelled, %d objects were not processed", request.getOperation().getTitle(), notProcessed));
                break;
            }
            // The delay applies only between batches, never before the first.
            if (batchIndex > 0 && request.getDeploymentDelayInSeconds() > 0) {
                sleep(request.getDeploymentDelayInSeconds() * 1000L);
            }
            List<DeploymentTarget> batch = batches.get(batchIndex);
            process.logProgress(String.format("Processing batch %d of %d (%d objects)", batchIndex + 1, batches.size(), batch.size()));
            if (request.getOperation() == DeploymentRequestDto.Operation.DEPLOY) {
                deployBatch(process, batch, runtimeToRequestContext);
            } else {
                undeployBatch(process, batch, runtimeToRequestContext);
            }
            deploymentProcessManager.save(process);
        }
        // Cleared after the last batch or a cancellation, so later cancel requests are refused.
        process.setCancellable(false);
        deploymentProcessManager.save(process);
        return process;
    }

    /**
     * The requested objects plus, when asked for, the resources they reference that are missing
     * from the request. Referenced resources already deployed are skipped unless they are to be
     * processed forcibly.
     */
    private List<DeploymentTarget> planDeployment(
        DeploymentProcess process,
        RuntimeArtifactDependencies dependencies,
        Map<String, RequestContext> runtimeToRequestContext,
        Map<String, Set<String>> runtimeToDeployedArtifactIds
    ) {
        DeploymentRequestDto request = process.getRequest().getBusinessData();
        // Taken before dependents are added, so the sort below can tell requested objects from
        // added ones.
        Set<String> requestedGroupIds = process.getTrackedObjects().stream().map(TrackedObject::getGroupId).collect(Collectors.toSet());
        // Keyed by group id, so an object reached from several requested objects, or also
        // requested itself, yields one target.
        Map<String, TrackedObject> groupIdToObject = new LinkedHashMap<>();
        process.getTrackedObjects().forEach(trackedObject -> groupIdToObject.put(trackedObject.getGroupId(), trackedObject));

        if (request.isDeployMissingDependentArtifacts()) {
            List<TrackedObject> dependentObjects = new ArrayList<>();
            for (TrackedObject trackedObject : process.getTrackedObjects()) {
                // Children already present by group id, whether requested or added through another
                // object, are not added twice.
                for (TrackedObject child : dependencies.allChildrenByTrackedObjectId().getOrDefault(trackedObject.getId(), Set.of())) {
                    if (!groupIdToObject.containsKey(child.getGroupId())) {
                        groupIdToObject.put(child.getGroupId(), child);
                        dependentObjects.add(child);
                    }
                }
            }
            for (TrackedObject dependentObject : dependentObjects) {
                DeploymentTarget target = createTarget(dependentObject, request);
                try {
                    // Deployed runtime artifacts are matched by id against the object's name, on
                    // the runtime the object would be deployed to.
                    if (!request.isProcessDependentArtifactsForcibly()
                        && getDeployedArtifactIds(process, target.runtime(), runtimeToRequestContext, runtimeToDeployedArtifactIds).contains(dependentObject.getName())) {
                        // Thrown only to reach the skip branch below.
                        throw new RuntimeArtifactAlreadyDeployedException(String.format(
                            "Referenced %s %s is already deployed, it is skipped", dependentObject.getObjectType().getTitle(), dependentObject.getName()
                        ));
                    }
                    // Looping over the separate dependentObjects list lets the process list grow
                    // without disturbing the iteration.
                    process.getTrackedObjects().add(dependentObject);
                    process.logProgress(String.format("Referenced %s %s will be deployed too", dependentObject.getObjectType().getTitle(), dependentObject.getName()));
                } catch (RuntimeArtifactAlreadyDeployedException ex) {
                    // Removing it here keeps a skipped dependent out of the target list.
                    groupIdToObject.remove(dependentObject.getGroupId());
                    process.incSkippedCount();
                    process.logProgress(ex.getMessage());
                }
            }
        }

        // Sorted by position in the type order, so script collections come first and iFlows last.
        // Within one type, added objects (false) sort before requested ones (true). The stream
        // sort is stable, so insertion order holds otherwise; a type missing from the list gets
        // index -1 and sorts first.
        return groupIdToObject.values().stream()
            .sorted(Comparator.comparingInt((TrackedObject trackedObject) -> DEPENDENT_OBJECT_TO_DEPLOY_ORDERED.indexOf(trackedObject.getObjectType()))
                .thenComparing(trackedObject -> requestedGroupIds.contains(trackedObject.getGroupId())))
            .map(trackedObject -> createTarget(trackedObject, request))
            .collect(Collectors.toList());
    }

    /**
     * The requested objects that are deployed, objects using them first. A requested resource
     * still used by a deployed object outside the request is skipped, unless dependent artifacts
     * are processed forcibly: then those objects are undeployed before it.
     */
    private List<DeploymentTarget> planUndeployment(
        DeploymentProcess process,
        RuntimeArtifactDependencies dependencies,
        Map<String, RequestContext> runtimeToRequestContext,
        Map<String, Set<String>> runtimeToDeployedArtifactIds
    ) {
        DeploymentRequestDto request = process.getRequest().getBusinessData();
        Map<String, TrackedObject> groupIdToObject = new LinkedHashMap<>();
        process.getTrackedObjects().forEach(trackedObject -> groupIdToObject.put(trackedObject.getGroupId(), trackedObject));

        List<TrackedObject> objectsToUndeploy = new ArrayList<>();
        Set<String> addedGroupIds = new LinkedHashSet<>();
        // Iterates over a copy: the objects using a requested one may be added to the process.
        for (TrackedObject trackedObject : new ArrayList<>(process.getTrackedObjects())) {
            DeploymentTarget target = createTarget(trackedObject, request);
            // Requested objects not deployed on their target runtime are skipped and produce no
            // target.
            if (!getDeployedArtifactIds(process, target.runtime(), runtimeToRequestContext, runtimeToDeployedArtifactIds).contains(trackedObject.getName())) {
                process.incSkippedCount();
                process.logProgress(String.format("%s %s is not deployed, it is skipped", trackedObject.getObjectType().getTitle(), trackedObject.getName()));
                continue;
            }
            // Only direct users count. Users inside the original request are left out because they
            // are handled as requested objects, and only users deployed on their own runtime
            // count.
            List<TrackedObject> deployedParentsOutsideRequest = dependencies.parentsByTrackedObjectId().getOrDefault(trackedObject.getId(), Set.of()).stream()
                .filter(parent -> !groupIdToObject.containsKey(parent.getGroupId()))
                .filter(parent -> getDeployedArtifactIds(process, createTarget(parent, request).runtime(), runtimeToRequestContext, runtimeToDeployedArtifactIds)
                    .contains(parent.getName()))
                .toList();
            // Without forcible processing, a resource still in use outside the request is left
            // deployed.
            if (!deployedParentsOutsideRequest.isEmpty() && !request.isProcessDependentArtifactsForcibly()) {
                process.incSkippedCount();
                process.logProgress(String.format("%s %s is used by deployed objects %s, it is skipped",
                    trackedObject.getObjectType().getTitle(), trackedObject.getName(),
                    deployedParentsOutsideRequest.stream().map(TrackedObject::getName).collect(Collectors.joining(", "))));
                continue;
            }
            // Forcible case: the users are undeployed too; addedGroupIds stops a user shared by
            // two requested resources from being added twice.
            for (TrackedObject parent : deployedParentsOutsideRequest) {
                if (addedGroupIds.add(parent.getGroupId())) {
                    objectsToUndeploy.add(parent);
                    process.getTrackedObjects().add(parent);
                    process.logProgress(String.format("%s %s uses %s and will be undeployed too", parent.getObjectType().getTitle(), parent.getName(), trackedObject.getName()));
                }
            }
            // The same set also keeps a requested object that was already added as a user of
            // another requested object from being added again.
            if (addedGroupIds.add(trackedObject.getGroupId())) {
                objectsToUndeploy.add(trackedObject);
            }
        }

        // Reversed type order, so iFlows are undeployed first and script collections last, which
        // removes users before the resources they use.
        return objectsToUndeploy.stream()
            .sorted(Comparator.comparingInt((TrackedObject trackedObject) -> DEPENDENT_OBJECT_TO_DEPLOY_ORDERED.indexOf(trackedObject.getObjectType())).reversed())
            .map(trackedObject -> createTarget(trackedObject, request))
            .collect(Collectors.toList());
    }

    private void deployBatch(DeploymentProcess process, List<DeploymentTarget> batch, Map<String, RequestContext> runtimeToRequestContext) {
        // Insertion order keeps polling and timeout messages in batch order.
        Map<DeploymentTarget, String> targetToTaskId = new LinkedHashMap<>();
        for (DeploymentTarget target : batch) {
            TrackedObject trackedObject = target.trackedObject();
            try {
                // Only starts the deployment and returns a task id. An object whose start fails
                // counts as failed and is never polled.
                String taskId = cpiIntegrationFlowClient.deployArtifact(
                    getRequestContext(process, target.runtime(), runtimeToRequestContext),
                    CpiArtifactType.fromTrackedObjectType(trackedObject.getObjectType().name()),
                    trackedObject.getName()
                );
                targetToTaskId.put(target, taskId);
            } catch (Exception ex) {
                log.warn("Deployment of {} {} couldn't be started", trackedObject.getObjectType(), trackedObject.getName(), ex);
                process.incFailedCount();
                process.logProgress(String.format("Deployment of %s %s couldn't be started: %s", trackedObject.getObjectType().getTitle(), trackedObject.getName(), ex.getMessage()));
            }
        }

        // One deadline is shared by the whole batch, counted from when the last start call
        // returned.
        long deadline = System.currentTimeMillis() + process.getRequest().getBusinessData().getDeploymentTimeoutInSeconds() * 1000L;
        while (!targetToTaskId.isEmpty()) {
            var iterator = targetToTaskId.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<DeploymentTarget, String> entry = iterator.next();
                TrackedObject trackedObject = entry.getKey().trackedObject();
                String status;
                try {
                    // A failed status read leaves status null, so the object stays pending and is
                    // read again until the deadline.
                    status = cpiIntegrationFlowClient.checkDeploymentStatus(getRequestContext(process, entry.getKey().runtime(), runtimeToRequestContext), entry.getValue());
                } catch (Exception ex) {
                    log.warn("Deployment status of {} {} couldn't be read", trackedObject.getObjectType(), trackedObject.getName(), ex);
                    status = null;
                }
                // SUCCESS counts as deployed. Any other non-null status except DEPLOYING counts as
                // failed. DEPLOYING and null keep the entry for the next round.
                if ("SUCCESS".equals(status)) {
                    process.incSuccessCount();
                    process.logProgress(String.format("%s %s is deployed", trackedObject.getObjectType().getTitle(), trackedObject.getName()));
                    iterator.remove();
                } else if (status != null && !"DEPLOYING".equals(status)) {
                    process.incFailedCount();
                    process.logProgress(String.format("Deployment of %s %s has failed (status %s)", trackedObject.getObjectType().getTitle(), trackedObject.getName(), status));
                    iterator.remove();
                }
            }
            // Stops at once when all entries have ended, so there is no extra sleep.
            if (targetToTaskId.isEmpty()) {
                break;
            }
            // Entries still pending at the deadline count as timed out, not failed, and are no
            // longer polled.
            if (System.currentTimeMillis() >= deadline) {
                for (DeploymentTarget target : targetToTaskId.keySet()) {
                    process.incTimeoutElapsedCount();
                    process.logProgress(String.format("Deployment of %s %s hasn't finished within %d seconds",
                        target.trackedObject().getObjectType().getTitle(), target.trackedObject().getName(),
                        process.getRequest().getBusinessData().getDeploymentTimeoutInSeconds()));
                }
                break;
            }
            // Waits at most the interval and never past the deadline, at least 1 ms. For example,
            // 1200 ms left gives a 1200 ms sleep.
            sleep(Math.min(STATUS_POLLING_INTERVAL_MS, Math.max(1, deadline - System.currentTimeMillis())));
        }
    }

    /**
     * Undeployment is one synchronous call per object, so nothing is polled and the timeout does
     * not apply.
     */
    private void undeployBatch(DeploymentProcess process, List<DeploymentTarget> batch, Map<String, RequestContext> runtimeToRequestContext) {
        for (DeploymentTarget target : batch) {
            TrackedObject trackedObject = target.trackedObject();
            try {
                cpiIntegrationFlowClient.undeployArtifact(getRequestContext(process, target.runtime(), runtimeToRequestContext), trackedObject.getName());
                process.incSuccessCount();
                process.logProgress(String.format("%s %s is undeployed", trackedObject.getObjectType().getTitle(), trackedObject.getName()));
            } catch (HttpClientErrorException.NotFound ex) {
                process.incSkippedCount();
                process.logProgress(String.format("%s %s is not deployed, it is skipped", trackedObject.getObjectType().getTitle(), trackedObject.getName()));
            } catch (Exception ex) {
                log.warn("Undeployment of {} {} failed", trackedObject.getObjectType(), trackedObject.getName(), ex);
                process.incFailedCount();
                process.logProgress(String.format("Undeployment of %s %s has failed: %s", trackedObject.getObjectType().getTitle(), trackedObject.getName(), ex.getMessage()));
            }
        }
    }

    /**
     * For each requested object: every deployable resource it references, directly or through
     * other resources, and the deployable objects that reference it directly (latest, not deleted
     * versions only).
     */
    private RuntimeArtifactDependencies buildDependencies(DeploymentProcess process) {
        boolean batchMode = process.getRequest().isUseBatchSqlSession();
        Map<String, Set<TrackedObject>> allChildrenByTrackedObjectId = new HashMap<>();
        Map<String, Set<TrackedObject>> parentsByTrackedObjectId = new HashMap<>();
        for (TrackedObject trackedObject : process.getTrackedObjects()) {
            // Breadth-first walk keyed by id. putIfAbsent stops repeat visits and cycles, and the
            // root itself is never added. For example, iFlow A uses mapping M and M uses script S:
            // the first round finds M, the second S, the third nothing.
            Map<String, TrackedObject> idToChild = new LinkedHashMap<>();
            List<String> idsToExpand = List.of(trackedObject.getId());
            while (!idsToExpand.isEmpty()) {
                List<String> nextIdsToExpand = new ArrayList<>();
                // Each round fetches the children of a whole level in one query, limited to
                // deployable types.
                for (TrackedObject child : trackedObjectDao.getLatestNotDeletedChildObjectsByIdsAndObjectTypes(idsToExpand, DEPENDENT_OBJECT_TO_DEPLOY_ORDERED, batchMode)) {
                    if (!child.getId().equals(trackedObject.getId()) && idToChild.putIfAbsent(child.getId(), child) == null) {
                        nextIdsToExpand.add(child.getId());
                    }
                }
                idsToExpand = nextIdsToExpand;
            }
            allChildrenByTrackedObjectId.put(trackedObject.getId(), new LinkedHashSet<>(idToChild.values()));

            // Only direct links are read, one level up, unlike the child walk.
            List<String> parentIds = trackedObjectDao.getTrackedObjectLinksByChildIdsAndParentObjectTypes(
                    List.of(trackedObject.getId()), DEPENDENT_OBJECT_TO_DEPLOY_ORDERED, batchMode
                ).stream()
                .map(TrackedObjectToTrackedObjectLink::getParentObjectId)
                .distinct()
                .toList();
            Set<TrackedObject> parents = new LinkedHashSet<>();
            // The search is skipped when there are no links.
            if (!parentIds.isEmpty()) {
                // Parents are restricted to the alive, actual versions of the same agent.
                parents.addAll(trackedObjectDao.searchByCriteria(
                    TrackedObjectSearchCriteria.builder(process.getOrganizationId())
                        .agentId(trackedObject.getAgentId())
                        .trackedObjectIds(parentIds)
                        .useAliveActualVersion()
                        .build(),
                    batchMode
                ));
            }
            parentsByTrackedObjectId.put(trackedObject.getId(), parents);
        }
        return new RuntimeArtifactDependencies(allChildrenByTrackedObjectId, parentsByTrackedObjectId);
    }

    /**
     * IFlows go to the chosen runtime; other artifacts only when asked for, otherwise to the cloud
     * integration runtime (null).
     */
    private DeploymentTarget createTarget(TrackedObject trackedObject, DeploymentRequestDto request) {
        boolean toChosenRuntime = trackedObject.getObjectType() == TrackedObjectType.CPI_IFLOW || request.isDeployNonIflowToChosenRuntime();
        // trimToNull turns a blank runtime id into null, so it falls back to the default runtime
        // and shares its cache key.
        return new DeploymentTarget(trackedObject, toChosenRuntime ? StringUtils.trimToNull(request.getRuntimeLocationId()) : null);
    }

    private RequestContext getRequestContext(DeploymentProcess process, String runtime, Map<String, RequestContext> runtimeToRequestContext) {
        // The cache key is "" for null, but the context itself is created with the original null
        // runtime.
        return runtimeToRequestContext.computeIfAbsent(
            Objects.toString(runtime, ""),
            key -> requestContextCreationService.createRequestContext(process.getAgent(), runtime)
        );
    }

    private Set<String> getDeployedArtifactIds(
        DeploymentProcess process,
        String runtime,
        Map<String, RequestContext> runtimeToRequestContext,
        Map<String, Set<String>> runtimeToDeployedArtifactIds
    ) {
        // Read once per runtime and not refreshed afterwards, so planning sees the state from
        // before this run's batches.
        return runtimeToDeployedArtifactIds.computeIfAbsent(
            Objects.toString(runtime, ""),
            key -> integrationContentClient.getAllIntegrationRuntimeArtifacts(getRequestContext(process, runtime, runtimeToRequestContext)).stream()
                .map(IntegrationContent::getId)
                .collect(Collectors.toSet())
        );
    }

    /**
     * The cancellation is requested on the copy of the process kept by the process manager.
     */
    private boolean isCancellationRequested(DeploymentProcess process) {
        // Until the flag is seen, the manager's copy is read; after that the local flag holds and
        // the manager is not asked again.
        if (!process.isCancelled() && deploymentProcessManager.isRegistered(process.getRequestId())
            && deploymentProcessManager.getProcess(process.getRequestId()).isCancelled()) {
            process.setCancelled(true);
        }
        return process.isCancelled();
    }

    /**
     * An interrupt restores the thread's interrupt flag and ends the run with an exception instead
     * of continuing without the wait.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Deployment was interrupted", ex);
        }
    }
}
