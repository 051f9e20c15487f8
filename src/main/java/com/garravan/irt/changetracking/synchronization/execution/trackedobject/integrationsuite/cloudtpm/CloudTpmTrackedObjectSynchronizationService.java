/*
 * Handles the Cloud TPM cases of synchronizing single objects. MIG and MAG objects are routed to
 * version-by-version synchronization through the injected advisory service. For every other
 * created or updated object, the current payload is downloaded and attached as a blob entry, taken
 * from the aggregated object, the raw agreement template, or serialized metadata. Metadata already
 * set on the pair during type-level preparation is reused instead of being fetched again.
 * Separately, TPM objects referenced by synchronized CPI objects are added to the run's filter,
 * and their types are returned so they can be synchronized next.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.retriever.CloudTpmRetriever;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Cloud TPM specific parts of synchronizing one object: MIG and MAG objects are synchronized with
 * all their remote versions, every other TPM object gets its current payload attached (the
 * aggregated profile for companies and partners, the whole template JSON for agreement templates,
 * the metadata for the rest).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CloudTpmTrackedObjectSynchronizationService {

    /**
     * A single mapper with default settings is shared across calls, and it is used only for
     * writing.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final CloudTpmRetriever cloudTpmRetriever;
    private final CloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService cloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService;
    private final AgreementTemplateClient agreementTemplateClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Only MIG and MAG objects go through synchronizeVersionedObject. Every other type uses
     * attachPayload.
     */
    public boolean isSynchronizedWithRemoteVersions(TrackedObjectType objectType) {
        return objectType == TrackedObjectType.CLOUD_MIG || objectType == TrackedObjectType.CLOUD_MAG;
    }

    public CttObjectSynchronizationResult synchronizeVersionedObject(ObjectVersionsPair objectVersionsPair, Agent agent, boolean batchMode) {
        // The whole pair is handed to the advisory service's synchronizeVersions, and its result
        // is returned unchanged.
        return cloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService.synchronizeVersions(objectVersionsPair, agent, batchMode);
    }

    /**
     * Downloads the payload of the new version of a created or updated object and attaches it.
     */
    public void attachPayload(ObjectVersionsPair objectVersionsPair, Agent agent) {
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        // Deleted and not-updated pairs, and pairs without a new version, are left without a new
        // payload entry.
        if (newVersion == null || (objectVersionsPair.getType() != ObjectVersionsPair.Type.OBJECT_IS_CREATED
            && objectVersionsPair.getType() != ObjectVersionsPair.Type.OBJECT_IS_UPDATED)) {
            return;
        }
        String payload;
        if (TrackedObjectType.getTpmAuxiliaryObjectTypes().contains(newVersion.getObjectType())) {
            AggregatedTpmObject aggregatedTpmObject = cloudTpmRetriever.retrieveAggregatedTpmObject(newVersion, agent);
            // Auxiliary object types store the raw payload of the aggregated object.
            payload = aggregatedTpmObject.getRawPayload();
        } else if (newVersion.getObjectType() == TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE) {
            // Agreement creation reads CompanyData and B2bScenarioDetails of the whole template.
            String versionId = newVersion.getExternalVersionId() != null ? newVersion.getExternalVersionId() : newVersion.getExternalId();
            // The external version id is preferred and the external id is the fallback. The raw
            // JSON of the whole template is stored without any parsing.
            payload = agreementTemplateClient.getSingleRaw(requestContextCreationService.createRequestContext(agent), versionId);
        } else {
            // prepareTpmObjectsForSync puts the remote metadata on the pair, so no second remote
            // call is needed when it is present.
            TpmObjectMetadata metadata = objectVersionsPair.getCloudAgreementMetadata();
            try {
                payload = OBJECT_MAPPER.writeValueAsString(metadata != null ? metadata : cloudTpmRetriever.retrieveTpmObjectPerType(newVersion, agent));
            } catch (JsonProcessingException ex) {
                // A serialization failure is rethrown as an ApplicationException that names the
                // object's type title and name.
                throw new ApplicationException(String.format("Couldn't serialize metadata of %s %s", newVersion.getObjectType().getTitle(), newVersion.getName()), ex);
            }
        }
        // A null payload is stored as an empty byte array, so the entry is always created.
        newVersion.setPayloadEntry(CloudTpmTrackedObjectsFactory.createBlobStoreEntry(
            payload == null ? new byte[0] : payload.getBytes(StandardCharsets.UTF_8), agent.getOrganizationId()));
    }

    /**
     * Adds the TPM objects referenced by synchronized CPI objects to the filter (unless this run
     * already synchronized them) and returns their types.
     */
    public List<TrackedObjectType> getCloudTpmObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter(
        Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap,
        Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized,
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter
    ) {
        // Types are collected once each, in the order their first new reference is met.
        List<TrackedObjectType> objectTypes = new ArrayList<>();
        for (TpmObjectReference reference : tpmObjectReferencesThatShouldBeSynchronized) {
            TrackedObjectType objectType = CloudTpmTrackedObjectConstants.TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE.get(reference.getObjectType());
            // References whose type has no mapping, or maps to a type that is not a TPM object,
            // are skipped.
            if (objectType == null || !TrackedObjectType.isTpmObject(objectType)) {
                continue;
            }
            // A null map is treated as if nothing had been synchronized yet.
            Set<String> alreadySynchronizedNames = objectTypeToAlreadySynchronizedObjectNamesMap == null
                ? Collections.emptySet()
                : objectTypeToAlreadySynchronizedObjectNamesMap.getOrDefault(objectType, Collections.emptySet());
            // Example: if PARTNER "P1" was already synchronized in this run, a reference to "P1"
            // is skipped while "P2" is added to the filter.
            if (alreadySynchronizedNames.contains(reference.getObjectId())) {
                continue;
            }
            // The filter is changed in place, which is how the caller's next type-level
            // preparation sees these names.
            cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(reference.getObjectId(), objectType);
            if (!objectTypes.contains(objectType)) {
                objectTypes.add(objectType);
            }
        }
        return objectTypes;
    }
}
