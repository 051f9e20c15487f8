/*
 * Describes an alert target whose connection details (credentials, URL or e-mail) live in a JSON
 * string. The string is parsed lazily into AdditionalData, and the result is cached until
 * setAdditionalData replaces the string. Changes to the parsed data reach the string only through
 * serializeAdditionalData. replacePasswordByStub relies on this pair to mask passwords in place on
 * the given objects.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A target to which alerts are forwarded (mail or HTTP).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = "deserializedAdditionalData")
public class ExternalIntegration extends AbstractEntity {

    public static final String PASSWORD_STUB = "SECURED";

    private String organizationId;
    private String name;
    private ExternalIntegrationType integrationType;
    private Date creationDate;
    private String createdBy;
    private Date modificationDate;
    private String modifiedBy;
        private String additionalData;

    /**
     * Transient and ignored by Jackson, so it is never written out; a fresh copy is null until the
     * getter parses additionalData.
     */
    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;

    /**
     * Masks in place: each integration whose password is set gets the stub and is reserialized, so
     * both the parsed data and the JSON string carry "SECURED" instead of the password. A null
     * list does nothing, and integrations without a password are left unchanged.
     */
    public static void replacePasswordByStub(List<ExternalIntegration> externalIntegrations) {
        if (externalIntegrations == null) {
            return;
        }
        for (ExternalIntegration externalIntegration : externalIntegrations) {
            AdditionalData data = externalIntegration.getDeserializedAdditionalData();
            if (data.getPassword() != null) {
                data.setPassword(PASSWORD_STUB);
                externalIntegration.serializeAdditionalData();
            }
        }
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
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String additionalData) {
        return readJson(additionalData, AdditionalData.class, AdditionalData::new);
    }

    /**
     * toString omits the password so it stays out of log text; username and basicAuth are still
     * printed.
     */
    @Getter
    @Setter
    @ToString(exclude = "password")
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private boolean basicAuth;
        private String username;
        private String password;
        /**
         * Webhook URL of an HTTPS integration.
         */
        private String url;
        /**
         * Receiver address of an e-mail integration.
         */
        private String email;
    }
}
