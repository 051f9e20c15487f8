/*
 * Serves one POST endpoint that builds a transports overview for a ticket. It resolves the
 * caller's organization id and loads the ticket within that organization. If the overview
 * service's availability check returns true, it answers with a plain text message. Otherwise a
 * flag in the request body picks one of two overview builders, and every answer is wrapped in a
 * ResponseDto.
 */
package com.garravan.irt.devops.transportsoverview.controller;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.transportsoverview.dto.TransportsOverviewRequest;
import com.garravan.irt.devops.transportsoverview.service.TransportsOverviewService;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping(value = "/api/transports-overview")
public class TransportsOverviewController {

    private final TransportsOverviewService transportsOverviewService;
    private final TicketSearchService ticketSearchService;
    private final UserSearchService userSearchService;

    @PostMapping
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto retrieveOverview(@RequestBody TransportsOverviewRequest transportsOverviewRequest) {
        log.debug("POST /api/transports-overview. Request body: {}", transportsOverviewRequest);
        // The same organization id scopes both the ticket lookup and the plain overview call.
        String organizationId = userSearchService.retrieveOrganizationId();
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(transportsOverviewRequest.getTicketId(), organizationId, false, false);
        // When this returns true the status is still 200, and only the data field holds the
        // message instead of an overview. Clients must therefore tell the two cases apart by the
        // content of the response.
        if (transportsOverviewService.validateIfTicketIsAvailableForTransportsOverview(ticket)) {
            String errorMessage = String.format("Ticket %s is not available for transports overview", ticket.getTechnicalTicketId());
            return ResponseDto
                    .create()
                    .data(errorMessage);
        }

        // The version-lookup variant gets the ticket already loaded here. The plain variant gets
        // the ticket id and organization id instead.
        if (transportsOverviewRequest.isIncludeLookupByTransportedObjectVersion()) {
            return ResponseDto
                    .create()
                    .data(transportsOverviewService.createOverviewIncludingLookupByTransportedObjectVersion(ticket));
        } else {
            return ResponseDto
                    .create()
                    .data(transportsOverviewService.createOverview(transportsOverviewRequest.getTicketId(), organizationId, false));
        }
    }
}
