/*
 * Result row for one agent, type and name combination held more than once as latest version.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Objects that share agent, type and name but were stored more than once as the latest version.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TrackedObjectDuplicate {

    private String agentId;
    private TrackedObjectType objectType;
    private String name;
    /**
     * How many latest-version copies exist, so two or more.
     */
    private int count;
}
