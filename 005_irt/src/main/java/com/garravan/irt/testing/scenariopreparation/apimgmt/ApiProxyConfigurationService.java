/*
 * Adds or removes the testing-tool policies on an API proxy bundle, uploads the changed bundle,
 * and records the outcome in a shared scenario result. Both public methods are called as Camel
 * beans: they load the tracked proxy and its stored archive, build an ApiProxyModel from it and
 * change that model outside any lock. Inside a Hazelcast lock keyed by the owner request id, they
 * upload the proxy and update the ScenarioPreparationResult held in
 * "scenarioPreparationResultMap". The add path also makes sure the testing-tool key value map
 * exists and sets the proxy's tracing flag in it. Policy XML comes from classpath templates with
 * placeholders filled in per proxy.
 */
package com.garravan.irt.testing.scenariopreparation.apimgmt;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.apimanagementobjectmodel.GarravanPolicy;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.testing.api.scenariopreparation.apimgmt.AddApiProxyPoliciesRequest;
import com.garravan.irt.testing.api.scenariopreparation.apimgmt.RemoveApiProxyPoliciesRequest;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.MINUTES;

/**
 * Stateless apart from injected collaborators and resources, so the same bean instance can serve
 * concurrent route calls. The shared mutable state lives in the Hazelcast map.
 */
@Slf4j
@Service
public class ApiProxyConfigurationService {

    private final TrackedObjectDao trackedObjectDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final ApiProxyObjectClient apiProxyObjectClient;

    private final KeyMapEntriesClient keyMapEntriesClient;

    private final RequestContextCreationService requestContextCreationService;

    /**
     * Source of "scenarioPreparationResultMap", whose entries both public methods read and write
     * back under the owner request's lock.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Template for the KeyValueMapOperations policy; each $apiProxyName in it is replaced with the
     * tracked object's name.
     */
    private final Resource garravanReadKVMPropertiesResource;

    /**
     * XML for the JavaScript policy, passed on as raw bytes with no placeholder substitution.
     */
    private final Resource garravanPreparePayloadResource;

    /**
     * Template for the ServiceCallout policy, with $garravanApiProvider and
     * $apiProxyIntegrationObjectId placeholders.
     */
    private final Resource garravanSendRequestToRecordMessagesResource;

    /**
     * Script bytes attached to the JavaScript policy as its js resource.
     */
    private final Resource garravanPreparePayloadScriptResource;

    /**
     * Name of the API provider substituted into the service callout template; it defaults to
     * GarravanTestingToolApiProvider when the property is unset.
     */
    private final String garravanApiProvider;

    public ApiProxyConfigurationService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        ApiProxyObjectClient apiProxyObjectClient,
        KeyMapEntriesClient keyMapEntriesClient,
        RequestContextCreationService requestContextCreationService,
        HazelcastInstance hazelcastInstance,
        @Value("classpath:api-proxy-garravan-files/testing-tool/GarravanReadKVMProperties.xml")
        Resource garravanReadKVMPropertiesResource,
        @Value("classpath:api-proxy-garravan-files/testing-tool/GarravanPreparePayload.xml")
        Resource garravanPreparePayloadResource,
        @Value("classpath:api-proxy-garravan-files/testing-tool/GarravanSendRequestToRecordMessages.xml")
        Resource garravanSendRequestToRecordMessagesResource,
        @Value("classpath:api-proxy-garravan-files/testing-tool/garravanPreparePayloadScript.js")
        Resource garravanPreparePayloadScriptResource,
        @Value("${irt.testing.api-management.garravan-api-provider:GarravanTestingToolApiProvider}")
        String garravanApiProvider
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.apiProxyObjectClient = apiProxyObjectClient;
        this.keyMapEntriesClient = keyMapEntriesClient;
        this.requestContextCreationService = requestContextCreationService;
        this.hazelcastInstance = hazelcastInstance;
        this.garravanReadKVMPropertiesResource = garravanReadKVMPropertiesResource;
        this.garravanPreparePayloadResource = garravanPreparePayloadResource;
        this.garravanSendRequestToRecordMessagesResource = garravanSendRequestToRecordMessagesResource;
        this.garravanPreparePayloadScriptResource = garravanPreparePayloadScriptResource;
        this.garravanApiProvider = garravanApiProvider;
    }

    /**
     * Returns the same item it received, so the route keeps working on it; all results are
     * recorded as side effects on the shared ScenarioPreparationResult and the remote API
     * management system.
     */
    public ScenarioPreparationResult.ScenarioUpdateResultItem addApiProxyPolicies(
        @Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem,
        @Header("batchMode") Boolean batchMode
    ) throws IOException {
        log.debug("#addApiProxyPolicies(ScenarioUpdateResultItem scenarioUpdateResultItem, Boolean batchMode): {}, {}", scenarioUpdateResultItem, batchMode);
        // A missing batchMode header means a non-batch lookup; the flag is only forwarded to the
        // two DAO reads.
        if (batchMode == null) {
            batchMode = false;
        }
        AddApiProxyPoliciesRequest request = scenarioUpdateResultItem.getConcreteRequestEntry(AddApiProxyPoliciesRequest.class);
        IntegrationObject apiProxyIntegrationObject = request.getIntegrationObject();
        // The tracked object id is taken from the integration object's deserialized additional
        // data. The archive id is then read from the tracked object, so both lookups must succeed
        // in this order before anything else runs.
        TrackedObject trackedObject = trackedObjectDao.getById(
            apiProxyIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId(),
            batchMode
        );
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            trackedObject.getDeserializedAdditionalData().getApiProxyArchiveId(),
            apiProxyIntegrationObject.getOrganizationId(),
            batchMode
        );
        // Templates are read and filled before the lock is taken, so an IOException from a
        // resource aborts the call before any upload or result update.
        List<GarravanPolicy> garravanPolicies = buildGarravanPolicies(trackedObject, apiProxyIntegrationObject);
        RequestContext requestContext = requestContextCreationService.createRequestContext(scenarioUpdateResultItem.getRequestEntry().getAgent());
        ApiProxyModel apiProxyModel = ApiProxyModel.create(trackedObject.getName(), blobStoreEntry.getPayload());
        // True only when the model actually changed. With false and no forced update, the upload
        // inside the lock is skipped, but the KVM and tracing entry are still written.
        boolean updated = apiProxyModel.addGarravanPoliciesIfNecessary(garravanPolicies);
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        // Serialises updates to one owner request's result across nodes. It waits up to 5 minutes
        // for the lock, and the two messages are used on timeout and on interruption. The callback
        // receives the existing map value, which it casts to ScenarioPreparationResult.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            scenarioPreparationResultMap, scenarioUpdateResultItem.getOwnerRequestId(),
            (existingResult, synchronizedMap) -> {
                ScenarioPreparationResult scenarioPreparationResult = (ScenarioPreparationResult) existingResult;
                if (updated || request.isUpdateForcibly()) {
                    apiProxyObjectClient.uploadApiProxy(requestContext, apiProxyModel.getApiManagementObjectName(), apiProxyModel.getBundledModel());
                    // Marks the proxy's agent as needing post-synchronization only when a bundle
                    // was uploaded.
                    scenarioPreparationResult.getAgentIdToNeedToPerformPostSynchronization().put(apiProxyIntegrationObject.getAgentId(), true);
                }
                // Runs on every call, so the map exists before the tracing entry below is written
                // into it.
                createGarravanTestingToolKvmIfNotExist(requestContext);
                // The key is the proxy name plus ".tracingEnabled"; for proxy "Orders" it is
                // "Orders.tracingEnabled" = "true". That name is the same one substituted for
                // $apiProxyName in the GarravanReadKVMProperties template.
                keyMapEntriesClient.createOrUpdateKeyMapEntryValue(
                    "GarravanTestingToolKVM",
                    String.format("%s.tracingEnabled", trackedObject.getName()),
                    "true",
                    requestContext
                );
                // Counts the object as updated even when no upload happened, because the policies
                // were already present.
                scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().add(request.getIntegrationObjectId());
                scenarioPreparationResult.updateResultItemInTheList(scenarioUpdateResultItem);
                // Writes the modified result back under its own request id so the change is stored
                // in the map.
                scenarioPreparationResultMap.put(scenarioPreparationResult.getRequestId(), scenarioPreparationResult);
            },
            5, MINUTES,
            format("Couldn't acquire a lock for ScenarioPreparationResult %s while updating API Proxy. Time elapsed.", scenarioUpdateResultItem.getOwnerRequestId()),
            format("Interrupted exception occurred while while updating API Proxy. ModulesUpdate request id: %s.", scenarioUpdateResultItem.getOwnerRequestId())
        );
        return scenarioUpdateResultItem;
    }

    /**
     * Mirror of addApiProxyPolicies with no change check: the stripped bundle is uploaded on every
     * call. The KVM and its tracing entry are left untouched.
     */
    public ScenarioPreparationResult.ScenarioUpdateResultItem removeApiProxyPolicies(
        @Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem,
        @Header("batchMode") Boolean batchMode
    ) throws IOException {
        log.debug("#removeApiProxyPolicies(ScenarioUpdateResultItem scenarioUpdateResultItem, Boolean batchMode): {}, {}", scenarioUpdateResultItem, batchMode);
        if (batchMode == null) {
            batchMode = false;
        }
        RemoveApiProxyPoliciesRequest request = scenarioUpdateResultItem.getConcreteRequestEntry(RemoveApiProxyPoliciesRequest.class);
        IntegrationObject apiProxyIntegrationObject = request.getIntegrationObject();
        TrackedObject trackedObject = trackedObjectDao.getById(
            apiProxyIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId(),
            batchMode
        );
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            trackedObject.getDeserializedAdditionalData().getApiProxyArchiveId(),
            apiProxyIntegrationObject.getOrganizationId(),
            batchMode
        );
        RequestContext requestContext = requestContextCreationService.createRequestContext(scenarioUpdateResultItem.getRequestEntry().getAgent());
        ApiProxyModel apiProxyModel = ApiProxyModel.create(trackedObject.getName(), blobStoreEntry.getPayload());
        // Policies are removed from the in-memory model before the lock, so time spent holding the
        // lock covers only the upload and result update.
        apiProxyModel.deleteGarravanTestingToolPolicies();
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            scenarioPreparationResultMap, scenarioUpdateResultItem.getOwnerRequestId(),
            (existingResult, synchronizedMap) -> {
                ScenarioPreparationResult scenarioPreparationResult = (ScenarioPreparationResult) existingResult;
                // Unconditional upload, so the agent is always flagged for post-synchronization
                // here, unlike the add path.
                apiProxyObjectClient.uploadApiProxy(requestContext, apiProxyModel.getApiManagementObjectName(), apiProxyModel.getBundledModel());
                scenarioPreparationResult.getAgentIdToNeedToPerformPostSynchronization().put(apiProxyIntegrationObject.getAgentId(), true);
                scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().add(request.getIntegrationObjectId());
                scenarioPreparationResult.updateResultItemInTheList(scenarioUpdateResultItem);
                scenarioPreparationResultMap.put(scenarioPreparationResult.getRequestId(), scenarioPreparationResult);
            },
            5, MINUTES,
            format("Couldn't acquire a lock for ScenarioPreparationResult %s while updating API Proxy. Time elapsed.", scenarioUpdateResultItem.getOwnerRequestId()),
            format("Interrupted exception occurred while while updating API Proxy. ModulesUpdate request id: %s.", scenarioUpdateResultItem.getOwnerRequestId())
        );
        return scenarioUpdateResultItem;
    }

    /**
     * Builds three policies in a fixed list order: the KVM read, the JavaScript payload
     * preparation, then the service callout. The first gets an empty third argument and the other
     * two get "tracingEnabled=true". The list is handed to addGarravanPoliciesIfNecessary, which
     * decides whether the model changes.
     */
    private List<GarravanPolicy> buildGarravanPolicies(
        TrackedObject trackedObject,
        IntegrationObject apiProxyIntegrationObject
    ) throws IOException {
        // String.replace substitutes every occurrence. For a proxy named "Orders", each
        // $apiProxyName becomes "Orders", matching the "Orders.tracingEnabled" key written in
        // addApiProxyPolicies.
        String garravanReadKVMPropertiesContent = garravanReadKVMPropertiesResource.getContentAsString(UTF_8).replace("$apiProxyName", trackedObject.getName());
        // Fills the configured provider name and the integration object's id into the callout XML.
        // A null id here would throw from String.replace.
        String garravanSendRequestToRecordMessagesContent = garravanSendRequestToRecordMessagesResource.getContentAsString(UTF_8)
            .replace("$garravanApiProvider", garravanApiProvider)
            .replace("$apiProxyIntegrationObjectId", apiProxyIntegrationObject.getId());
        List<GarravanPolicy> garravanPolicies = new ArrayList<>();
        garravanPolicies.add(new GarravanPolicy("KeyValueMapOperations", "GarravanReadKVMProperties", "", garravanReadKVMPropertiesContent.getBytes(UTF_8)));
        // The JavaScript policy ships its script as an attached resource named
        // garravanPreparePayloadScript of type js. Its XML is used as-is, without substitution.
        garravanPolicies.add(
            new GarravanPolicy("Javascript", "GarravanPreparePayload", "tracingEnabled=true",
                garravanPreparePayloadResource.getContentAsByteArray(),
                asList(new GarravanPolicy.Resource("garravanPreparePayloadScript", "js", garravanPreparePayloadScriptResource.getContentAsByteArray())))
        );
        // The service callout carries the per-proxy integration object id substituted above.
        garravanPolicies.add(new GarravanPolicy("ServiceCallout", "GarravanSendRequestToRecordMessages", "tracingEnabled=true", garravanSendRequestToRecordMessagesContent.getBytes(UTF_8)));
        return garravanPolicies;
    }

    /**
     * Check-then-create on the "GarravanTestingToolKVM" map with environment scope. A null metadata
     * result is taken to mean the map does not exist.
     */
    private void createGarravanTestingToolKvmIfNotExist(RequestContext requestContext) {
        KeyMapEntryMetaData garravanTestingToolKVM = keyMapEntriesClient.getKeyMapEntryMetaData("GarravanTestingToolKVM", requestContext);
        if (garravanTestingToolKVM == null) {
            KeyMapEntryMetaData newKeyMapEntryMetaData = new KeyMapEntryMetaData();
            newKeyMapEntryMetaData.setName("GarravanTestingToolKVM");
            newKeyMapEntryMetaData.setScope("ENV");
            // Created only when the lookup returned null; an existing map of that name is reused
            // whatever its scope.
            keyMapEntriesClient.createNewKeyMapEntry(newKeyMapEntryMetaData, requestContext);
        }
    }
}
