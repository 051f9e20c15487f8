package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class TransportToTicketLink implements Serializable {

    private String transportId;
    private String ticketId;
}
