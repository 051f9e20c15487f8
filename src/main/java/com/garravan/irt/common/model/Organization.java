/*
 * Customer organization entity with a name and an active flag; other entities link to it through
 * organizationId.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A customer organization (subaccount) that owns agents, users and settings.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Organization extends AbstractEntity {

    private String name;
    private boolean active;
}
