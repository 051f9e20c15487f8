/*
 * Gathers metrics for an agent from a fixed set of collectors and stores them, and answers metric
 * searches by turning stored samples into evenly spaced, averaged series. initialize fills the
 * collector list once after injection; collectMetrics then runs the collectors in that order and
 * inserts all their results inside one transaction. searchMetrics loads the matching samples,
 * sorts them by collection time, loads the agent's specs and passes both to
 * distributeMetricsAndBuildResponse. That method groups samples by spec, and for CPU and memory
 * usage also by node, then averages each group with
 * calculateAverageMetricValuesBasedOnPointsNumber, which builds each point with createMetricData.
 */
package com.garravan.irt.monitoring.metric;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.MetricSpecSearchCriteria;
import com.garravan.irt.common.dto.request.MetricSearchRequest;
import com.garravan.irt.common.dto.response.MetricData;
import com.garravan.irt.common.dto.response.MetricSearchResponse;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.dao.MetricMapper;
import com.garravan.irt.monitoring.metric.collector.CpiAvailabilityMonitoringCollector;
import com.garravan.irt.monitoring.metric.collector.InfrastructureMonitoringCollector;
import com.garravan.irt.monitoring.metric.collector.LongRunningMessagesCollector;
import com.garravan.irt.monitoring.metric.collector.MonitoringCollector;
import com.garravan.irt.monitoring.metric.collector.ProcessedMessagesCollector;
import com.garravan.irt.monitoring.metric.collector.SystemMonitoringCollector;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class MetricService {

    /**
     * Ordered list of collectors walked by collectMetrics; this order decides the order of the
     * returned and inserted metrics. It stays empty until initialize runs.
     */
    private List<MonitoringCollector> monitoringCollectors = new ArrayList<>();

    private final SystemMonitoringCollector systemMonitoringCollector;

    private final InfrastructureMonitoringCollector infrastructureMonitoringCollector;

    private final CpiAvailabilityMonitoringCollector cpiAvailabilityMonitoringCollector;

    private final ProcessedMessagesCollector processedMessagesCollector;

    private final LongRunningMessagesCollector longRunningMessagesCollector;

    private final MetricMapper metricMapper;

    /**
     * The list is filled here, not in the field initializer, because the final collector fields
     * are assigned by the generated constructor, which runs after field initializers; at
     * initializer time they would still be null.
     */
    @PostConstruct
    public void initialize() {

        monitoringCollectors.add(systemMonitoringCollector);
        monitoringCollectors.add(infrastructureMonitoringCollector);
        monitoringCollectors.add(cpiAvailabilityMonitoringCollector);
        monitoringCollectors.add(processedMessagesCollector);
        monitoringCollectors.add(longRunningMessagesCollector);
    }

    public MetricSearchResponse searchMetrics(MetricSearchRequest metricSearchRequest, String organizationId) {
        log.debug("#searchMetrics(MetricSearchRequest metricSearchRequest, String organizationId): {}, {}", metricSearchRequest, organizationId);
        List<Metric> metrics = metricMapper.searchByCriteria(metricSearchRequest.toMetricSearchCriteria(organizationId));
        // Sorted ascending by collection time because
        // calculateAverageMetricValuesBasedOnPointsNumber walks each list once from the front and
        // relies on this order.
        metrics.sort(Comparator.comparing(Metric::getCollectedAt));

        // Specs are selected by organization and agent only, so the map can hold specs that have
        // no samples; those still reach the response through metricSpecMap.
        MetricSpecSearchCriteria metricSpecSearchCriteria = new MetricSpecSearchCriteria(organizationId);
        metricSpecSearchCriteria.setAgentId(metricSearchRequest.getAgentId());
        List<MetricSpec> metricSpecs = metricMapper.searchMetricSpecsByCriteria(metricSpecSearchCriteria);

        // Keyed by entity id so that each sample's metricSpecId can find its spec.
        Map<String, MetricSpec> metricSpecMap = Utils.buildIdToObjectMap(metricSpecs, AbstractEntity::getId);
        return distributeMetricsAndBuildResponse(metricSearchRequest, metrics, metricSpecMap);
    }

    public List<MetricSpec> getMetricSpecsByAgentId(String agentId, String organizationId) {
        log.debug("#getMetricSpecsByAgentId(String agentId, String organizationId): {}, {}", agentId, organizationId);

        MetricSpecSearchCriteria metricSpecSearchCriteria = new MetricSpecSearchCriteria(organizationId);
        metricSpecSearchCriteria.setAgentId(agentId);

        return metricMapper.searchMetricSpecsByCriteria(metricSpecSearchCriteria);
    }

    @Transactional
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        log.debug("#collectMetrics(Agent agent, Date collectingDate): {}, {}", agent, collectingDate);
        List<Metric> metrics = new ArrayList<>();
        // A collector that throws is logged and skipped, so the remaining collectors still
        // contribute and the exception never reaches the caller.
        for (MonitoringCollector monitoringCollector : monitoringCollectors) {
            try {
                metrics.addAll(monitoringCollector.collectMetrics(agent, collectingDate));
                log.debug("Metrics were successfully collect by {}", monitoringCollector.getClass().getName());
            } catch (Exception ex) {
                log.error(String.format("Cannot collect metrics from %s: ", monitoringCollector.getClass().getName()), ex);
            }
        }
        // Inserts start only after every collector has run; a runtime exception from an insert
        // leaves this @Transactional method, so Spring rolls back the inserts already made in this
        // call.
        for (Metric metric : metrics) {
            metricMapper.insert(metric);
        }
        return metrics;
    }

    private MetricSearchResponse distributeMetricsAndBuildResponse(MetricSearchRequest metricSearchRequest,
                                                                   List<Metric> metrics,
                                                                   Map<String, MetricSpec> metricSpecMap) {

        // One list of samples per spec id; each list becomes one or more averaged series below.
        Map<String, List<Metric>> metricSpecIdToMetrics = Utils.buildMultiValueMapFromList(metrics, Metric::getMetricSpecId, Metric::getSelf);

        Map<String, List<MetricData>> simpleMetricDataMap = new HashMap<>();
        Map<String, Map<String, List<MetricData>>> metricDataWithNodeNameMap = new HashMap<>();

        for (Map.Entry<String, List<Metric>> entry : metricSpecIdToMetrics.entrySet()) {
            String metricSpecId = entry.getKey();
            MetricSpec metricSpec = metricSpecMap.get(metricSpecId);
            MetricType metricType = metricSpec.getMetricType();
            List<Metric> metricsByType = entry.getValue();
            // CPU and memory usage samples are split again by node name, so each node gets its own
            // series under the spec id; every other type gives one series per spec.
            if (MetricType.CPU_USAGE.equals(metricType) || MetricType.MEMORY_USAGE.equals(metricType)) {
                Map<String, List<Metric>> nodeNameToMetrics = Utils.buildMultiValueMapFromList(metricsByType, Metric::getNodeName, Metric::getSelf);
                Map<String, List<MetricData>> nodeNameToMetricDataMap = new HashMap<>();
                for (Map.Entry<String, List<Metric>> nodeNameToMetricsEntry : nodeNameToMetrics.entrySet()) {
                    List<MetricData> metricData = calculateAverageMetricValuesBasedOnPointsNumber(
                            metricSearchRequest.getTimePeriod(),
                            metricSearchRequest.getToDate(),
                            nodeNameToMetricsEntry.getValue()
                    );
                    nodeNameToMetricDataMap.put(nodeNameToMetricsEntry.getKey(), metricData);
                }
                metricDataWithNodeNameMap.put(metricSpecId, nodeNameToMetricDataMap);
            } else {
                List<MetricData> metricData = calculateAverageMetricValuesBasedOnPointsNumber(
                        metricSearchRequest.getTimePeriod(),
                        metricSearchRequest.getToDate(),
                        metricsByType
                );
                simpleMetricDataMap.put(metricSpecId, metricData);
            }
        }

        return new MetricSearchResponse(metricSpecMap, simpleMetricDataMap, metricDataWithNodeNameMap);
    }

    // Splits the time period into equal intervals and averages the (sorted) metrics falling into each of them
    private List<MetricData> calculateAverageMetricValuesBasedOnPointsNumber(
            MetricSearchRequest.TimePeriod timePeriod,
            Date toDate,
            List<Metric> metrics
    ) {
        // The period ends at toDate and is cut into maxNumberOfPoints equal intervals; for
        // example, a one-hour period with 6 points gives an interval of 600000 ms and interval
        // ends at 10, 20, …, 60 minutes after fromDate.
        Date fromDate = MetricSearchRequest.TimePeriod.getDateByTimePeriod(timePeriod, toDate);
        int maxNumberOfPoints = MetricSearchRequest.TimePeriod.getMaxNumberOfPointsByTimePeriod(timePeriod);
        List<Date> dates = new ArrayList<>();
        long gap = toDate.getTime() - fromDate.getTime();
        double interval = Double.valueOf((double)gap / maxNumberOfPoints);
        for (int i = 1; i <= maxNumberOfPoints; i++) {
            // interval is cast to long before the multiplication, so fractional milliseconds are
            // dropped: a 1000 ms gap with 3 points gives ends at +333, +666 and +999 ms, just
            // short of toDate.
            Date date = new Date(fromDate.getTime() + (long)interval * i);
            dates.add(date);
        }
        List<MetricData> metricDataList = new ArrayList<>();
        // metricIndex carries over between intervals, so each interval resumes where the previous
        // one stopped and the whole walk passes over the samples only once.
        int metricIndex = 0;
        for (Date endOfTheInterval : dates) {
            Date startOfTheInterval = new Date(endOfTheInterval.getTime() - (long)interval);
            int metricsNumber = 0;
            double metricValuesSum = 0;
            // Trace with interval ends 10, 20, 30, 40 and samples at 3, 7, 15, 25: end 10 counts 3
            // and 7, then stops at 15; end 20 counts 15, then meets 25, the last sample but after
            // 20, and emits the mean of 15; end 30 takes 25 through the last-sample branch; end 40
            // finds 25 before its start and emits a null point.
            for (; metricIndex < metrics.size(); metricIndex++) {
                Metric metric = metrics.get(metricIndex);
                // The last sample has its own branch because no later sample can close the
                // interval. Only here is the start bound checked, and the break leaves metricIndex
                // on this sample, so every later interval also emits one point. A non-empty list
                // therefore yields one point per interval, while an empty list yields none because
                // this loop never runs.
                if (metricIndex == metrics.size() - 1 && !metric.getCollectedAt().after(endOfTheInterval)) {
                    if (!metric.getCollectedAt().before(startOfTheInterval)) {
                        metricsNumber++;
                        metricValuesSum += metric.getMetricValue();
                    }
                    metricDataList.add(createMetricData(endOfTheInterval, metricsNumber, metricValuesSum));
                    break;
                }
                // A sample past this interval's end closes the interval without being consumed, so
                // the next interval examines it again.
                if (metric.getCollectedAt().after(endOfTheInterval)) {
                    metricDataList.add(createMetricData(endOfTheInterval, metricsNumber, metricValuesSum));
                    break;
                }
                // Samples other than the last are counted with no start check, so any sample
                // earlier than fromDate is added to the first interval.
                metricsNumber++;
                metricValuesSum += metric.getMetricValue();
            }
        }
        return metricDataList;
    }

    private MetricData createMetricData(Date endOfTheInterval, int metricsNumber, double metricValuesSum) {
        MetricData metricData = new MetricData();
        // An interval with no samples gets a null value instead of zero; otherwise the value is
        // the mean, so a sum of 150 over 3 samples gives 50.0.
        if (metricsNumber != 0) {
            metricData.setValue(metricValuesSum / metricsNumber);
        } else {
            metricData.setValue(null);
        }
        metricData.setCalculatedDate(endOfTheInterval);
        return metricData;
    }
}
