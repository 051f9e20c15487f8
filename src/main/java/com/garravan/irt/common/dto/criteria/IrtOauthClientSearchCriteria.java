/*
 * Adds no filter of its own; it scopes an OAuth client search to one organization through the
 * superclass.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class IrtOauthClientSearchCriteria extends AbstractEntitySearchCriteria {


    public IrtOauthClientSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
