/*
 * Narrows a release search within one organization to a list of landscape ids, which is null until
 * set.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ReleaseSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> landscapeIds;

    public ReleaseSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
