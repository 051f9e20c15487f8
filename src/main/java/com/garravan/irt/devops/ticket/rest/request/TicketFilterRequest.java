/*
 * Request body for filtering tickets, holding optional id lists that are turned into ticket search
 * criteria for one organization.
 */
package com.garravan.irt.devops.ticket.rest.request;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Ticket filter of the client; turned into search criteria of the caller's organization.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TicketFilterRequest implements Serializable {

    private List<String> ticketIds;
    private List<String> landscapeIds;
    private List<String> testingTemplateIds;

    /**
     * Passes the three id lists on as they are, so a null list reaches the builder unchanged. It
     * always asks for active transport info, releases and tags to be loaded with each ticket.
     */
    public TicketSearchCriteria toTicketFilter(String organizationId) {
        return TicketSearchCriteria.builder(organizationId)
            .ticketIds(ticketIds)
            .landscapeIds(landscapeIds)
            .testingTemplateIds(testingTemplateIds)
            .initActiveTransportsInfo(true)
            .initReleases(true)
            .initTags(true)
            .build();
    }
}
