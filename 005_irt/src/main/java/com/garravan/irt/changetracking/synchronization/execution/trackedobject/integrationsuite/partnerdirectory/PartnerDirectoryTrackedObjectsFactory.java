/*
 * Static builders that turn partner directory entities (parameters, alternative partners and
 * partners) into `TrackedObject` records for one agent, and payload bytes into `BlobStoreEntry`
 * records. Each builder stamps the agent's organization and id, a fresh random group id and the
 * `PARTNER_DIRECTORY` registry type, and derives the name and displayed name from the entity's
 * identifiers. String parameters and alternative partners get their payload blob at once. Binary
 * parameters keep only their content type, and `createBlobStoreEntryForBinaryParam` builds their
 * blob from the raw value.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.PayloadDownloadResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PartnerDirectoryTrackedObjectsFactory extends TrackedObjectsFactory {

    public static final List<String> CONTENT_TYPES_WITHOUT_COMPRESSION = ImmutableList.of("zip", "gz", "zlib", "crt");
    /**
     * Maps a binary parameter's content type to a file extension. Only "text" differs ("txt"). Any
     * content type not listed gives null from `get`, so the blob's extension is set to null.
     */
    private static final Map<String, String> CONTENT_TYPE_TO_EXTENSION = ImmutableMap.<String, String>builder()
        .put("xml", "xml")
        .put("xsl", "xsl")
        .put("xsd", "xsd")
        .put("json", "json")
        .put("text", "txt")
        .put("zip", "zip")
        .put("gz", "gz")
        .put("zlib", "zlib")
        .put("crt", "crt")
        .build();

    /**
     * Name is "pid|id", the same form as the service's parameter name extractor. The object type
     * comes from `valueOf` on the source type's enum name, which throws `IllegalArgumentException`
     * when no `TrackedObjectType` has that name.
     */
    public static TrackedObject createPartnerDirectoryParameterTrackedObject(PartnerDirectoryParameter partnerDirectoryParameter,
                                                                             Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        // A new random UUID on every call, so building the same parameter twice gives two
        // different group ids.
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.PARTNER_DIRECTORY);
        String name = String.format("%s|%s", partnerDirectoryParameter.getPid(), partnerDirectoryParameter.getId());
        trackedObject.setName(name);
        trackedObject.setDisplayedName(name);
        trackedObject.setChangeBy(partnerDirectoryParameter.getModifiedBy());
        trackedObject.setCreationDate(partnerDirectoryParameter.getCreatedTime());
        trackedObject.setLastChangeDate(partnerDirectoryParameter.getModificationDate());
        trackedObject.setObjectType(TrackedObjectType.valueOf(partnerDirectoryParameter.getType().name()));
        // Binary parameters get no payload here. Their content type is written to the additional
        // data, and `serializeAdditionalData` must run after the change so that the serialized
        // form includes it.
        if (trackedObject.getObjectType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            trackedObject.getDeserializedAdditionalData().setContentType(partnerDirectoryParameter.getContentType());
            trackedObject.serializeAdditionalData();
        } else {
            // Every non-binary parameter stores its value as UTF-8 bytes. A null value throws
            // `NullPointerException` from `getBytes`.
            byte[] payload = partnerDirectoryParameter.getValue().getBytes(StandardCharsets.UTF_8);
            BlobStoreEntry payloadEntry = createBlobStoreEntry(payload, partnerDirectoryParameter.getId(), agent.getOrganizationId());
            trackedObject.setPayloadId(payloadEntry.getId());
            trackedObject.setPayloadEntry(payloadEntry);
        }
        return trackedObject;
    }

    /**
     * The name comes from `PartnerDirectoryUtils` using agency, scheme and id. The owning
     * partner's pid goes into the additional data, and the whole entity, serialized to JSON,
     * becomes the payload. A serialization failure is rethrown as `DataSerializationException`
     * carrying the object's name.
     */
    public static TrackedObject createAlternativePartnerTrackedObject(AlternativePartner alternativePartner,
                                                                      Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.PARTNER_DIRECTORY);
        String name = PartnerDirectoryUtils.createTrackedObjectNameFromAlternativePartnerIdentifiers(
            alternativePartner.getAgency(),
            alternativePartner.getScheme(),
            alternativePartner.getId());
        trackedObject.setName(name);
        trackedObject.setDisplayedName(name);
        trackedObject.setChangeBy(alternativePartner.getLastModifiedBy());
        trackedObject.setCreationDate(alternativePartner.getCreatedTime());
        trackedObject.setLastChangeDate(alternativePartner.getLastModifiedTime());
        trackedObject.setObjectType(TrackedObjectType.ALTERNATIVE_PARTNER);
        trackedObject.getDeserializedAdditionalData().setPartnerId(alternativePartner.getPid());
        // Serialized before the payload step so the partner id is kept in the serialized
        // additional data.
        trackedObject.serializeAdditionalData();
        try {
            byte[] payload = new ObjectMapper().writeValueAsBytes(alternativePartner);
            BlobStoreEntry payloadEntry = createBlobStoreEntry(payload, alternativePartner.getId(), agent.getOrganizationId());
            trackedObject.setPayloadId(payloadEntry.getId());
            trackedObject.setPayloadEntry(payloadEntry);
        } catch (JsonProcessingException jsonProcessingException) {
            throw new DataSerializationException(String.format("Error occurred while serializing payload data Alternative Partner %s.", trackedObject.getName()), jsonProcessingException);
        }
        return trackedObject;
    }

    /**
     * PD partners carry no payload. Creation and last change dates are both set to one `Date`
     * taken at build time rather than read from the partner, and the pid serves as name and
     * displayed name.
     */
    public static TrackedObject createPartnerTrackedObject(Partner partner,
                                                           Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.PARTNER_DIRECTORY);
        Date currentDate = new Date();
        trackedObject.setCreationDate(currentDate);
        trackedObject.setLastChangeDate(currentDate);
        trackedObject.setName(partner.getPid());
        trackedObject.setDisplayedName(partner.getPid());
        trackedObject.setObjectType(TrackedObjectType.PD_PARTNER);
        return trackedObject;
    }

    /**
     * Unlike `createBlobStoreEntry`, this sets an extension from the content type. Example: "zip"
     * keeps the value's UTF-8 bytes with extension "zip", while "xml" Base64-decodes the value and
     * uses extension "xml". Invalid Base64 makes the decoder throw `IllegalArgumentException`.
     */
    public static BlobStoreEntry createBlobStoreEntryForBinaryParam(String paramValue,
                                                                    String parameterId,
                                                                    String contentType,
                                                                    String organizationId) {
        byte[] payload;
        // values of these content types are taken as is, the others are Base64-decoded
        if (CONTENT_TYPES_WITHOUT_COMPRESSION.contains(contentType)) {
            payload = paramValue.getBytes(StandardCharsets.UTF_8);
        } else {
            payload = Base64.getDecoder().decode(paramValue.getBytes(StandardCharsets.UTF_8));
        }
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setExtension(CONTENT_TYPE_TO_EXTENSION.get(contentType));
        payloadEntry.getDeserializedAdditionalData().setName(parameterId);
        // Must follow the two setters above, or the extension and name stay only in the
        // deserialized view.
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    /**
     * Wraps the parameter's raw value, undecoded, together with the caller's download time.
     */
    protected static PayloadDownloadResult createPayloadDownloadResult(PartnerDirectoryParameter partnerDirectoryParameter,
                                                                       long downloadTime) {
        PayloadDownloadResult payloadDownloadResult = new PayloadDownloadResult();
        payloadDownloadResult.setRawPayload(partnerDirectoryParameter.getValue());
        payloadDownloadResult.setDownloadTime(downloadTime);
        return payloadDownloadResult;
    }

    /**
     * Shared by string parameters and alternative partners, which both pass their own id as
     * `parameterId`. The blob gets that id as its name and no extension.
     */
    private static BlobStoreEntry createBlobStoreEntry(byte[] payload,
                                                       String parameterId,
                                                       String organizationId) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(parameterId);
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }
}
