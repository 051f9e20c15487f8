/*
 * Serializable summary of a ticket holding only its id, technical id, name and status.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TicketStatus;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class TicketShortInfo implements Serializable {
    private String id;
    private String technicalTicketId;
    private String name;
    private TicketStatus status;

    /**
     * Copies the four values once from a non-null ticket; later changes to that ticket are not
     * reflected here.
     */
    public TicketShortInfo(Ticket ticket) {
        this.id = ticket.getId();
        this.technicalTicketId = ticket.getTechnicalTicketId();
        this.name = ticket.getName();
        this.status = ticket.getStatus();
    }
}
