/*
 * Bounds a metric search within one organization by agent id and a fromDate to toDate range, all
 * null until set.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MetricSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;
    private Date fromDate;
    private Date toDate;

    public MetricSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
