/*
 * Represents a named release of an organization; getTitle exposes the name as the title used in
 * lists and messages, and defaultMainLandscapeId refers to a landscape.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class Release extends AbstractEntity {
    private String organizationId;
    private String name;
    private String defaultMainLandscapeId;

    /**
     * The release's name, as shown in lists and messages.
     */
    @JsonIgnore
    public String getTitle() {
        return name;
    }
}
