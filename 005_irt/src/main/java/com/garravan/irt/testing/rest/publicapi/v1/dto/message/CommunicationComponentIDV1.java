/*
 * Data holder pairing a party identifier with a component identifier; Lombok supplies the getters,
 * setters and toString.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.message;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CommunicationComponentIDV1 {
    private String partyID;
    private String componentID;
}
