package com.garravan.irt.common.model;

import com.garravan.irt.common.model.transport.Transport;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A DevOps ticket that groups tracked objects to transport.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = "deserializedAdditionalData")
public class Ticket extends AbstractEntity {
    private String organizationId;
    private String technicalTicketId;
    private String name;
    private TicketType ticketType;
    private TicketStatus status;
    private String externalTicketId;
    private String externalTicketLink;
    private String descriptionLog;
    private String assigneeEmail;
    private String mainLandscapeId;
    private String targetLandscapeId;
    private String migrationLandscapeId;
    private String inboundMessage;
    private String createdBy;
    /**
     * Id of the testing template (test suite) linked to the ticket; read from
     * testing_template.ticket_id, not stored with the ticket.
     */
    private String testingTemplateId;
    /**
     * Last run of the linked testing template, filled by the ticket initialization.
     */
    private TestingTemplateRun lastTestingTemplateRun;
    /**
     * Transports linked to the ticket; read with their ids only, filled completely by the ticket
     * initialization.
     */
    private List<Transport> transports = new ArrayList<>();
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
        /**
         * Groups of the tracked objects the ticket was created from (source system objects).
         */
        private Set<String> sourceTrackedObjectGroupIds = new LinkedHashSet<>();
    }
}
