/*
 * Entity for a message request to an integration object's endpoint, which references the request
 * and response payloads by id and can also hold them as loaded blobs. The request method, body
 * type, headers and response details sit in a JSON string behind a lazily parsed AdditionalData
 * view, which must be written back with serializeAdditionalData.
 */
package com.garravan.irt.common.model.testingtool.messagesending;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A message sent (or kept as a template to send) to an endpoint of an integration object, with its
 * request and the response received.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class SendMessageRequest extends AbstractEntity {

    private String organizationId;
    private String integrationObjectId;
    private String integrationObjectName;
    private String collection;
    private String name;
    private String url;
    private SupportedAdapterType adapterType;
    /**
     * Primitive, so a new request is not a template until set.
     */
    private boolean template;
    private String requestPayloadId;
    private String responsePayloadId;
    private Date creationDate;
    private String createdBy;
    private String additionalData;

    @ToString.Exclude
    private BlobStoreEntry requestPayload;

    @ToString.Exclude
    private BlobStoreEntry responsePayload;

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
        // Clearing the cache makes sure the next read reflects the new string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private RequestMethod requestMethod;
        private RequestBodyContentType requestBodyContentType;
        /**
         * LinkedHashMap keeps the headers in insertion order; the values are untyped Objects.
         */
        private Map<String, Object> requestHeaders = new LinkedHashMap<>();
        /**
         * Boxed, so it can be null when no status is recorded.
         */
        private Integer responseStatusCode;
        private String correlationId;
        private String runtimeLocationId;
    }
}
