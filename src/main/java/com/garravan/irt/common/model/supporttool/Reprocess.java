/*
 * Entity for a reprocessing request that keeps its extra settings as a JSON string. A lazily
 * parsed AdditionalData view is kept in step with that string.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A request to reprocess the message of an alert, retried by the reprocessing job up to
 * maxReprocessRetries times.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Reprocess extends AbstractEntity {

    private String organizationId;
    private String msgId;
    private int retries;
    private int maxReprocessRetries;
    private String additionalData;

    @JsonIgnore
    @ToString.Exclude
    private transient AdditionalData deserializedAdditionalData;

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = readJson(additionalData, AdditionalData.class, AdditionalData::new);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next read parse the new string instead of returning
        // stale data.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Edits made through the parsed object reach additionalData only when this method is called.
     */
    public void serializeAdditionalData() {
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData {

        private String agentId;
    }
}
