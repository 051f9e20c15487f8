/*
 * Lists pairs of ticket id and TicketTransition, one per ticket to move. The items list starts
 * empty, and Item is a static nested bean with the same Lombok accessors.
 */
package com.garravan.irt.devops.ticket.dto.request;

import com.garravan.irt.devops.ticket.dto.TicketTransition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class ResolveTicketInBatchModeRequest implements Serializable {

    private List<Item> items = new ArrayList<>();

    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    public static class Item implements Serializable {
        private String ticketId;
        private TicketTransition ticketTransition;
    }
}
