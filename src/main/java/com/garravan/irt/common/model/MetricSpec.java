/*
 * Declares which metric type is collected for an agent of an organization; Metric values refer to
 * it through metricSpecId.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.MetricType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class MetricSpec extends AbstractEntity {
    private String organizationId;
    private String agentId;
    private MetricType metricType;
}
