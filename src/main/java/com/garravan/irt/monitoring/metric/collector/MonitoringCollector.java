/*
 * Contract shared by the collectors: given an agent and the collection time, return the metrics
 * built; any exception may be thrown.
 */
package com.garravan.irt.monitoring.metric.collector;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;

import java.util.Date;
import java.util.List;

/**
 * Collects one group of metrics of a monitored agent; the metrics are stored by the caller.
 */
public interface MonitoringCollector {

    List<Metric> collectMetrics(Agent agent, Date collectingDate) throws Exception;
}
