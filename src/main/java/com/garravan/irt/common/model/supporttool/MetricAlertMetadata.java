/*
 * Alert metadata for metric alerts: which metric the alert concerns, and the threshold operator
 * and value it is judged against.
 */
package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.enumeration.MetricType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MetricAlertMetadata extends AlertMetadata {

    private String metricListId;
    private String metricSpecId;
    private MetricType metricType;
    private ThresholdOperator thresholdOperator;
    private Double thresholdValue;
}
