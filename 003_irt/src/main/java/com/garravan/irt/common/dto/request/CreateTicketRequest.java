/*
 * Mutable request for creating a ticket. It carries alert and object ids, source, target and
 * migration landscape ids, and external ticket references. getMainLandscapeId picks a landscape by
 * ticket type, and prepareCreateNextTicketRequest builds a follow-up development request from an
 * existing ticket.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class CreateTicketRequest {

    private List<String> alertIds;
    private List<String> cttProObjectIds;
    private boolean createTestCaseAutomatically;
    private String name;
    private TicketType ticketType;
    private String descriptionLog;
    private String inboundMessage;
    private String assigneeEmail;
    private String sourceLandscapeId;
    private String targetLandscapeId;
    private String migrationLandscapeId;
    private String releaseId;
    private String externalTicketId;
    private String externalTicketLink;
    private String previousTicketId;
    private String transportId;
    private String oldTicketId;

    /**
     * Returns targetLandscapeId for DEVELOPMENT and migrationLandscapeId for MIGRATION. Any other
     * type, or a null ticketType, yields null, and sourceLandscapeId is never returned. Calling
     * equals on the enum constant keeps a null ticketType from throwing.
     */
    public String getMainLandscapeId() {
        String landscapeId = null;
        if (TicketType.DEVELOPMENT.equals(ticketType)) {
            landscapeId = targetLandscapeId;
        } else if (TicketType.MIGRATION.equals(ticketType)) {
            landscapeId = migrationLandscapeId;
        }
        return landscapeId;
    }

    /**
     * Links the new request to the given ticket through previousTicketId and always sets type
     * DEVELOPMENT, so getMainLandscapeId on the result returns nextLandscapeId. Alert ids, object
     * ids and the assignee stay null.
     */
    public static CreateTicketRequest prepareCreateNextTicketRequest(Ticket ticket,
                                                                     String nextLandscapeId,
                                                                     String nextTicketName,
                                                                     String latestTransportId) {
        CreateTicketRequest createTicketRequest = new CreateTicketRequest();
        createTicketRequest.setPreviousTicketId(ticket.getId());
        createTicketRequest.setTicketType(TicketType.DEVELOPMENT);
        createTicketRequest.setTargetLandscapeId(nextLandscapeId);
        createTicketRequest.setExternalTicketId(ticket.getExternalTicketId());
        createTicketRequest.setExternalTicketLink(ticket.getExternalTicketLink());
        createTicketRequest.setDescriptionLog(ticket.getDescriptionLog());
        // A blank or null nextTicketName falls back to the old ticket's name. For example, "  "
        // keeps the previous name, while "Sprint 2" replaces it.
        createTicketRequest.setName(StringUtils.defaultIfBlank(nextTicketName, ticket.getName()));
        createTicketRequest.setTransportId(latestTransportId);
        return createTicketRequest;
    }
}
