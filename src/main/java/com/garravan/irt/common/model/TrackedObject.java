package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.CpiEndpointMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.ctt.CpiArtifactReference;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * One version of an object tracked on a connected system (iFlow, package, PD parameter, API
 * proxy, PI repository/directory object...). Versions of the same object share a groupId.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"payloadEntry", "deserializedAdditionalData", "tags"})
public class TrackedObject extends AbstractEntity {

    /**
     * Separator between the parts of a composed object name.
     */
    public static final String NAME_PARTS_SEPARATOR = "|";

    private String organizationId;
    private String agentId;
    private String name;
    private String displayedName;
    private TrackedObjectType objectType;
    private RegistryType registryType;
    private String version;
    private int revision;
    private String groupId;
    private String externalId;
    private String externalVersionId;
    private String correlationExternalId;
    private String correlationExternalVersionId;
    private String swcId;
    private String swcName;
    private Date creationDate;
    private Date lastChangeDate;
    private String changeBy;
    private boolean deleted;
    private String previousVersionId;
    private String nextVersionId;
    private String payloadId;
    private Boolean attachedToTicket;
    private List<String> parentObjectIds = new ArrayList<>();
    private List<Tag> tags = new ArrayList<>();
    private String additionalData;

    @JsonIgnore
    private BlobStoreEntry payloadEntry;

    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;

    /**
     * Name of a resource that lives inside a CPI artifact or an API proxy: "parent|resource".
     */
    public static String buildNameForCpiOrApiMgmtResource(String parentName, String resourceName) {
        return parentName + NAME_PARTS_SEPARATOR + resourceName;
    }

    /**
     * Name of a PI/PO communication channel: "party|component|channel" (party may be empty).
     */
    public static String buildNameForProCommunicationChannel(String party, String component, String channel) {
        return party + NAME_PARTS_SEPARATOR + component + NAME_PARTS_SEPARATOR + channel;
    }

    /**
     * @return the iFlow part of an iFlow configuration name ("iflow|parameter")
     */
    public static String extractIFlowNameFromIFlowConfigurationName(String iFlowConfigurationName) {
        return StringUtils.substringBefore(iFlowConfigurationName, NAME_PARTS_SEPARATOR);
    }

    /**
     * @return the artifact or API proxy part of a resource name built by
     * {@link #buildNameForCpiOrApiMgmtResource(String, String)}
     */
    public static String extractIFlowOrApiProxyNameFromResourceName(String resourceName) {
        return StringUtils.substringBefore(resourceName, NAME_PARTS_SEPARATOR);
    }

    /**
     * Name of a PI repository object referenced by its design object id, in the form used for PI
     * tracked object names: "name|namespace|swcVersionId", the SWC version GUID without dashes.
     */
    public static String extractNameAndTrimDashesInGuid(DesignObjectID designObjectID) {
        return StringUtils.joinWith(
            NAME_PARTS_SEPARATOR,
            designObjectID.getName(),
            designObjectID.getNamespace(),
            StringUtils.remove(designObjectID.getSoftwareComponentVersionID(), '-')
        );
    }

    @JsonIgnore
    public TrackedObject getSelf() {
        return this;
    }

    /**
     * @return the version, or null when the object is not flagged as versioned
     */
    @JsonIgnore
    public String getVersionIfVersionedFlagIsTrue() {
        return getDeserializedAdditionalData().isVersioned() ? version : null;
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String additionalData) {
        return readJson(additionalData, AdditionalData.class, AdditionalData::new);
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private boolean versioned;
        private String systemId;
        private String fingerprint;
        private String contentType;

        // CPI artifacts
        private String packageTechnicalName;
        private String packageDisplayedName;
        private String packageExternalId;
        private String artifactDescription;
        private String runtimeLocationId;
        private String runtimeStatus;
        private String runtimeArtifactVersion;
        private Date deployedOn;
        private List<SenderMetadata> senderMetadataList = new ArrayList<>();
        private List<CpiEndpointMetadata> receiverMetadataList = new ArrayList<>();
        private Set<String> modelStepIds = new LinkedHashSet<>();
        private Set<CpiArtifactReference> artifactReferences = new HashSet<>();
        private Set<CpiArtifactReference> notFoundArtifactReferences = new HashSet<>();
        private Set<CpiArtifactReference> notSupportedArtifactReferences = new HashSet<>();

        // Partner Directory
        private String partnerId;
        private Set<String> interfaceDeterminationUrls = new LinkedHashSet<>();
        private Set<String> embeddedInterfaceDeterminationUrls = new LinkedHashSet<>();

        // Cloud TPM / B2B
        private String customMappingIFlowUrl;
        private String preIFlowUrl;
        private String postIFlowUrl;
        private B2BScenarioMetadata.Direction b2bScenarioDirection;
        private String b2bScenarioDetailsId;
        private String cloudAgreementId;
        private String parentCompanyId;
        private String tpmBusinessEntityShortName;
        private String updateStatus;
        private boolean activated;
        private boolean senderPayloadArchived;
        private boolean receiverPayloadArchived;
        private String integrationAdvisoryObjectStatus;
        private List<LinkToTrackedObjectByName> linkedTrackedObjectNames = new ArrayList<>();

        // PI transports
        private List<XiReferenceMetadata> xiReferenceMetadataList = new ArrayList<>();

        // API Management
        private String apiProxyArchiveId;
        private String apiProxyTitle;
        private String apiProxyApiType;
        private String apiProxyDeploymentStatus;
        private boolean changed;
        private String keyValueMapName;

        /**
         * Copies every value that is set (not null) in the other additional data onto this one.
         */
        public void mergeAdditionalData(AdditionalData other) {
            if (other == null) {
                return;
            }
            try {
                String otherJson = jsonMapper.copy()
                    .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    .writeValueAsString(other);
                jsonMapper.readerForUpdating(this).readValue(otherJson);
            } catch (JsonProcessingException ex) {
                throw new DataSerializationException(String.format("Error occurred while merging %s into %s", other, this), ex);
            }
        }

        /**
         * Link from this object to another one known only by its name and type (the other object
         * may not be synchronized yet).
         */
        @Getter
        @Setter
        @ToString
        @NoArgsConstructor
        @AllArgsConstructor
        public static class LinkToTrackedObjectByName implements Serializable {
            private String name;
            private TrackedObjectType objectType;
        }
    }
}
