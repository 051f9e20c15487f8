/*
 * Wraps the list of tickets offered for ticket transition selection into one response object.
 */
package com.garravan.irt.devops.ticket.dto.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class GetTicketsForTicketTransitionSelectionResponse {

    private List<TicketDtoForTicketTransitionSelection> ticketDtoForTicketTransitionSelectionList;
}
