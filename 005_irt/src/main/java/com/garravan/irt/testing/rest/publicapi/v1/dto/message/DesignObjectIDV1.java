/*
 * Data holder for a name, a namespace and a software component version identifier, with Lombok
 * getters, setters and toString.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.message;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class DesignObjectIDV1 {
    private String name;
    private String namespace;
    private String softwareComponentVersionID;
}
