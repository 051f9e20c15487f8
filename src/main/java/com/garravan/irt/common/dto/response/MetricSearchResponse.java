/*
 * Splits the series by shape: simple metrics map a spec id straight to their points, per-node
 * metrics map a spec id to node names and then to points, and metricSpecMap gives the spec behind
 * each id.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.MetricSpec;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Metric series keyed by metric spec id; per-node metrics (CPU, memory) are keyed further by node
 * name.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MetricSearchResponse {

    private Map<String, MetricSpec> metricSpecMap;
    private Map<String, List<MetricData>> simpleMetricDataMap;
    private Map<String, Map<String, List<MetricData>>> metricDataWithNodeNameMap;
}
