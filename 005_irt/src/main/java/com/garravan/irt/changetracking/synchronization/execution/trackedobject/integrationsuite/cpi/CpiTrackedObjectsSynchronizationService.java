/*
 * Prepares the extra inputs a tracked-object synchronization needs for an agent on the CPI
 * platform. It loads deployed runtime artifacts from the cloud tenant and any edge integration
 * cells, and works out which further object types must be synchronized because referenced
 * artifacts or TPM objects are not yet covered. Every argument except on the first method is bound
 * from a Camel message header, so the methods act as route steps sharing the synchronization id,
 * filter and already-synchronized name map. The additional-types step clears the shared filter,
 * lets the CPI and cloud TPM services refill it, then records the new types on the stored
 * synchronization result under a lock.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.garravan.integration.cpi.client.IntegrationContentWebApiClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.CloudTpmTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiTrackedObjectsSynchronizationService {

    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    private final CloudTpmTrackedObjectSynchronizationService cloudTpmTrackedObjectSynchronizationService;
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationContentWebApiClient integrationContentWebApiClient;

    /**
     * True when either plain or API packages are requested; for example {API_PACKAGE} gives true
     * and an empty set gives false, while a null set fails on contains.
     */
    public boolean checkIfItNeedsToSynchronizePackages(Set<TrackedObjectType> synchronizedObjectTypes) {
        return synchronizedObjectTypes.contains(TrackedObjectType.PACKAGE) || synchronizedObjectTypes.contains(TrackedObjectType.API_PACKAGE);
    }

    /**
     * Returns an empty list unless the agent is on CPI and the requested registries include cloud
     * integration; otherwise it concatenates edge cell artifacts and then cloud tenant artifacts
     * without removing duplicates.
     */
    public List<IntegrationContent> loadIntegrationRuntimeArtifactsForCpiAgent(@Header("agent") Agent agent,
                                                                               @Header("synchronizedRegistries") Set<RegistryType> synchronizedRegistries) {
        log.debug("#loadIntegrationRuntimeArtifactsForCpiAgent(Agent agent): {}", agent);

        if (Platform.CPI.equals(agent.getPlatform()) && checkIfRegistryTypeIncludesCloudIntegration(synchronizedRegistries)) {
            List<IntegrationContent> integrationContents = new ArrayList<>();

            // The null-or-empty check on the edge cell settings means agents without edge cells
            // skip straight to the cloud tenant call.
            if (CollectionUtils.isNotEmpty(agent.getDeserializedAdditionalData().getEdgeIntegrationCellSettings())) {
                for (Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings : agent.getDeserializedAdditionalData().getEdgeIntegrationCellSettings()) {
                    // Each edge cell is queried with a request context bound to its runtime
                    // location id, one remote call per cell; a failing call is not caught here and
                    // aborts the whole load.
                    List<IntegrationContent> edgeIntegrationRuntimeArtifacts = integrationContentWebApiClient.getAllIntegrationRuntimeArtifacts(
                            requestContextCreationService.createRequestContext(
                                    agent,
                                    edgeIntegrationCellSettings.getRuntimeLocationId()
                            )
                    );
                    integrationContents.addAll(edgeIntegrationRuntimeArtifacts);
                }
            }

            // The cloud tenant is always queried with the agent-only context, even when edge cells
            // exist; two edge cells mean three calls, with results ordered cell one, cell two,
            // cloud.
            List<IntegrationContent> cloudIntegrationRuntimeArtifacts = integrationContentWebApiClient.getAllIntegrationRuntimeArtifacts(
                    requestContextCreationService.createRequestContext(
                            agent
                    )
            );
            integrationContents.addAll(cloudIntegrationRuntimeArtifacts);
            return integrationContents;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns the object types that must be synchronized in addition to those already handled, and
     * rewrites the shared filter so later steps know which named objects to fetch.
     */
    public List<TrackedObjectType> getObjectTypesWhichShouldBeSynchronizedAdditionally(@Header("synchronizationId") String synchronizationId,
                                                                                       @Header("agent") Agent agent,
                                                                                       @Header("artifactReferencesThatShouldBeSynchronized") Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
                                                                                       @Header("tpmObjectReferencesThatShouldBeSynchronized") Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized,
                                                                                       @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
                                                                                       @Header("objectTypeToAlreadySynchronizedObjectNames") Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap) {
        log.debug(
                "#getObjectTypesWhichShouldBeSynchronizedAdditionally(String synchronizationId, Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized," +
                        "TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter): {}, {}, {}",
                synchronizationId, artifactReferencesThatShouldBeSynchronized, trackedObjectsSynchronizationFilter
        );

        try {
            // A non-CPI agent or a null filter yields a fresh empty list and leaves both the
            // filter and the stored result untouched.
            if (Platform.CPI.equals(agent.getPlatform()) && trackedObjectsSynchronizationFilter != null) {
                // The cast expects CPI agents to carry the CPI filter subtype; any other subtype
                // raises a ClassCastException, which the catch below wraps.
                CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter;
                List<TrackedObjectType> objectTypesWhichShouldBeSynchronizedAdditionally = new ArrayList<>();

                // Clearing first means the filter holds only names found in this pass; both
                // services below write into this same filter instance.
                cpiTrackedObjectsSynchronizationFilter.clear();
                // Artifact references are consulted only when present; the types they yield go
                // first in the returned list.
                if (CollectionUtils.isNotEmpty(artifactReferencesThatShouldBeSynchronized)) {
                    objectTypesWhichShouldBeSynchronizedAdditionally.addAll(
                            cpiTrackedObjectSynchronizationService.getObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter(
                                    objectTypeToAlreadySynchronizedObjectNamesMap,
                                    artifactReferencesThatShouldBeSynchronized,
                                    cpiTrackedObjectsSynchronizationFilter
                            )
                    );
                }

                // TPM types are appended after the artifact types, so the list may hold the same
                // type twice; the result update below collapses them into a set.
                if (CollectionUtils.isNotEmpty(tpmObjectReferencesThatShouldBeSynchronized)) {
                    objectTypesWhichShouldBeSynchronizedAdditionally.addAll(
                            cloudTpmTrackedObjectSynchronizationService.getCloudTpmObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter(
                                    objectTypeToAlreadySynchronizedObjectNamesMap,
                                    tpmObjectReferencesThatShouldBeSynchronized,
                                    cpiTrackedObjectsSynchronizationFilter
                            )
                    );
                }

                // Updates the stored result for this synchronization id under a lock, waiting up
                // to five minutes; the two messages describe the timeout and interrupt cases.
                trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
                        synchronizationId,
                        cttSynchronizationResult -> {
                            // only object types not yet present in the result's objects info are added
                            Set<TrackedObjectType> additionalObjectTypes = objectTypesWhichShouldBeSynchronizedAdditionally.stream()
                                    .filter(objectType -> !cttSynchronizationResult.getObjectsInfo().containsKey(objectType.getTitle()))
                                    .collect(Collectors.toSet());
                            CttSynchronizationResult.addObjectTypes(cttSynchronizationResult, additionalObjectTypes);
                        },
                        5L, TimeUnit.MINUTES,
                        String.format("Couldn't acquire a lock for synchronization result %s while adding resource object types. Time elapsed. Agent: %s", synchronizationId, agent),
                        String.format("Interrupted exception occurred while adding resource object types for synchronization result %s. Agent: %s", synchronizationId, agent)

                );
                // The full list is returned, including types already present in the result's
                // objects info; only the stored result update is filtered.
                return objectTypesWhichShouldBeSynchronizedAdditionally;
            } else {
                return new ArrayList<>();
            }
        } catch (Exception ex) {
            // Any failure, including the cast and lock cases, is logged as a warning and rethrown
            // as an ApplicationException that keeps the original cause.
            String errorMessage = String.format(
                    "Couldn't determine object types which should be additionally synchronize for %s platform, agent: %s. Cause: %s",
                    agent.getPlatform(),
                    agent,
                    ex
            );
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }

    /**
     * True when the filter names a package not yet synchronized; filter {A,B} against
     * already-synchronized {A} leaves {B}, giving true, while {A} against {A,B} gives false.
     */
    public boolean isItNeededToSynchronizePackages(@Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
                                                   @Header("objectTypeToAlreadySynchronizedObjectNames") Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap) {
        return !SetUtils.difference(trackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.PACKAGE), objectTypeToAlreadySynchronizedObjectNamesMap.get(TrackedObjectType.PACKAGE)).isEmpty();
    }

    /**
     * A null or empty registry set counts as not including cloud integration.
     */
    private boolean checkIfRegistryTypeIncludesCloudIntegration(Set<RegistryType> registryTypes) {
        return CollectionUtils.isNotEmpty(registryTypes) && registryTypes.contains(RegistryType.CLOUD_INTEGRATION);
    }
}
