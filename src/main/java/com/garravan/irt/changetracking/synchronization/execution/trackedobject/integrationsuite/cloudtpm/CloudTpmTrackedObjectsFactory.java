/*
 * Turns Cloud TPM metadata and Integration Advisory object versions into tracked objects under the
 * CLOUD_TPM registry, and builds the blob entries and download results that carry their payloads.
 * Both tracked-object builders start from createBaseTrackedObject, which fills the agent,
 * organization, group and registry fields. They then copy the remote fields and end by serializing
 * the additional data, so every setter on the deserialized additional data must run before that
 * last call. References held by agreement templates and mapping guideline versions become
 * name-based links through collectReferences.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObjectVersion;
import com.garravan.integration.tpm.entity.integrationadvisory.MagVersion;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.PayloadDownloadResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Builds tracked objects and payload entries of Cloud TPM objects.
 */
public class CloudTpmTrackedObjectsFactory extends TrackedObjectsFactory {

    /**
     * A tracked object of a TPM object read from its latest metadata; the payload is attached
     * later, when the object is synchronized.
     */
    public static TrackedObject createTpmTrackedObject(TpmObjectMetadata metadata, TrackedObjectType objectType, Agent agent) {
        // A TPM object gets a fresh random group id, so two calls for the same metadata produce
        // objects in different groups.
        TrackedObject trackedObject = createBaseTrackedObject(agent, objectType, UUID.randomUUID().toString());
        // Name and external id both take the TPM object id; the readable name goes only to the
        // displayed name.
        trackedObject.setName(metadata.getObjectId());
        trackedObject.setDisplayedName(metadata.getName());
        trackedObject.setExternalId(metadata.getObjectId());
        trackedObject.setVersion(metadata.getVersion());
        trackedObject.setChangeBy(metadata.getModifiedBy());
        // When the metadata has no modification date, the current time is used for both the
        // creation and the last change date, so these dates are never null here.
        Date modifiedDate = metadata.getModifiedDate() != null ? metadata.getModifiedDate() : new Date();
        trackedObject.setCreationDate(modifiedDate);
        trackedObject.setLastChangeDate(modifiedDate);
        trackedObject.getDeserializedAdditionalData().setActivated(metadata.isActivated());
        // The instanceof checks are independent, so a metadata object matching several types gets
        // every matching block, each in this order.
        if (metadata instanceof TpmBusinessEntity businessEntity) {
            trackedObject.getDeserializedAdditionalData().setTpmBusinessEntityShortName(businessEntity.getShortName());
            trackedObject.getDeserializedAdditionalData().setParentCompanyId(businessEntity.getParentId());
        }
        if (metadata instanceof B2BScenarioMetadata b2bScenario) {
            // Replaces the object id set above with the scenario's source, so B2B scenarios carry
            // their source as name while the external id stays the object id.
            trackedObject.setName(b2bScenario.getSource());
            trackedObject.getDeserializedAdditionalData().setCloudAgreementId(b2bScenario.getAgreementId());
            trackedObject.getDeserializedAdditionalData().setUpdateStatus(b2bScenario.getUpdateStatus());
        }
        if (metadata instanceof AgreementTemplateMetadata agreementTemplate) {
            // Its company or subsidiary, communication partner and guidelines, as the retriever collected them.
            trackedObject.getDeserializedAdditionalData().setLinkedTrackedObjectNames(collectReferences(agreementTemplate.getTpmObjectReferences()));
        }
        // Writes every additional-data setter above into the stored form; a change made to the
        // deserialized data after this call is not part of the returned object's serialized data.
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * Unlike TPM objects, the object joins the caller's group id, and its dates are copied as
     * given, so they stay null when the remote version has none.
     */
    public static TrackedObject createIntegrationAdvisoryTrackedObject(IntegrationAdvisoryObjectVersion remoteVersion, String groupId, Agent agent) {
        // The type is matched by constant name; valueOf throws IllegalArgumentException when
        // TrackedObjectType has no constant named like the remote object type.
        TrackedObjectType objectType = TrackedObjectType.valueOf(remoteVersion.getObjectType().name());
        TrackedObject trackedObject = createBaseTrackedObject(agent, objectType, groupId);
        trackedObject.setName(remoteVersion.getName());
        trackedObject.setDisplayedName(remoteVersion.getName());
        trackedObject.setExternalId(remoteVersion.getObjectId());
        trackedObject.setExternalVersionId(remoteVersion.getVersionId());
        trackedObject.setCorrelationExternalVersionId(remoteVersion.getImportCorrelationObjectId());
        trackedObject.setVersion(remoteVersion.getVersion());
        trackedObject.setChangeBy(remoteVersion.getModifiedBy());
        trackedObject.setCreationDate(remoteVersion.getModifiedDate());
        trackedObject.setLastChangeDate(remoteVersion.getModifiedDate());
        trackedObject.getDeserializedAdditionalData().setIntegrationAdvisoryObjectStatus(remoteVersion.getStatus());
        if (remoteVersion instanceof MagVersion magVersion) {
            // Only mapping guideline versions record links, built from the same reference list
            // logic as agreement templates.
            trackedObject.getDeserializedAdditionalData().setLinkedTrackedObjectNames(collectMagVersionReferences(magVersion, trackedObject.getId()));
        }
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * Links of a mapping guideline version to the guidelines it maps, by their TPM object id.
     */
    public static List<TrackedObject.AdditionalData.LinkToTrackedObjectByName> collectMagVersionReferences(MagVersion magVersion, String trackedObjectId) {
        return collectReferences(magVersion.getTpmObjectReferences());
    }

    /**
     * Links to the TPM objects the references name, by their TPM object id.
     */
    private static List<TrackedObject.AdditionalData.LinkToTrackedObjectByName> collectReferences(List<TpmObjectReference> references) {
        // Links keep the order of the references. A reference whose object type has no entry in
        // the type map is dropped without notice, so an empty list or one with only unknown types
        // gives an empty list.
        List<TrackedObject.AdditionalData.LinkToTrackedObjectByName> links = new ArrayList<>();
        for (TpmObjectReference reference : references) {
            TrackedObjectType referencedType = CloudTpmTrackedObjectConstants.TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE.get(reference.getObjectType());
            if (referencedType != null) {
                links.add(new TrackedObject.AdditionalData.LinkToTrackedObjectByName(reference.getObjectId(), referencedType));
            }
        }
        return links;
    }

    /**
     * The entry is always tagged as a tracked-object payload with extension json and the current
     * time; it is only built here, and storing it is up to the caller.
     */
    public static BlobStoreEntry createBlobStoreEntry(byte[] payload, String organizationId) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setExtension("json");
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    /**
     * The download time is stored exactly as passed, with no unit conversion.
     */
    public static PayloadDownloadResult createPayloadDownloadResult(String payload, long downloadTime) {
        PayloadDownloadResult payloadDownloadResult = new PayloadDownloadResult();
        payloadDownloadResult.setRawPayload(payload);
        payloadDownloadResult.setDownloadTime(downloadTime);
        return payloadDownloadResult;
    }

    /**
     * The system id from the agent goes into additional data first, so the callers' own
     * additional-data setters add to it and their final serialization includes it.
     */
    private static TrackedObject createBaseTrackedObject(Agent agent, TrackedObjectType objectType, String groupId) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(groupId);
        trackedObject.setRegistryType(RegistryType.CLOUD_TPM);
        trackedObject.setObjectType(objectType);
        return trackedObject;
    }
}
