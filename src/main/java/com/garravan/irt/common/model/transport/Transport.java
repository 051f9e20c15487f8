package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A transport of objects along the landscape items of a landscape. The first landscape item is the
 * source; each item after it is a target, and the item before a target is its "previous" item.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Transport extends AbstractEntity {

    private String organizationId;
    private String technicalTransportId;
    private String name;
    private String description;
    private String landscapeId;
    private TransportStatus status;
    private TransportType transportType;
    private String groupId;
    private String batchId;
    private String externalId;
    private String createdBy;
    private Date creationDate;
    private String assignedReviewer;
    private Boolean valid;
    private boolean active;
    private String additionalData;

    @ToString.Exclude
    private Landscape landscape;

    @ToString.Exclude
    private List<TransportItem> transportItems = new ArrayList<>();

    @ToString.Exclude
    private List<Ticket> tickets = new ArrayList<>();

    @ToString.Exclude
    private List<Transport> transportsWithTheSameGroupId = new ArrayList<>();

    @ToString.Exclude
    private List<Transport> ctsChildTransports = new ArrayList<>();

    @ToString.Exclude
    private List<Transport> transportsWithTheSameBatchId = new ArrayList<>();

    @ToString.Exclude
    private Transport rootTransport;

    /**
     * Filled for the current user by the transport initialization: which action is possible next
     * and on which landscape item.
     */
    private boolean possibleToImport;
    private boolean possibleToRollback;
    private boolean possibleToCompleteTransport;
    private String landscapeItemIdToImportTo;
    private String landscapeItemIdToRollback;
    private String landscapeItemIdToCompleteTransport;

    /**
     * Display names of the creator and the assigned reviewer, filled by the transport
     * initialization.
     */
    private String createdByDisplayedName;
    private String assignedReviewerDisplayedName;

    @JsonIgnore
    @ToString.Exclude
    private transient AdditionalData deserializedAdditionalData;

    @JsonIgnore
    public Transport getSelf() {
        return this;
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = readJson(additionalData, AdditionalData.class, AdditionalData::new);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    /**
     * Records when the last import (or rollback) of this transport finished.
     */
    public void updateImportProcessInfoOnImportFinish(boolean rollback) {
        Date now = new Date();
        if (rollback) {
            getDeserializedAdditionalData().setLastRollbackFinishDate(now);
        } else {
            getDeserializedAdditionalData().setLastImportFinishDate(now);
        }
    }

    @JsonIgnore
    public Optional<LandscapeItem> getSourceLandscapeItem() {
        List<LandscapeItem> landscapeItems = getLandscapeItems();
        return landscapeItems.isEmpty() ? Optional.empty() : Optional.ofNullable(landscapeItems.get(0));
    }

    @JsonIgnore
    public Optional<LandscapeItem> getTargetLandscapeItem(String targetLandscapeItemId) {
        return getLandscapeItems().stream()
            .filter(landscapeItem -> landscapeItem != null && Objects.equals(landscapeItem.getId(), targetLandscapeItemId))
            .findFirst();
    }

    /**
     * The landscape item just before the given target; empty when the target is unknown or is the
     * source itself.
     */
    @JsonIgnore
    public Optional<LandscapeItem> getPrevLandscapeItem(String targetLandscapeItemId) {
        List<LandscapeItem> landscapeItems = getLandscapeItems();
        for (int i = 1; i < landscapeItems.size(); i++) {
            LandscapeItem landscapeItem = landscapeItems.get(i);
            if (landscapeItem != null && Objects.equals(landscapeItem.getId(), targetLandscapeItemId)) {
                return Optional.ofNullable(landscapeItems.get(i - 1));
            }
        }
        return Optional.empty();
    }

    @JsonIgnore
    public Optional<Agent> getSourceAgent() {
        return getSourceLandscapeItem().map(LandscapeItem::getAgent);
    }

    @JsonIgnore
    public Optional<Agent> getTargetAgent(String targetLandscapeItemId) {
        return getTargetLandscapeItem(targetLandscapeItemId).map(LandscapeItem::getAgent);
    }

    @JsonIgnore
    public Optional<Agent> getPrevAgent(String targetLandscapeItemId) {
        return getPrevLandscapeItem(targetLandscapeItemId).map(LandscapeItem::getAgent);
    }

    /**
     * Items of this transport on the source landscape item.
     */
    @JsonIgnore
    public List<TransportItem> getSourceTransportItems() {
        List<TransportItem> sourceTransportItems = new ArrayList<>();
        if (transportItems == null) {
            return sourceTransportItems;
        }
        String sourceLandscapeItemId = getSourceLandscapeItem().map(AbstractEntity::getId).orElse(null);
        for (TransportItem transportItem : transportItems) {
            if (sourceLandscapeItemId != null
                ? sourceLandscapeItemId.equals(transportItem.getLandscapeItemId())
                : transportItem.isSourceTransportItem()) {
                sourceTransportItems.add(transportItem);
            }
        }
        return sourceTransportItems;
    }

    /**
     * The tracked objects attached to the source items (items without a loaded object are left
     * out).
     */
    @JsonIgnore
    public List<TrackedObject> getSourceTrackedObjects() {
        List<TrackedObject> sourceTrackedObjects = new ArrayList<>();
        for (TransportItem sourceTransportItem : getSourceTransportItems()) {
            if (sourceTransportItem.getTrackedObject() != null) {
                sourceTrackedObjects.add(sourceTransportItem.getTrackedObject());
            }
        }
        return sourceTrackedObjects;
    }

    private List<LandscapeItem> getLandscapeItems() {
        if (landscape == null || landscape.getLandscapeItems() == null) {
            return new ArrayList<>();
        }
        return landscape.getLandscapeItems();
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        /**
         * Blob store entry holding the traces of the transport processes.
         */
        private String traceId;
        private String agreementsArchiveId;
        private RegistryType registryType;
        private boolean importOnlyIFlowConfiguration;
        private boolean enableArchivingControl;
        private boolean enforceSenderPayloadArchiving;
        private boolean enforceReceiverPayloadArchiving;
        private String transportProcessErrorMessage;
        private List<String> validationsThatCanBeSuppressed = new ArrayList<>();
        private Date lastImportFinishDate;
        private Date lastRollbackFinishDate;
        private Map<String, LandscapeItemApprovalData> landscapeItemIdToLandscapeItemApprovalData = new HashMap<>();
        private List<TransportApprovalData> transportApprovalDataList = new ArrayList<>();
        /**
         * Marked for scheduled import, by the user with technical id scheduledBy (read by the
         * transport filter's SCHEDULED / SCHEDULED_BY columns).
         */
        private boolean scheduled;
        private String scheduledBy;

        /**
         * The latest approval decision whose status is one of the given ones, or null.
         */
        public TransportApprovalData getLastTransportApprovalDataByApprovalStatus(Set<TransportApprovalStatus> approvalStatuses) {
            if (transportApprovalDataList == null) {
                return null;
            }
            for (int i = transportApprovalDataList.size() - 1; i >= 0; i--) {
                TransportApprovalData transportApprovalData = transportApprovalDataList.get(i);
                if (transportApprovalData != null && approvalStatuses.contains(transportApprovalData.getApprovalStatus())) {
                    return transportApprovalData;
                }
            }
            return null;
        }
    }
}
