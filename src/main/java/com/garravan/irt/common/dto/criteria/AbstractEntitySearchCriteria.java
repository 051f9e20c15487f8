/*
 * Shared organization scope for search criteria; every subclass must pass the organization id to
 * this constructor.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Base of all entity search criteria: every search is scoped to one organization.
 */
@Getter
@Setter
@ToString
public abstract class AbstractEntitySearchCriteria {

    protected String organizationId;

    protected AbstractEntitySearchCriteria(String organizationId) {
        this.organizationId = organizationId;
    }
}
