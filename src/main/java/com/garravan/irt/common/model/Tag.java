/*
 * Represents an organization's tag with a name and description; the technical flag sets some tags
 * apart from the others.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class Tag extends AbstractEntity {
    private String organizationId;
    private String name;
    private String description;
    private boolean technical;
}
