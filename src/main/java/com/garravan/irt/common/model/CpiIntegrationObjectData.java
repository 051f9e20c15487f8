/*
 * Carries the CPI side data of an integration object: stored columns, a JSON string of extra
 * settings, and loaded links to the owning object, its model and its runtime data. The JSON string
 * and its parsed AdditionalData work as a pair. getDeserializedAdditionalData parses the string
 * lazily and caches the result, setAdditionalData drops that cache, and serializeAdditionalData
 * writes the cached object back into the string. Code that changes the parsed data must call
 * serializeAdditionalData before the string is stored, or the change is lost.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Data of a CPI integration object (iFlow, iFlow chain, Event Mesh integration, B2B scenario).
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"deserializedAdditionalData", "artifactModel", "integrationObject"})
public class CpiIntegrationObjectData extends IntegrationObjectData {

    private String organizationId;
    private String externalId;
    private String technicalName;
    private String displayedName;
    private String description;
    private String packageName;
    private String version;
    private String hash;
    private Date creationDate;
    private String createdBy;
    private Date modificationDate;
    private String modifiedBy;
        private String additionalData;

    // Transient and ignored by Jackson, so after Java or JSON deserialization it is null and is
    // rebuilt from additionalData on the first getter call.
    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;

    @JsonIgnore
    private CpiObjectModel artifactModel;

    // Back reference to the owning object. It and IntegrationObject's objectData are both left out
    // of toString, which keeps the two objects from printing each other without end.
    @JsonIgnore
    private IntegrationObject integrationObject;

    private IFlowRuntimeData iflowRuntimeData;
    private B2BScenarioObjectData b2BScenarioObjectData;
    /**
     * Chains that contain this iFlow.
     */
    private List<GeneralShortInfo> iflowChains = new ArrayList<>();

    /**
     * New object data gets its id at once: the services that build Event Mesh objects and iFlow
     * chains link the integration object to it before the data row is inserted.
     */
    public CpiIntegrationObjectData() {
        setId(UUID.randomUUID().toString());
    }
    private List<String> iflowChainTechnicalNames = new ArrayList<>();
    private Map<String, List<SenderMetadata>> chainedIFlowSenderTechnicalNameToSenderMetadataList = new HashMap<>();

    @Override
    public String getTitle() {
        // Falls back to technicalName when displayedName is null, empty or whitespace only; e.g.
        // displayedName " " with technicalName "Orders_In" gives "Orders_In".
        return StringUtils.defaultIfBlank(displayedName, technicalName);
    }
    
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache makes the next getDeserializedAdditionalData parse the new string
        // instead of returning the parsed form of the old one.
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
        // Passes AdditionalData::new as the supplier to readJson; being static, it can parse a
        // JSON string without an instance.
        return readJson(additionalData, AdditionalData.class, AdditionalData::new);
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private String trackedObjectId;
        private String runtimeLocationId;
        private String packageTechnicalName;
        private String packageExternalId;
        private boolean ignoreMplsFromNotStandardSenderAdapters;
        private CpiObjectShortInfo senderIFlow;
        private List<CpiObjectShortInfo> chainedIFlows = new ArrayList<>();
        private boolean shouldUseMplCorrelationId;
        private boolean initInboundMessageOrderNumberFromSapApplicationId;
        private boolean hasParallelMulticastAndNotUpdatedManuallyYet;
        private List<SubscriptionMetadata> subscriptionsMetadataForInput = new ArrayList<>();
        private List<SubscriptionMetadata> subscriptionsMetadataForOutput = new ArrayList<>();
        private Map<String, List<SenderMetadata>> iflowTechnicalNameToSenderMetadataList = new HashMap<>();
    }
}
