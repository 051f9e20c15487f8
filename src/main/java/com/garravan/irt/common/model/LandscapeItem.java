/*
 * Models one system of a landscape, tied to an agent, with flags for its role and permissions and
 * a JSON additionalData that holds reviewer e-mails. It uses the same cache protocol as Landscape:
 * getDeserializedAdditionalData parses once, setAdditionalData drops the cached object, and
 * serializeAdditionalData must run after edits, or they are lost.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A system (agent) in a landscape, as source or as a target.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"deserializedAdditionalData", "agent"})
public class LandscapeItem extends AbstractEntity {
    private String landscapeId;
    private String agentId;
    private String agentSystemId;
    private String landscapeItemDefinition;
    private String systemDescription;
    private String tagId;
    // Role flag that Landscape reads to split its items into the source and the targets.
    private boolean source;
    private boolean virtual;
    private boolean requireApproval;
    private boolean possibilityToImportTo;
    private boolean possibilityToRollback;
    private List<String> reviewers = new ArrayList<>();
    private Agent agent;
        private String additionalData;

    // Transient cache of additionalData; setAdditionalData clears it, so it never outlives the
    // string it was parsed from.
    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;
    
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

    /**
     * Writes the (possibly changed) deserialized additional data back into the JSON column.
     */
    public void serializeAdditionalData() {
        // Writes back through the getter, so the string is parsed first if nothing has read it
        // yet.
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
        private List<String> reviewerEmails = new ArrayList<>();
    }
}
