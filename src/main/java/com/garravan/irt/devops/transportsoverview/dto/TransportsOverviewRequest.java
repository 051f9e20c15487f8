/*
 * Request for a transports overview of one ticket id, with a flag that chooses whether the lookup
 * by transported object version is included.
 */
package com.garravan.irt.devops.transportsoverview.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class TransportsOverviewRequest implements Serializable {

    private String ticketId;
    private boolean includeLookupByTransportedObjectVersion;
}
