/*
 * Carries the identifiers and flags needed to start one transport process, with Lombok generating
 * accessors, a builder and both constructors. Derived getters resolve agents, landscape items and
 * transport items from the attached Transport, relative to targetLandscapeItemId. When no
 * Transport is attached they return null or an empty list. The Transport is left out of JSON, so
 * after deserialization it must be set again before the derived getters return anything.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class StartTransportProcessRequest implements Serializable {

    private String organizationId;

    private String requestId;

    private String replicationProcessId;

    private TransportProcessType transportProcessType;

    private String transportId;

    private String targetLandscapeItemId;

    private String synchronizedTargetAgentId;

    private boolean suppressValidationWhenPossible;

    private String batchId;

    private String creatorUserName;

    private String creatorUserTechnicalId;

    private boolean skipPermissionsCheck;

    private boolean useBatchSqlSession;

    /**
     * Excluded from JSON; the derived getters below all read it.
     */
    @JsonIgnore
    private Transport transport;

    /**
     * transportProcessType must be set before calling this or the other type-based checks.
     */
    public boolean isRollback() {
        return transportProcessType.isRollback();
    }

    public boolean isBatchImport() {
        return transportProcessType.isBatchImport();
    }

    /**
     * Because && binds tighter than ||, this is true for an import without changelist activation,
     * or for a completion that is not an activation import.
     */
    public boolean isSkipPostSynchronization() {
        return transportProcessType.isPiIntegrationDirectoryImportWithoutChangelistActivation() ||
            transportProcessType.isTransportProcessCompletion() && !transportProcessType.isPiIntegrationDirectoryImportChangelistActivation();
    }

    @JsonIgnore
    public Agent getSourceAgent() {
        return Optional.ofNullable(this.transport).flatMap(Transport::getSourceAgent).orElse(null);
    }

    @JsonIgnore
    public Agent getPrevAgent() {
        // The previous agent is chosen relative to targetLandscapeItemId, so that field must be
        // set for a meaningful result.
        return Optional.ofNullable(this.transport).flatMap(thatTransport -> thatTransport.getPrevAgent(this.targetLandscapeItemId)).orElse(null);
    }

    @JsonIgnore
    public Agent getTargetAgent() {
        return Optional.ofNullable(this.transport).flatMap(thatTransport -> thatTransport.getTargetAgent(this.targetLandscapeItemId)).orElse(null);
    }

    @JsonIgnore
    public LandscapeItem getSourceLandscapeItem() {
        return Optional.ofNullable(this.transport).flatMap(Transport::getSourceLandscapeItem).orElse(null);
    }

    @JsonIgnore
    public LandscapeItem getPrevLandscapeItem() {
        return Optional.ofNullable(this.transport).flatMap(thatTransport -> thatTransport.getPrevLandscapeItem(this.targetLandscapeItemId)).orElse(null);
    }

    @JsonIgnore
    public LandscapeItem getTargetLandscapeItem() {
        return Optional.ofNullable(this.transport).flatMap(thatTransport -> thatTransport.getTargetLandscapeItem(this.targetLandscapeItemId)).orElse(null);
    }

    @JsonIgnore
    public List<TransportItem> getSourceTransportItems() {
        if (transport == null) {
            return new ArrayList<>();
        }
        // Groups every transport item by its landscape item id; the source's entry is then looked
        // up by id.
        Map<String, List<TransportItem>> landscapeIdToTransportItems = Utils.buildMultiValueMapFromList(
            transport.getTransportItems(), TransportItem::getLandscapeItemId, TransportItem::getSelf
        );
        // If the source landscape item has no entry, get returns null, Optional.map turns that
        // into empty, and a new empty list is returned.
        return Optional.ofNullable(this.transport)
            .flatMap(Transport::getSourceLandscapeItem)
            .map(sourceLandscapeItem -> landscapeIdToTransportItems.get(sourceLandscapeItem.getId()))
            .orElse(new ArrayList<>());
    }

    @JsonIgnore
    public List<TransportItem> getTargetTransportItems() {
        if (transport == null) {
            return new ArrayList<>();
        }
        Map<String, List<TransportItem>> landscapeIdToTransportItems = Utils.buildMultiValueMapFromList(
            transport.getTransportItems(), TransportItem::getLandscapeItemId, TransportItem::getSelf
        );
        // Same lookup as for the source, keyed by the target landscape item resolved from
        // targetLandscapeItemId.
        return Optional.ofNullable(this.transport)
            .flatMap(thatTransport -> thatTransport.getTargetLandscapeItem(this.targetLandscapeItemId))
            .map(targetLandscapeItem -> landscapeIdToTransportItems.get(targetLandscapeItem.getId()))
            .orElse(new ArrayList<>());
    }
}
