/*
 * Shapes a metric threshold alert for Jackson export, adding to the shared alert fields the metric
 * list and spec ids, a metric type, a threshold operator and value, and the collected metric
 * samples. These fields follow the shared ones in the listed order.
 */
package com.garravan.irt.common.model.supporttool.dto.export;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.supporttool.ThresholdOperator;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@JsonPropertyOrder(value = {
    "agentSystemId", "platform", "alertType", "possibleAlertTypes", "alertId", "groupId", "ruleId", "consumerId",
    "alertTime", "dayOfWeek", "supportsReprocessing", "rule", "notificationMessage", "metricListId", "metricSpecId", "metricType",
    "thresholdOperator", "thresholdValue", "metrics"
})
public class MetricAlert extends AlertDto {

    private String metricListId;

    private String metricSpecId;

    private MetricType metricType;

    private ThresholdOperator thresholdOperator;

    private Double thresholdValue;

    private List<Metric> metrics;

    @Getter
    @Setter
    @ToString
    public static class Metric {

        private String id;

        private Date collectedAt;

        private Double metricValue;

        private String nodeName;
    }
}
