package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.HistoricLookupPeriod;
import com.garravan.irt.common.model.enumeration.RecordingStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A request to record messages of an integration object.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"deserializedAdditionalData", "agentObject"})
public class RecordingRequest extends AbstractEntity {
    private String organizationId;
    private String agentObjectId;
    private String testRunId;
    private String testingTemplateId;
    private RecordingStatus state;
    private int messageCount;
    private int receivedInboundCount;
    private Date creationDate;
    private String createdBy;
    private boolean hasConfidentialData;
    private boolean dualStackObject;
    private IntegrationObject agentObject;
        private String additionalData;

    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;

    @JsonIgnore
    public String getEntityTitle() {
        return agentObject == null ? getId() : agentObject.getEntityTitle();
    }

    /**
     * Sets on each recording request the integration object with its agent object id.
     */
    public static void fillAgentObjects(List<RecordingRequest> recordingRequests, List<IntegrationObject> integrationObjects) {
        Map<String, IntegrationObject> idToIntegrationObject = new HashMap<>();
        integrationObjects.forEach(integrationObject -> idToIntegrationObject.put(integrationObject.getId(), integrationObject));
        recordingRequests.forEach(recordingRequest -> recordingRequest.setAgentObject(idToIntegrationObject.get(recordingRequest.getAgentObjectId())));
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

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private FetchPolicyType fetchPolicy;
        private HistoricLookupPeriod historicLookupPeriod;
        private HistoricLookupPeriod dualStackHistoricLookupPeriod;
        private List<String> messageProcessingLogIds = new ArrayList<>();
    }
}
