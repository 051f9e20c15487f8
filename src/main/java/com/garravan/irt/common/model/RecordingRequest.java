/*
 * Models a request to record the messages of one integration object, together with static helpers
 * that fill its display fields in bulk. A search loads the requests, then the fill methods attach
 * the integration object and the inbound, outbound and remote-payload counts, each matched by id
 * through a map. The extra settings live in one JSON string column: getDeserializedAdditionalData
 * parses it once and caches the result, setAdditionalData drops that cache, and
 * serializeAdditionalData writes any changes to the cached object back into the string.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.HistoricLookupPeriod;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.projection.Counter;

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
    // Stays 0 until fillInboundCount runs; it is not derived from messageCount.
    private int receivedInboundCount;
    /**
     * Filled by searches, not persisted.
     */
    private int receivedOutboundCount;
    // Only meaningful after fillAllPayloadsLoaded; the default false does not mean any payload is
    // missing.
    private boolean allPayloadsLoaded;
    private Date creationDate;
    private String createdBy;
    private boolean hasConfidentialData;
    private boolean dualStackObject;
    // Not loaded from agentObjectId on its own; fillAgentObjects sets it, and getEntityTitle falls
    // back to the id while it is null.
    private IntegrationObject agentObject;
        // Raw JSON of AdditionalData; read it through getDeserializedAdditionalData instead of
        // parsing it again.
        private String additionalData;

    // Transient and ignored by Jackson, so the parsed cache is neither serialized with the object
    // nor sent to clients.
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
        // When two integration objects share an id, the later one in the list wins.
        Map<String, IntegrationObject> idToIntegrationObject = new HashMap<>();
        integrationObjects.forEach(integrationObject -> idToIntegrationObject.put(integrationObject.getId(), integrationObject));
        // A request whose agentObjectId has no match gets null, which overwrites any agent object
        // it already held.
        recordingRequests.forEach(recordingRequest -> recordingRequest.setAgentObject(idToIntegrationObject.get(recordingRequest.getAgentObjectId())));
    }
    
    /**
     * Sets on each recording request its number of recorded inbound messages (counter id =
     * recording request id); requests without a counter get 0.
     */
    public static void fillInboundCount(List<RecordingRequest> recordingRequests, List<Counter> counters) {
        Map<String, Integer> idToCount = Counter.toIdToCountMap(counters);
        // Counters are keyed by recording request id; a request with no counter gets 0 instead of
        // keeping its previous value.
        recordingRequests.forEach(recordingRequest -> recordingRequest.setReceivedInboundCount(idToCount.getOrDefault(recordingRequest.getId(), 0)));
    }

    /**
     * Same as {@link #fillInboundCount} for the recorded outbound messages.
     */
    public static void fillOutboundCount(List<RecordingRequest> recordingRequests, List<Counter> counters) {
        Map<String, Integer> idToCount = Counter.toIdToCountMap(counters);
        recordingRequests.forEach(recordingRequest -> recordingRequest.setReceivedOutboundCount(idToCount.getOrDefault(recordingRequest.getId(), 0)));
    }

    /**
     * Marks the recording requests none of whose messages still has its payload only on the
     * remote system (counters: number of such messages per recording request).
     */
    public static void fillAllPayloadsLoaded(List<RecordingRequest> recordingRequests, List<Counter> storedRemotelyCounters) {
        Map<String, Integer> idToCount = Counter.toIdToCountMap(storedRemotelyCounters);
        // A counter of 3 messages still stored remotely gives false; a counter of 0, or no counter
        // at all, gives true.
        recordingRequests.forEach(recordingRequest -> recordingRequest.setAllPayloadsLoaded(idToCount.getOrDefault(recordingRequest.getId(), 0) == 0));
    }

    public AdditionalData getDeserializedAdditionalData() {
        // Parses only on the first call; later calls return the same object, so changes to it
        // persist until setAdditionalData replaces the string.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next getter parse the new string; without it the
        // getter would keep returning data parsed from the old value.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the (possibly changed) deserialized additional data back into the JSON column.
     */
    public void serializeAdditionalData() {
        // Goes through the getter, so when nothing was parsed yet the current string is parsed and
        // then written back.
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String additionalData) {
        // AdditionalData::new is passed to readJson along with the target class.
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
        /**
         * Starts as an empty list, so a newly created AdditionalData never holds a null list here.
         */
        private List<String> messageProcessingLogIds = new ArrayList<>();
        private String agentId;
        private IntegrationObjectType agentObjectType;
        private String runtimeLocationId;
        private IntegrationObject.RecordingConfiguration usedRecordingConfiguration;
        private boolean updateChannelsWithPassword;
        private List<String> rootMessageIds = new ArrayList<>();
        private ProMessagesRetrievingWay proMessagesRetrievingWay;
        private String proMessagesDownloadingWay;
        private boolean jmsIntegrationEnabled;
    }
}
