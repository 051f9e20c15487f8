/*
 * Pairs a ticket's short info with its transports, a suggested transition and whether it can be
 * resolved, for display during transition selection.
 */
package com.garravan.irt.devops.ticket.dto.response;

import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.ticket.dto.TicketTransition;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class TicketDtoForTicketTransitionSelection {

    private TicketShortInfo ticket;
    private List<Transport> transports;
    private TicketTransition suggestedTicketTransition;

    /**
     * A primitive, so it is false unless the constructor or setter sets it.
     */
    private boolean canBeResolved;
}
