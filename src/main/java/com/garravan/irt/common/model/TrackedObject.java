package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
    }
}
