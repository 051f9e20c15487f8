/*
 * Static builders turn Cloud Integration artifacts, the resources inside them and topic names into
 * TrackedObject instances. All of them start from createBaseTrackedObject, which fills the
 * organization, agent, system id, a fresh random group id, the Cloud Integration registry, the
 * type and the name. Artifact objects take their dates and package data from the artifact.
 * Resource objects copy version, dates and change author from an already built parent tracked
 * object. createBlobStoreEntry wraps raw bytes as a tracked-object payload, and the PI/PO service
 * also uses it to store object XML.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.UUID;

/**
 * Builds tracked objects of Cloud Integration artifacts, their resources and virtual objects.
 */
public class CpiTrackedObjectsFactory extends TrackedObjectsFactory {

    public static TrackedObject createCpiArtifactTrackedObject(CpiArtifact cpiArtifact, TrackedObjectType objectType, Agent agent) {
        TrackedObject trackedObject = createBaseTrackedObject(agent, objectType, cpiArtifact.getTechnicalName());
        trackedObject.setDisplayedName(cpiArtifact.getDisplayedName());
        trackedObject.setExternalId(cpiArtifact.getExternalId());
        trackedObject.setVersion(cpiArtifact.getVersion());
        // A missing modification date makes the object count as created and changed at build time,
        // and both dates always get the same value.
        Date modificationDate = cpiArtifact.getModificationDate() != null ? cpiArtifact.getModificationDate() : new Date();
        trackedObject.setCreationDate(modificationDate);
        trackedObject.setLastChangeDate(modificationDate);
        // Package fields go into the deserialized additional data, so serializeAdditionalData must
        // run after them for the values to reach the serialized form.
        trackedObject.getDeserializedAdditionalData().setPackageTechnicalName(cpiArtifact.getPackageName());
        trackedObject.getDeserializedAdditionalData().setPackageExternalId(cpiArtifact.getPackageExternalId());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * A resource stored inside an artifact; named "artifact|resource".
     */
    public static TrackedObject createResourceTrackedObject(TrackedObject parent, String resourceName, TrackedObjectType objectType, byte[] payload, String extension) {
        // A temporary agent carries the parent's agent id, organization and system id, so the
        // resource lands under the same owner as its artifact.
        Agent agent = new Agent();
        agent.setId(parent.getAgentId());
        agent.setOrganizationId(parent.getOrganizationId());
        agent.setSystemId(parent.getDeserializedAdditionalData().getSystemId());
        TrackedObject trackedObject = createBaseTrackedObject(agent, objectType, TrackedObject.buildNameForCpiOrApiMgmtResource(parent.getName(), resourceName));
        trackedObject.setDisplayedName(resourceName);
        trackedObject.setVersion(parent.getVersion());
        // Both dates come from the parent's last change date rather than now, which keeps a
        // resource aligned with the artifact version it was read from.
        trackedObject.setCreationDate(parent.getLastChangeDate());
        trackedObject.setLastChangeDate(parent.getLastChangeDate());
        trackedObject.setChangeBy(parent.getChangeBy());
        // The payload entry is labelled with the plain resource name and the given extension, not
        // the combined tracked name.
        trackedObject.setPayloadEntry(createBlobStoreEntry(payload, resourceName, extension, parent.getOrganizationId()));
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * A virtual (not stored) object standing for an Event Mesh topic that iFlows can be linked to.
     */
    public static TrackedObject createTopicVirtualObject(String topic, Agent agent) {
        // The object type is null, and the next lines replace the registry set by the base builder
        // with null.
        TrackedObject trackedObject = createBaseTrackedObject(agent, null, topic);
        trackedObject.setDisplayedName(topic);
        trackedObject.setRegistryType(null);
        return trackedObject;
    }

    /**
     * The entry's creation date is the time of this call; name and extension live in the entry's
     * additional data, which is serialized before returning.
     */
    public static BlobStoreEntry createBlobStoreEntry(byte[] payload, String name, String extension, String organizationId) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(name);
        payloadEntry.getDeserializedAdditionalData().setExtension(extension);
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    /**
     * Does not serialize the additional data; the artifact and resource builders do that after
     * adding their own fields, the topic builder does not.
     */
    private static TrackedObject createBaseTrackedObject(Agent agent, TrackedObjectType objectType, String name) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        // Each call draws a new random group id, so two objects built from the same input never
        // share a group.
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setObjectType(objectType);
        trackedObject.setName(name);
        return trackedObject;
    }
}
