/*
 * Scopes a metric spec search within one organization to one agent id, which is null until set.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MetricSpecSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;

    public MetricSpecSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
