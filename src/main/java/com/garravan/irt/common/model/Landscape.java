/*
 * Models a transport landscape as a list of landscape items, one flagged as source and the rest as
 * targets, plus links to neighbouring landscapes in its composite chain. The source and target
 * views are derived on every call by filtering landscapeItems, so they always reflect the current
 * list. Extra settings live as a JSON string in additionalData, parsed lazily into a cached
 * AdditionalData. The setter drops that cache, and serializeAdditionalData must run after the
 * parsed object is edited, or the changes never reach the string. Before serialization, the
 * successor and predecessor lists can be cut down to one level.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A transport landscape: a source landscape item and its target items. Binary landscapes (one
 * source, one target) can be joined into composite landscapes sharing a compositeLandscapeId.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"deserializedAdditionalData", "successors", "predecessors"})
public class Landscape extends AbstractEntity {
    private String organizationId;
    private String name;
    private Platform platform;
    private String compositeLandscapeId;
    private TransportWorkflow transportWorkflow;
    /**
     * Position of the landscape in the chain of its composite landscape, starting at 1.
     */
    private int orderNumber = 1;
    private boolean requireTransportApproval;
    private boolean useIntegratedTransportManagement;
    private boolean archived;
    private boolean enableReplication;
    private boolean idempotent;
    private Date archivedDate;
    private String fetchExternalTicketsSendMessageRequestId;
    private List<LandscapeItem> landscapeItems = new ArrayList<>();
    private List<String> tagIds = new ArrayList<>();
    private List<Landscape> successors = new ArrayList<>();
    private List<Landscape> predecessors = new ArrayList<>();
        private String additionalData;

    // Cache of the parsed additionalData; being transient and JsonIgnore, it is left out of both
    // Java serialization and JSON, and it is rebuilt on first access.
    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;

    @JsonIgnore
    public LandscapeItem getSourceLandscapeItem() {
        // Only the first item flagged as source is returned, and the result is null when none is
        // flagged.
        return landscapeItems.stream().filter(LandscapeItem::isSource).findFirst().orElse(null);
    }

    @JsonIgnore
    public List<LandscapeItem> getTargetLandscapeItems() {
        // Every item not flagged as source counts as a target, so an empty list means there are no
        // targets; the list from toList() is unmodifiable.
        return landscapeItems.stream().filter(landscapeItem -> !landscapeItem.isSource()).toList();
    }

    @JsonIgnore
    public LandscapeItem getFirstTargetLandscapeItem() {
        List<LandscapeItem> targetLandscapeItems = getTargetLandscapeItems();
        // Takes the first target in landscapeItems order: for items [S, T1, T2] this is T1.
        return targetLandscapeItems.isEmpty() ? null : targetLandscapeItems.get(0);
    }

    /**
     * @return true when the landscape has exactly one source and one target item
     */
    @JsonIgnore
    public boolean isBinary() {
        // Items [S, T] give true, while [S, T1, T2] or [T] give false. A second source item does
        // not change the result, because only the first source is looked at, so [S1, S2, T] also
        // gives true.
        return getSourceLandscapeItem() != null && getTargetLandscapeItems().size() == 1;
    }

    @JsonIgnore
    public boolean isCompositeWithLockedVersionWorkflow() {
        // Both conditions are needed: a standalone landscape with the LOCKED_VERSION workflow
        // gives false.
        return compositeLandscapeId != null && transportWorkflow == TransportWorkflow.LOCKED_VERSION;
    }

    /**
     * Drops the successors and predecessors of the direct successors and predecessors, so that the
     * landscape can be serialized without walking the whole chain.
     */
    public void trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors() {
        // Null lists are skipped. Each neighbour gets fresh empty lists rather than nulls, so
        // later code can still iterate them. The neighbour objects are changed in place, so any
        // other holder of the same objects sees them trimmed too.
        if (successors != null) {
            successors.forEach(successor -> {
                successor.setSuccessors(new ArrayList<>());
                successor.setPredecessors(new ArrayList<>());
            });
        }
        if (predecessors != null) {
            predecessors.forEach(predecessor -> {
                predecessor.setSuccessors(new ArrayList<>());
                predecessor.setPredecessors(new ArrayList<>());
            });
        }
    }
    
    /**
     * {@link #trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors()} for each landscape.
     */
    public static void trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors(List<Landscape> landscapes) {
        // A null list is ignored; a null element inside the list would throw.
        if (landscapes != null) {
            landscapes.forEach(landscape -> landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors());
        }
    }

    public AdditionalData getDeserializedAdditionalData() {
        // Parsing happens only on first access and later calls return the same object, so edits to
        // it add up until serializeAdditionalData writes them back.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first keeps the parsed view from going stale after the JSON string
        // changes.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the (possibly changed) deserialized additional data back into the JSON column.
     */
    public void serializeAdditionalData() {
        // Goes through the getter, so a string that has not been parsed yet is parsed before it is
        // written back.
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String additionalData) {
        // Static, so callers can parse a raw JSON string without an entity; readJson also gets
        // AdditionalData::new as a way to build an empty instance.
        return readJson(additionalData, AdditionalData.class, AdditionalData::new);
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        /**
         * The list and nested-object fields start as empty instances rather than null, so a
         * freshly built AdditionalData can be filled directly.
         */
        private List<String> transportReviewerEmails = new ArrayList<>();
        private boolean restrictExecution;
        private List<String> transportExecutorEmails = new ArrayList<>();
        private boolean restrictAccess;
        private List<String> landscapeDevelopers = new ArrayList<>();
        private boolean suppressWarningsForAuxiliaryB2BObjects;
        private EmailNotificationConfig emailNotificationConfig = new EmailNotificationConfig();
        private List<String> transportValidationTags = new ArrayList<>();
        private boolean allowTransportOfOlderVersions;
        private ParameterMappingRules commonObjectNameMappingRules = new ParameterMappingRules();

        // Payload archiving of B2B scenarios transported through this landscape
        private boolean enableArchivingControl;
        private boolean enforceSenderPayloadArchiving;
        private boolean enforceReceiverPayloadArchiving;

        /**
         * Lombok's getter is turned off so that the hand-written getter can return an Optional.
         * JsonProperty keeps the field mapped under its name, while JsonIgnore on that getter
         * keeps the Optional out of JSON.
         */
        @Getter(AccessLevel.NONE)
        @JsonProperty("transportDenyingRules")
        private TransportDenyingRules transportDenyingRules;

        /**
         * @return the denying rules of the landscape, empty when it has none
         */
        @JsonIgnore
        public Optional<TransportDenyingRules> getTransportDenyingRules() {
            return Optional.ofNullable(transportDenyingRules);
        }
    }

    /**
     * Which transport e-mail notifications are sent for the landscape.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class EmailNotificationConfig implements Serializable {
        private boolean enableForApprovalActions;
        private boolean enableForTransportProcessCompletion;
        /**
         * Starts empty, so a config built without recipients reads as no extra addresses.
         */
        private List<String> additionalEmailsToInformAboutExecution = new ArrayList<>();
    }
}
