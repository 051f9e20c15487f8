/*
 * Prepares the objects of one tracked object type for synchronization by routing to the service
 * that handles the requested registry type, then records the outcome in the shared synchronization
 * result. prepareObjectsForSync receives all its inputs as Camel message headers, picks one
 * collaborator from the registry type, and passes it the filter cast to the subtype that
 * collaborator expects. Once the objects are prepared, it updates the result item for the object
 * type through the process manager, adding the prepared count and, for the repository registry,
 * warnings about duplicated objects. Any failure is logged and rethrown as an
 * ApplicationException. A static helper builds search criteria for the latest objects of one type.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apihub.ApiHubObjectService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt.ApiManagementTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.CloudTpmTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.PartnerDirectoryTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.securitycontent.SecurityContentTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.PiTpmObjectService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.ProTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ApiManagementTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class TrackedObjectTypeSynchronizationService {

    private final ProTrackedObjectTypeSynchronizationService proTrackedObjectTypeSynchronizationService;

    private final PiTpmObjectService piTpmObjectService;

    private final CpiTrackedObjectTypeSynchronizationService cpiTrackedObjectTypeSynchronizationService;

    private final CloudTpmTrackedObjectTypeSynchronizationService cloudTpmTrackedObjectTypeSynchronizationService;

    private final PartnerDirectoryTrackedObjectTypeSynchronizationService partnerDirectoryTrackedObjectTypeSynchronizationService;

    private final SecurityContentTrackedObjectTypeSynchronizationService securityContentTrackedObjectTypeSynchronizationService;

    private final ApiManagementTrackedObjectTypeSynchronizationService apiManagementTrackedObjectTypeSynchronizationService;

    private final ApiHubObjectService apiHubObjectService;

    /**
     * Used only in the API_HUB branch, to read the synchronization result from the cluster map
     * before preparing non-package objects.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Applies the post-preparation update to the shared synchronization result, using a timeout
     * and messages for timeout and interruption.
     */
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;

    /**
     * Builds criteria for one organization, agent and object type, with isLastObjects set so that
     * only the latest versions are requested. A null or empty name set leaves the name filter
     * unset instead of setting an empty list. A non-empty set is copied into a new ArrayList, so
     * later changes to the caller's set do not reach the criteria.
     */
    public static TrackedObjectSearchCriteria createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
        TrackedObjectType objectType,
        Set<String> objectNames,
        String agentId,
        String organizationId
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        if (CollectionUtils.isNotEmpty(objectNames)) {
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(objectNames));
        }
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        return trackedObjectSearchCriteria;
    }

    /**
     * Returns the list produced by the chosen registry service unchanged, after its size has been
     * added to the result. Every parameter is bound by its Camel header name, so each name here
     * must match the header set earlier in the route, or the parameter arrives as null.
     */
    public List<ObjectVersionsPair> prepareObjectsForSync(
        @Header("synchronizationId") String synchronizationId,
        @Header("registry") RegistryType registryType,
        @Header("objectType") TrackedObjectType objectType,
        @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
        @Header("agent") Agent agent,
        @Header("updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
        @Header("objectTypeSynchronizationContext") ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
        @Header("packageNameToCpiArtifacts") Map<String, List<CpiArtifact>> packageNameToCpiArtifacts,
        @Header("tpmObjectReferencesThatShouldBeSynchronized") Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized
    ) {
        log.debug("#prepareObjectsForSync(String synchronizationId, RegistryType registryType, TrackedObjectType objectType, TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter, Agent agent, Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries, ObjectTypeSynchronizationContext objectTypeSynchronizationContext, Map<String, List<CpiArtifact>> packageNameToCpiArtifacts, Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized): {}, {}, {}, {}, {}, {}, {}, size - {}, {}", synchronizationId, registryType, objectType, trackedObjectsSynchronizationFilter, agent,
            updatedAgentObjectTypeToLastChangeDateEntries, objectTypeSynchronizationContext, MapUtils.size(packageNameToCpiArtifacts),
            tpmObjectReferencesThatShouldBeSynchronized);

        try {
            // Passed only to the PRO preparation call; whatever it holds afterwards becomes
            // synchronization warnings below, and only for the REPOSITORY registry. For every
            // other registry it stays empty.
            Map<String, List<ProObject>> duplicateProObjectsMap = new HashMap<>();

            List<ObjectVersionsPair> preparedObjects;
            // Each registry type maps to exactly one service call, and the three PRO-based
            // registries share the same call.
            switch (registryType) {
                case INTEGRATION_DIRECTORY:
                case REPOSITORY:
                case IRT_REGISTRY:
                    // Integration directory, repository and IRT registry all use the PRO service
                    // with the same fixed flags and null arguments; registryType is passed through
                    // so that the service can tell the three apart.
                    preparedObjects = proTrackedObjectTypeSynchronizationService.prepareProObjectsForSync(
                        agent,
                        registryType,
                        objectType,
                        updatedAgentObjectTypeToLastChangeDateEntries,
                        objectTypeSynchronizationContext,
                        false,
                        null,
                        null,
                        false,
                        duplicateProObjectsMap
                    );
                    break;
                case PI_TPM:
                    preparedObjects = piTpmObjectService.prepareTpmObjectsForSync(
                        agent,
                        objectType
                    );
                    break;
                case CLOUD_TPM:
                    // The filter header is cast to the CPI filter subtype here and in the next
                    // three branches. A filter of any other subtype throws ClassCastException,
                    // which the catch below wraps in an ApplicationException; a null filter passes
                    // the cast unchanged.
                    preparedObjects = cloudTpmTrackedObjectTypeSynchronizationService.prepareTpmObjectsForSync(
                        agent,
                        objectType,
                        (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter,
                        tpmObjectReferencesThatShouldBeSynchronized
                    );
                    break;
                case PARTNER_DIRECTORY:
                    preparedObjects = partnerDirectoryTrackedObjectTypeSynchronizationService.preparePartnerDirectoryObjectsForSync(
                        agent,
                        objectType,
                        (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter
                    );
                    break;
                case SECURITY_CONTENT:
                    preparedObjects = securityContentTrackedObjectTypeSynchronizationService.prepareSecurityContentObjectsForSync(
                        agent,
                        objectType,
                        (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter
                    );
                    break;
                case CLOUD_INTEGRATION:
                    preparedObjects = cpiTrackedObjectTypeSynchronizationService.prepareCpiObjectsForSync(
                        agent,
                        objectType,
                        (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter,
                        packageNameToCpiArtifacts
                    );
                    break;
                case API_MANAGEMENT:
                    // API management is the only branch that expects the API management filter
                    // subtype.
                    preparedObjects = apiManagementTrackedObjectTypeSynchronizationService.prepareApiManagementObjectsForSync(
                        agent,
                        objectType,
                        (ApiManagementTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter
                    );
                    break;
                case API_HUB:
                    Set<String> changedApiPackageNames;
                    // API packages are prepared with a null name set, which passes no package
                    // restriction to the API hub service.
                    if (TrackedObjectType.API_PACKAGE.equals(objectType)) {
                        changedApiPackageNames = null;
                    } else {
                        // non-package objects are limited to the API package names from the synchronization filter
                        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
                        // The result must already be in the cluster map under this
                        // synchronizationId, or the next line throws NullPointerException, which
                        // the catch wraps. The filter is read from that stored result rather than
                        // from the trackedObjectsSynchronizationFilter header.
                        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
                        changedApiPackageNames = synchronizationResult.getTrackedObjectsSynchronizationFilter().getTrackedObjectNames(TrackedObjectType.API_PACKAGE);
                    }
                    preparedObjects = apiHubObjectService.prepareApiHubObjectsForSync(agent, objectType, changedApiPackageNames);
                    break;
                default:
                    // Registry types without a branch are rejected, and the catch below wraps this
                    // exception as well.
                    throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }
            // This single count drives both the running total and the finished flag in the update
            // below.
            int processedObjectsCount = preparedObjects.size();
            // Changes the shared result only inside this callback. The process manager gets a
            // five-minute wait and two messages; as their text states, one is for a lock that
            // could not be acquired in time and one is for an interruption.
            trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
                synchronizationId,
                syncResult -> {
                    CttSynchronizationResult cttSynchronizationResult = (CttSynchronizationResult) syncResult;
                    CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);
                    // Counts accumulate rather than replace: for example, a stored total of 10
                    // plus 4 prepared objects gives 14.
                    resultItem.setCountTotal(resultItem.getCountTotal() + processedObjectsCount);
                    // Only an empty preparation marks the object type as finished here; a non-zero
                    // count leaves the flag as it was.
                    if (processedObjectsCount == 0) {
                        resultItem.setSynchronizationFinished(true);
                    }
                    // Duplicate warnings are written only for REPOSITORY, although the same map is
                    // also passed to the PRO service for INTEGRATION_DIRECTORY and IRT_REGISTRY.
                    if (RegistryType.REPOSITORY.equals(registryType)) {
                        for (List<ProObject> proObjects : duplicateProObjectsMap.values()) {
                            // The first object of each group supplies the type, id, name and
                            // namespace. The cast requires repository objects, and get(0) requires
                            // every group to be non-empty. The component list joins each object as
                            // name and version, so objects in A version 1 and B version 2 read "A
                            // (1), B (2)".
                            ESRepositoryObject esRepositoryObject = (ESRepositoryObject) proObjects.get(0);
                            cttSynchronizationResult.getSynchronizationWarnings().add(
                                String.format(
                                    "Duplicated objects of type %s with object id: %s, name: %s, namespace: %s were found during synchronization in software components: %s. These objects were skipped during synchronization.",
                                    esRepositoryObject.getObjectType(),
                                    esRepositoryObject.getId(),
                                    esRepositoryObject.getName(),
                                    esRepositoryObject.getNameSpace(),
                                    StringUtils.join(
                                        Utils.getValuesList(
                                            proObjects,
                                            proObject -> String.format("%s (%s)", proObject.getSWCName(), proObject.getSWCVersionId())
                                        ),
                                        ", "
                                    )
                                )
                            );
                        }
                    }
                },
                5L, TimeUnit.MINUTES,
                String.format(
                    "Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                    synchronizationId,
                    objectType.getTitle(),
                    registryType.getTitle(),
                    agent
                ),
                String.format(
                    "Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                    objectType.getTitle(),
                    registryType.getTitle(),
                    synchronizationId,
                    agent
                )
            );
            // The list is returned only after the result update call has returned.
            return preparedObjects;
        } catch (Exception ex) {
            // Every failure lands here, including bad casts, the default branch, a missing cluster
            // entry and a failed result update. It is logged at warn level with the agent's system
            // id and rethrown as ApplicationException, with the original exception as its cause.
            String errorMessage = String.format(
                "Couldn't synchronize objects of type %s in %s registry, agent: %s. Cause: %s",
                objectType.getTitle(),
                registryType.getTitle(),
                agent.getSystemId(),
                ex
            );
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }

}
