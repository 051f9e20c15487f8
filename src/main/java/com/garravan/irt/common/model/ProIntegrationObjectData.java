/*
 * Extends the integration object data with PI/PO specifics: a message header key, a hash, a
 * reference to a serialized sender module process, and a JSON additionalData. The module process
 * bytes must be placed in serializedSenderModuleProcess before deserializeSenderModuleProcess
 * turns them into senderModuleProcess. additionalData follows the lazy cache protocol: it is
 * parsed on first read, the setter drops the cache, and serializeAdditionalData writes it back.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.exception.DataDeserializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
    /**
     * Message header (key) of the object; stored in the header column as the six parts joined by
     * "|" (see MessageHeaderIdTypeHandler).
     */
    private MessageHeaderID header;
    private String hash;
    private String relatedObjectsFieldName;
    private String serializedSenderModuleProcessId;
    private boolean loggingConfigurationPresentedInModel;
    private boolean defaultAdapterModulesValidationFailed;

    /**
     * Filled by searches, not persisted: the tracked object this object was created from and the
     * related objects named by {@link #relatedObjectsFieldName}.
     */
    private transient TrackedObject trackedObject;
    private transient List<IntegrationObject> relatedObjects;

    /**
     * Sender module process loaded from the external configuration store entry
     * {@link #serializedSenderModuleProcessId}, as JSON, and its deserialized form.
     */
    @JsonIgnore
    private transient byte[] serializedSenderModuleProcess;
    private transient ModuleProcess senderModuleProcess;
        private String additionalData;

    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;
    
    /**
     * Reads {@link #senderModuleProcess} from {@link #serializedSenderModuleProcess}; no bytes
     * give no module process.
     */
    public void deserializeSenderModuleProcess() {
        // Null and zero-length bytes both clear senderModuleProcess, so an earlier value does not
        // survive a call without data.
        if (serializedSenderModuleProcess == null || serializedSenderModuleProcess.length == 0) {
            this.senderModuleProcess = null;
            return;
        }
        try {
            // An IOException from parsing is rethrown as DataDeserializationException naming this
            // object's id, with the original exception as its cause.
            this.senderModuleProcess = jsonMapper.readValue(serializedSenderModuleProcess, ModuleProcess.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing sender module process of %s", getId()), ex);
        }
    }

    public AdditionalData getDeserializedAdditionalData() {
        // Parsed on first access and cached until setAdditionalData clears it.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Dropping the cache first makes the next read parse the new string.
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
        private ProcessingType scenarioProcessingType;
        private String trackedObjectId;
        private ChannelInfo senderChannel;
        /**
         * These Boolean wrappers default to FALSE, but an explicit null in the JSON still yields
         * null, which would fail on unboxing.
         */
        private Boolean updateChannelsWithPassword = Boolean.FALSE;
        private Boolean wildcard = Boolean.FALSE;
        private ChannelDirection wildcardSide;
        /**
         * LinkedHashSet keeps insertion order and drops duplicate ids.
         */
        private Set<String> relatedAgreementIds = new LinkedHashSet<>();
        private String relatedWildcardIco;
        private Set<String> relatedWildcardIcos = new LinkedHashSet<>();
        private Set<String> childScenariosInTheBridge = new LinkedHashSet<>();
        private String parentScenarioInTheBridge;
    }
}
