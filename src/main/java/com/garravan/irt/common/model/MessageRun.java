/*
 * Records one attempt to send an inbound message of a test run, with its status, error and sending
 * time, and keeps extra details as JSON in additionalData. The parsed form is cached on first read
 * and cleared by setAdditionalData, and serializeAdditionalData writes edits back. isAggregation
 * reads straight through that parsed form.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Sending of one inbound message within a test run.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = "deserializedAdditionalData")
public class MessageRun extends AbstractEntity {
    private String organizationId;
    private String testRunId;
    private String inboundMessageId;
    private String messageGroupId;
    private String externalMessageId;
    private MessageRunStatus runStatus;
    private String errorMessage;
    private Date sendingDate;
        private String additionalData;

    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;
    
    /**
     * @return true when the message was sent for aggregation testing
     */
    @JsonIgnore
    public boolean isAggregation() {
        // Triggers parsing of additionalData if it has not been read yet; JSON without the flag
        // reads as false, the primitive default.
        return getDeserializedAdditionalData().isAggregation();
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

    /**
     * Writes the (possibly changed) deserialized additional data back into the JSON column.
     */
    public void serializeAdditionalData() {
        // Goes through the getter, so unparsed data is parsed before it is written back.
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String additionalData) {
        // Static, so raw JSON can be parsed without an entity.
        return readJson(additionalData, AdditionalData.class, AdditionalData::new);
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private String correlationId;
        /**
         * The message was sent with an aggregation correlation id injected into its payload.
         */
        private boolean aggregation;
    }
}
