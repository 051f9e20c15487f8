/*
 * Builds message statistics for one CPI agent by paging its message processing logs through
 * MessageProcessingLogClient and grouping them by iFlow name into IflowStatistics rows plus a
 * total. The overview can also be rendered as CSV. Most public methods start with getCpiAgent,
 * which rejects unknown and non-CPI agents, and report creation refuses to run unless the stored
 * configuration says enabled. readConfig and writeConfig keep that configuration as JSON through
 * PropertyDao, and a missing property means no configuration. Aggregation runs in two passes: add
 * accumulates counts, first and last start, and duration sums per log, then finish turns the sums
 * into averages.
 */
package com.garravan.irt.cpimessagestatistics.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.criteria.common.DateCriteria;
import com.garravan.integration.cpi.entity.criteria.common.DateOperator;
import com.garravan.integration.cpi.entity.criteria.common.OrderBy;
import com.garravan.integration.cpi.entity.criteria.common.PageConfig;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.Filter;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.MessageProcessingLogSearchCriteria;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsConfigDto;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsOverviewDto;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsOverviewDto.IflowStatistics;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsRequestDto;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsTimestampsFilterDto;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.opencsv.CSVWriter;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Statistics of the CPI message processing logs (MPL OData API) of an agent: counts per iFlow and
 * status, and durations, over a period. Whether statistics are enabled for an agent is kept as an
 * organization property "mplStatisticsConfig.&lt;agentId&gt;".
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MplStatisticsService {

    /**
     * Example: agent "a1" is configured under "mplStatisticsConfig.a1".
     */
    static final String CONFIG_PROPERTY_PREFIX = "mplStatisticsConfig.";
    /**
     * Logs per client call; a shorter page marks the last one.
     */
    private static final int PAGE_SIZE = 1000;
    /**
     * Upper bound of logs read for one report, so a huge period cannot exhaust memory.
     */
    private static final int MAX_LOGS = 100_000;
    /**
     * A plain mapper, separate from the Spring one, so the stored JSON does not follow application
     * settings; its defaults write dates as epoch milliseconds.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final AgentSearchService agentSearchService;
    private final AgentDao agentDao;
    private final PropertyDao propertyDao;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final RequestContextCreationService requestContextCreationService;

    public MplStatisticsOverviewDto createMessageProcessingLogsStatisticsOverview(MplStatisticsRequestDto request, String organizationId, boolean batchMode) {
        log.debug("#createMessageProcessingLogsStatisticsOverview: request={}, organizationId={}", request, organizationId);
        Agent agent = getCpiAgent(request.getAgentId(), organizationId, batchMode);
        MplStatisticsConfigDto config = readConfig(agent.getId(), organizationId, batchMode);
        // A missing configuration counts as disabled.
        if (config == null || !config.isEnabled()) {
            throw new ApplicationException("Message statistics are not enabled for agent %s".formatted(agent.getSystemId()));
        }
        if (request.getFromDate() == null) {
            throw new ApplicationException("Start date of the statistics period must be set");
        }
        Date toDate = request.getToDate() != null ? request.getToDate() : new Date();
        // Equal dates are rejected too, and so is a start in the future when no end is given,
        // since the end then defaults to now.
        if (!request.getFromDate().before(toDate)) {
            throw new ApplicationException("Start date of the statistics period must be before its end date");
        }

        List<MessageProcessingLog> logs = loadLogs(agent, request, toDate);
        // Case-insensitive keys merge names that differ only in case into one row, named after the
        // first spelling seen; a log without iFlow name goes under the empty name.
        Map<String, IflowStatistics> perIflow = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        IflowStatistics total = new IflowStatistics();
        total.setIflowName("Total");
        // Duration sums stay outside the DTOs so they never appear in the response; they are keyed
        // by instance, one sum per row and one for the total.
        Map<IflowStatistics, Long> durationSums = new java.util.IdentityHashMap<>();
        for (MessageProcessingLog mpl : logs) {
            IflowStatistics statistics = perIflow.computeIfAbsent(StringUtils.defaultString(mpl.getIntegrationFlowName()), name -> {
                IflowStatistics created = new IflowStatistics();
                created.setIflowName(name);
                return created;
            });
            add(statistics, mpl, durationSums);
            // Every log feeds both its iFlow row and the total, so total counts equal the sums of
            // the rows.
            add(total, mpl, durationSums);
        }
        // Averages are computed only after all logs are added, because they need the final count.
        for (IflowStatistics statistics : perIflow.values()) {
            finish(statistics, durationSums);
        }
        finish(total, durationSums);

        MplStatisticsOverviewDto overview = new MplStatisticsOverviewDto();
        overview.setAgentId(agent.getId());
        overview.setRuntimeLocationId(request.getRuntimeLocationId());
        overview.setFromDate(request.getFromDate());
        overview.setToDate(toDate);
        overview.setTotal(total);
        overview.setIflows(new ArrayList<>(perIflow.values()));
        // List.sort is stable, so rows with equal counts keep the TreeMap's case-insensitive name
        // order.
        overview.getIflows().sort(Comparator.comparingLong(IflowStatistics::getMessageCount).reversed());
        return overview;
    }

    public String createCsvFileName() {
        // Formatted in the JVM's default time zone, to the second.
        return "cpi-message-statistics-%s.csv".formatted(new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
    }

    public byte[] createCsvReport(MplStatisticsRequestDto request, String organizationId, boolean batchMode) {
        // Exceptions from building the overview are thrown before the try, so they reach the
        // caller unwrapped.
        MplStatisticsOverviewDto overview = createMessageProcessingLogsStatisticsOverview(request, organizationId, batchMode);
        // SimpleDateFormat is not thread-safe, hence a new instance per call; times use the
        // default time zone with its offset, for example +02:00.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        StringWriter stringWriter = new StringWriter();
        try (CSVWriter csvWriter = new CSVWriter(stringWriter)) {
            csvWriter.writeNext(new String[] {"iFlow", "Messages", "Completed", "Failed", "Retry", "Escalated", "Other",
                "Average duration (ms)", "Max duration (ms)", "First message", "Last message"});
            List<IflowStatistics> rows = new ArrayList<>(overview.getIflows());
            // The total is the last row, after the iFlow rows in their sorted order.
            rows.add(overview.getTotal());
            for (IflowStatistics row : rows) {
                csvWriter.writeNext(new String[] {
                    row.getIflowName(),
                    String.valueOf(row.getMessageCount()),
                    String.valueOf(row.getCompletedCount()),
                    String.valueOf(row.getFailedCount()),
                    String.valueOf(row.getRetryCount()),
                    String.valueOf(row.getEscalatedCount()),
                    String.valueOf(row.getOtherCount()),
                    String.valueOf(row.getAverageDurationMillis()),
                    String.valueOf(row.getMaxDurationMillis()),
                    row.getFirstLogStart() != null ? dateFormat.format(row.getFirstLogStart()) : "",
                    row.getLastLogStart() != null ? dateFormat.format(row.getLastLogStart()) : ""
                });
            }
        } catch (Exception ex) {
            throw new ApplicationException("Can't create message statistics CSV report: " + ex.getMessage(), ex);
        }
        // Read after the try, once closing the writer has pushed everything into the StringWriter.
        return stringWriter.toString().getBytes(StandardCharsets.UTF_8);
    }

    public MplStatisticsTimestampsFilterDto getTimestampsFilter(String agentId, String runtimeLocationId, String organizationId, boolean batchMode) {
        Agent agent = getCpiAgent(agentId, organizationId, batchMode);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        // Two single-log queries against the chosen runtime; either date is null when that runtime
        // returns no logs.
        return new MplStatisticsTimestampsFilterDto(findBoundaryLogStart(requestContext, false), findBoundaryLogStart(requestContext, true));
    }

    public MplStatisticsConfigDto getMplStatisticsConfig(String agentId, String organizationId, boolean batchMode) {
        Agent agent = getCpiAgent(agentId, organizationId, batchMode);
        MplStatisticsConfigDto config = readConfig(agent.getId(), organizationId, batchMode);
        // Without a stored configuration, the agent is reported as disabled with no dates, and
        // nothing is saved.
        return config != null ? config : new MplStatisticsConfigDto(agent.getId(), false, null, null);
    }

    public void updateEnabledStatisticsConfig(boolean enabled, String agentId, String organizationId, boolean batchMode) {
        Agent agent = getCpiAgent(agentId, organizationId, batchMode);
        MplStatisticsConfigDto config = readConfig(agent.getId(), organizationId, batchMode);
        // The first save sets both dates to now; later saves keep creationDate and refresh
        // lastChangeDate, even when the flag is unchanged.
        if (config == null) {
            config = new MplStatisticsConfigDto(agent.getId(), enabled, new Date(), new Date());
        } else {
            config.setEnabled(enabled);
            config.setLastChangeDate(new Date());
        }
        writeConfig(config, organizationId, batchMode);
    }

    /**
     * Creates the (enabled) configuration of a newly connected CPI agent; an existing one is kept.
     */
    public void createStatisticsConfig(String agentId, boolean batchMode) {
        // Looks the agent up by id alone; the organization for the property comes from the agent
        // record.
        Agent agent = agentDao.getById(agentId, batchMode);
        if (agent == null) {
            throw new ApplicationException("Agent %s not found".formatted(agentId));
        }
        // Called again for an agent that already has a configuration, this changes nothing, so a
        // disabled flag is never turned back on.
        if (readConfig(agent.getId(), agent.getOrganizationId(), batchMode) == null) {
            writeConfig(new MplStatisticsConfigDto(agent.getId(), true, new Date(), new Date()), agent.getOrganizationId(), batchMode);
        }
    }

    /**
     * Both failures throw ApplicationException, so callers never see a null or non-CPI agent.
     */
    private Agent getCpiAgent(String agentId, String organizationId, boolean batchMode) {
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (agent == null) {
            throw new ApplicationException("Agent %s not found".formatted(agentId));
        }
        if (!Platform.CPI.equals(agent.getPlatform())) {
            throw new ApplicationException("Message statistics are available only for CPI agents");
        }
        return agent;
    }

    private List<MessageProcessingLog> loadLogs(Agent agent, MplStatisticsRequestDto request, Date toDate) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, request.getRuntimeLocationId());
        Filter filter = new Filter();
        // the API only has "greater than": a millisecond earlier makes the start inclusive
        filter.setLogStart(new DateCriteria(new Date(request.getFromDate().getTime() - 1), DateOperator.GT));
        if (CollectionUtils.isNotEmpty(request.getIflowNames())) {
            // The HashSet drops duplicate names; with no names, the filter leaves iFlows open.
            filter.setIflowTechnicalNames(new HashSet<>(request.getIflowNames()));
        }
        List<MessageProcessingLog> logs = new ArrayList<>();
        // At most MAX_LOGS / PAGE_SIZE = 100 calls, with skip 0, 1000, …, 99000; if the period
        // holds more logs, the rest is left out of the report.
        for (int skip = 0; skip < MAX_LOGS; skip += PAGE_SIZE) {
            MessageProcessingLogSearchCriteria criteria = new MessageProcessingLogSearchCriteria(
                filter, new OrderBy("LogStart", false), PageConfig.create(PAGE_SIZE, skip));
            List<MessageProcessingLog> page = messageProcessingLogClient.getMessageProcessingLogsByCriteria(requestContext, criteria).items();
            // Only the start bound went to the API; the end bound is applied here while reading.
            boolean beyondPeriod = false;
            for (MessageProcessingLog mpl : page) {
                // Reading stops at the first log at or after toDate, which relies on pages ordered
                // by LogStart, oldest first; logs without LogStart are kept.
                if (mpl.getLogStart() != null && !mpl.getLogStart().before(toDate)) {
                    beyondPeriod = true;
                    break;
                }
                logs.add(mpl);
            }
            // A page of exactly 1000 followed by nothing costs one more call, which returns an
            // empty page and ends the loop.
            if (beyondPeriod || page.size() < PAGE_SIZE) {
                break;
            }
        }
        return logs;
    }

    private Date findBoundaryLogStart(RequestContext requestContext, boolean latest) {
        // No filter, page size 1, no skip; latest selects the sort direction, so the one returned
        // log is the newest or the oldest.
        MessageProcessingLogSearchCriteria criteria = new MessageProcessingLogSearchCriteria(
            null, new OrderBy("LogStart", latest), PageConfig.create(1, 0));
        List<MessageProcessingLog> items = messageProcessingLogClient.getMessageProcessingLogsByCriteria(requestContext, criteria).items();
        return items.isEmpty() ? null : items.getFirst().getLogStart();
    }

    private static void add(IflowStatistics statistics, MessageProcessingLog mpl, Map<IflowStatistics, Long> durationSums) {
        statistics.setMessageCount(statistics.getMessageCount() + 1);
        // Status matching ignores case, so "Completed" counts as completed; a null or unknown
        // status counts as other.
        switch (StringUtils.upperCase(StringUtils.defaultString(mpl.getStatus()))) {
            case "COMPLETED" -> statistics.setCompletedCount(statistics.getCompletedCount() + 1);
            case "FAILED" -> statistics.setFailedCount(statistics.getFailedCount() + 1);
            case "RETRY" -> statistics.setRetryCount(statistics.getRetryCount() + 1);
            case "ESCALATED" -> statistics.setEscalatedCount(statistics.getEscalatedCount() + 1);
            default -> statistics.setOtherCount(statistics.getOtherCount() + 1);
        }
        // A log without LogStart is counted but changes neither the first and last dates nor the
        // durations.
        if (mpl.getLogStart() != null) {
            if (statistics.getFirstLogStart() == null || mpl.getLogStart().before(statistics.getFirstLogStart())) {
                statistics.setFirstLogStart(mpl.getLogStart());
            }
            if (statistics.getLastLogStart() == null || mpl.getLogStart().after(statistics.getLastLogStart())) {
                statistics.setLastLogStart(mpl.getLogStart());
            }
            if (mpl.getLogEnd() != null) {
                // An end before the start counts as 0; a log with start 10:00:00.000 and end
                // 10:00:01.500 adds 1500.
                long duration = Math.max(0, mpl.getLogEnd().getTime() - mpl.getLogStart().getTime());
                durationSums.merge(statistics, duration, Long::sum);
                statistics.setMaxDurationMillis(Math.max(statistics.getMaxDurationMillis(), duration));
            }
        }
    }

    private static void finish(IflowStatistics statistics, Map<IflowStatistics, Long> durationSums) {
        if (statistics.getMessageCount() > 0) {
            // Integer division by the row's message count: a sum of 350 over 2 messages gives 175,
            // over 3 gives 116.
            statistics.setAverageDurationMillis(durationSums.getOrDefault(statistics, 0L) / statistics.getMessageCount());
        }
    }

    private MplStatisticsConfigDto readConfig(String agentId, String organizationId, boolean batchMode) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, CONFIG_PROPERTY_PREFIX + agentId, batchMode);
        // A blank value is treated like a missing property.
        if (property == null || StringUtils.isBlank(property.getValue())) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(property.getValue(), MplStatisticsConfigDto.class);
        } catch (Exception ex) {
            throw new ApplicationException("Message statistics configuration of agent %s is not readable".formatted(agentId), ex);
        }
    }

    private void writeConfig(MplStatisticsConfigDto config, String organizationId, boolean batchMode) {
        String json;
        try {
            json = OBJECT_MAPPER.writeValueAsString(config);
        } catch (Exception ex) {
            throw new ApplicationException("Can't write message statistics configuration", ex);
        }
        String name = CONFIG_PROPERTY_PREFIX + config.getAgentId();
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, name, batchMode);
        // Inserts the property on the first save and overwrites its value afterwards.
        if (property == null) {
            propertyDao.insert(new Property(organizationId, name, json), batchMode);
        } else {
            property.setValue(json);
            propertyDao.update(property, batchMode);
        }
    }
}
