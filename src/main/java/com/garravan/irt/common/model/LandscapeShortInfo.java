/*
 * A reduced, serializable view of a Landscape with only its id, name and platform, for lists that
 * need neither items nor neighbours.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.Platform;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class LandscapeShortInfo implements Serializable {
    private String id;
    private String name;
    private Platform platform;

    /**
     * The values are copied once at construction and do not follow later changes; a null landscape
     * throws NullPointerException.
     */
    public LandscapeShortInfo(Landscape landscape) {
        this.id = landscape.getId();
        this.name = landscape.getName();
        this.platform = landscape.getPlatform();
    }
}
