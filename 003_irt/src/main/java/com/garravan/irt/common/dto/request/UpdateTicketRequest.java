/*
 * Request to update a ticket together with the technical ticket ids on both sides of its
 * dependencies.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.Ticket;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateTicketRequest {

    private Ticket ticket;

    private List<String> dependentTechnicalTicketIds;

    private List<String> dependsOnTechnicalTicketIds;
}
