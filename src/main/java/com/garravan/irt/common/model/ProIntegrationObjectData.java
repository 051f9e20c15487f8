package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.io.Serializable;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Data of a PI/PO integration object (ICO, receiver determination, sender/receiver agreement).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = "deserializedAdditionalData")
public class ProIntegrationObjectData extends IntegrationObjectData {

    private String organizationId;
    private String title;
    private String header;
    private String hash;
    private String relatedObjectsFieldName;
    private String serializedSenderModuleProcessId;
    private boolean loggingConfigurationPresentedInModel;
    private boolean defaultAdapterModulesValidationFailed;
        private String additionalData;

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
        private ProcessingType scenarioProcessingType;
    }
}
