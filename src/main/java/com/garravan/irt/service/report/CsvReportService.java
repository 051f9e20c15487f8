/*
 * Turns search results from many services into UTF-8 CSV byte arrays. Each public export fetches
 * its objects through the matching search service, DAO or client, often clearing paging first with
 * allPages so every match is read. It then passes the collection to toCsv. toCsv converts each
 * object to a map with one shared Jackson mapper and drops fixed and per-report property names.
 * The header is the union of all remaining keys in first-seen order, and nested maps and lists are
 * written as JSON text. Besides its injected collaborators, the service holds no state.
 */
package com.garravan.irt.service.report;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.criteria.common.DateCriteria;
import com.garravan.integration.cpi.entity.criteria.common.DateOperator;
import com.garravan.integration.cpi.entity.criteria.common.OrderBy;
import com.garravan.integration.cpi.entity.criteria.common.PageConfig;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.Filter;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.MessageProcessingLogSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.AbstractFilter;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageMonitorFilterDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.dao.service.TestCaseSearchService;
import com.garravan.irt.dao.service.TestRunResultSearchService;
import com.garravan.irt.dao.service.TestRunSearchService;
import com.garravan.irt.dao.service.TestingTemplateRunSearchService;
import com.garravan.irt.devops.integrationsuitemigration.IntegrationSuiteMigrationService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangesOverviewResult;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.monitoring.service.MonitoredMessageService;
import com.garravan.irt.service.b2b.businessentities.BusinessEntityService;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.GetMessageProcessingLogsRequest;
import com.opencsv.CSVWriter;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * CSV exports of the application's lists. Each report reads its objects with the same search the
 * list page uses and writes one row per object: the columns are the object's properties (in the
 * order of the first object; nested values as JSON), leaving out payloads and internal JSON
 * columns.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CsvReportService {

    /**
     * Removed from every row, with the per-report names added on top. Only top-level keys are
     * matched, so a "payload" inside a nested map or list still appears in that column's JSON.
     */
    private static final Set<String> SKIPPED_PROPERTIES = Set.of("payload", "payloadEntry", "additionalData", "deserializedAdditionalData",
        "password", "stringifiedPayload", "testXml", "attachments", "messageProperties", "traceMessageProperties");
    /**
     * Empty beans become empty maps instead of failing, and dates are written as text rather than
     * epoch numbers. Unknown properties are ignored when convertValue reads an object back into a
     * typed class, as exportMonitoredMessages does.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    /**
     * Page size of the single message processing log request. No further page is fetched, so at
     * most this many logs reach the export.
     */
    private static final int MAX_MESSAGE_PROCESSING_LOGS = 10_000;

    private final MonitoredMessageService monitoredMessageService;
    private final TrackedObjectDao trackedObjectDao;
    private final TicketDao ticketDao;
    private final TransportSearchService transportSearchService;
    private final TestCaseSearchService testCaseSearchService;
    private final TestRunSearchService testRunSearchService;
    private final TestRunResultSearchService testRunResultSearchService;
    private final TestingTemplateDao testingTemplateDao;
    private final TestingTemplateRunSearchService testingTemplateRunSearchService;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final IntegrationSuiteMigrationService integrationSuiteMigrationService;
    private final BusinessEntityService businessEntityService;
    private final MessageMonitorFilterDao messageMonitorFilterDao;
    private final AgentDao agentDao;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Message processing logs of the agent of the message monitor filter, with the request's
     * conditions.
     */
    public byte[] exportMessageProcessingLogsBySearchCriteria(GetMessageProcessingLogsRequest request) {
        // The message monitor filter supplies the agent and runtime location; an unknown ID stops
        // the export with an ApplicationException.
        var messageMonitorFilter = messageMonitorFilterDao.getById(request.getMessageMonitorFilterId());
        if (messageMonitorFilter == null) {
            throw new ApplicationException("Message monitor filter %s not found".formatted(request.getMessageMonitorFilterId()));
        }
        Agent agent = agentDao.getById(messageMonitorFilter.getAgentId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, messageMonitorFilter.getRuntimeLocationId());
        // Only request fields that hold a value become conditions; a blank message GUID or
        // correlation ID adds no restriction.
        Filter filter = new Filter();
        if (CollectionUtils.isNotEmpty(request.getIflowNames())) {
            // A LinkedHashSet keeps the request's order and drops duplicate iFlow names.
            filter.setIflowTechnicalNames(new LinkedHashSet<>(request.getIflowNames()));
        }
        if (StringUtils.isNotBlank(request.getMessageGuid())) {
            filter.setMessageIds(Set.of(request.getMessageGuid()));
        }
        if (StringUtils.isNotBlank(request.getCorrelationId())) {
            filter.setCorrelationIds(Set.of(request.getCorrelationId()));
        }
        if (request.getFromDate() != null) {
            // GT is exclusive, so a log that starts exactly at fromDate is not included.
            filter.setLogStart(new DateCriteria(request.getFromDate(), DateOperator.GT));
        }
        // One page of up to MAX_MESSAGE_PROCESSING_LOGS logs is requested from offset 0, ordered
        // by LogStart.
        var logs = messageProcessingLogClient.getMessageProcessingLogsByCriteria(requestContext,
            new MessageProcessingLogSearchCriteria(filter, new OrderBy("LogStart", true), PageConfig.create(MAX_MESSAGE_PROCESSING_LOGS, 0))).items();
        // The upper date bound is applied here, in memory, and is exclusive. Logs without a
        // LogStart are kept. The cap applies before this filter, so if the first 10,000 logs run
        // past toDate, later matching logs are never read.
        return toCsv(logs.stream()
            .filter(mpl -> request.getToDate() == null || mpl.getLogStart() == null || mpl.getLogStart().before(request.getToDate()))
            .toList());
    }

    public byte[] exportMonitoredMessages(MonitoredMessageFilter monitoredMessageFilter) {
        // The filter is run through convertValue, and paging is then cleared on the result so
        // every monitored message is exported.
        MonitoredMessageFilter allPages = OBJECT_MAPPER.convertValue(monitoredMessageFilter, MonitoredMessageFilter.class);
        allPages.setCountOfObjectsOnPage(0);
        allPages.setCountOfSkippedObjects(0);
        return toCsv(monitoredMessageService.getMonitoredMessagesByFilter(allPages).getMonitoredMessages());
    }

    public byte[] exportTrackedObjects(CttObjectSearchRequest searchRequest, String organizationId) {
        List<TrackedObject> trackedObjects = new ArrayList<>();
        // With no agent IDs, a single null entry makes the loop run once with no agent set instead
        // of not at all. With several agents, the results are joined in agent order without
        // removing duplicates.
        List<String> agentIds = CollectionUtils.isEmpty(searchRequest.getAgentIds()) ? java.util.Collections.singletonList(null) : searchRequest.getAgentIds();
        for (String agentId : agentIds) {
            TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
            criteria.setAgentId(agentId);
            criteria.setIsLastObjects(true);
            if (searchRequest.getTrackedObjectsRequest() != null) {
                // The tracked object filter is rebuilt for each agent from the same request.
                criteria.setTrackedObjectFilter(searchRequest.getTrackedObjectsRequest().toTrackedObjectFilter(organizationId));
            }
            trackedObjects.addAll(trackedObjectDao.searchByCriteria(criteria));
        }
        return toCsv(trackedObjects);
    }

    public byte[] exportTickets(TicketSearchCriteria ticketSearchCriteria, boolean skipAttachedObjectsInformation) {
        List<?> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, false);
        // When attached object information is skipped, the trackedObjects, transports and alerts
        // columns are dropped.
        return toCsv(tickets, skipAttachedObjectsInformation ? Set.of("trackedObjects", "transports", "alerts") : Set.of());
    }

    public byte[] exportTransports(String organizationId, boolean addTransportItemsToReport) {
        // The flag works the other way round here: transport item columns are dropped unless
        // addTransportItemsToReport is true.
        return toCsv(transportSearchService.searchByCriteria(organizationId), addTransportItemsToReport ? Set.of() : Set.of("transportItems", "items"));
    }

    public byte[] exportChangesOverview(String transportTechnicalId, String organizationId, TransportChangesOverviewResult transportChangesOverviewResult) {
        // The overview arrives already computed; the transport and organization IDs only go into
        // the log line.
        log.debug("#exportChangesOverview: transport={}, organizationId={}", transportTechnicalId, organizationId);
        return toCsv(transportChangesOverviewResult.getObjectChanges());
    }

    public byte[] exportTestCases(TestCaseFilter testCaseFilter) {
        return toCsv(testCaseSearchService.getTestCasesByFilter(allPages(testCaseFilter)).getTestCases());
    }

    /**
     * The test cases of the filter with the test suites each is linked to, one row per link.
     */
    public byte[] exportLinkedTestCases(TestCaseFilter testCaseFilter) {
        // A query per test case finds its linked test suites. A test case with no link adds no
        // row, so if no case is linked the file has only an empty header.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (TestCase testCase : testCaseSearchService.getTestCasesByFilter(allPages(testCaseFilter)).getTestCases()) {
            for (var testingTemplate : testCaseSearchService.getLinkedTestingTemplates(testCase.getId(), testCase.getOrganizationId())) {
                // A LinkedHashMap fixes the four-column order; toCsv uses Map elements directly
                // instead of converting them.
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("testCaseId", testCase.getId());
                row.put("testCaseTitle", testCase.getTitle());
                row.put("testSuiteId", testingTemplate.getId());
                row.put("testSuiteTitle", testingTemplate.getTitle());
                rows.add(row);
            }
        }
        return toCsv(rows);
    }

    public byte[] exportTestRuns(TestRunFilter testRunFilter) {
        return toCsv(testRunSearchService.getTestRunsByFilter(allPages(testRunFilter)).getTestRuns());
    }

    public byte[] exportTestRunResults(TestRunResultFilter testRunResultFilter, String organizationId) {
        // The organization ID is only logged; scoping comes from the filter itself.
        log.debug("#exportTestRunResults: organizationId={}", organizationId);
        return toCsv(testRunResultSearchService.getTestRunResultsByFilter(allPages(testRunResultFilter)).getTestRunResults());
    }

    public byte[] exportTestSuites(TestingTemplateSearchCriteria searchCriteria) {
        // The overload for criteria searches; the TestSuiteFilter overload below reads through the
        // list filter with paging cleared.
        return toCsv(testingTemplateDao.searchByCriteria(searchCriteria));
    }

    public byte[] exportTestSuites(TestSuiteFilter testSuiteFilter) {
        return toCsv(testingTemplateDao.selectByFilter(allPages(testSuiteFilter), false, false).getTestSuites());
    }

    public byte[] exportTestRunsOfLastTestSuiteRun(String testSuiteId, String organizationId) {
        TestingTemplateRun lastRun = testingTemplateRunSearchService.getLastTestingTemplateRunByTestingTemplateId(testSuiteId, organizationId, false, false);
        // When the suite has never run, the export is an empty list and holds only a blank header.
        return toCsv(lastRun == null ? List.of() : lastRun.getTestRuns());
    }

    public byte[] exportTestSuiteRuns(TestingTemplateRunSearchCriteria searchCriteria) {
        return toCsv(testingTemplateRunSearchService.getTestingTemplateRuns(searchCriteria, false));
    }

    public byte[] exportTestSuiteRun(String testSuiteRunId, String organizationId) {
        // A single row for the run, without its testRuns and testingTemplate columns; its test
        // runs have their own export below.
        return toCsv(List.of(getTestSuiteRun(testSuiteRunId, organizationId)), Set.of("testRuns", "testingTemplate"));
    }

    public byte[] exportTestRunsRelatedToTestSuiteRun(String testSuiteRunId, String organizationId) {
        return toCsv(getTestSuiteRun(testSuiteRunId, organizationId).getTestRuns());
    }

    public byte[] exportCompositeLandscapeOverview(String compositeLandscapeId, String organizationId) {
        var compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(compositeLandscapeId, organizationId, false);
        // A missing landscape ends the export with an ApplicationException instead of producing an
        // empty file.
        if (compositeLandscape == null) {
            throw new ApplicationException("Composite landscape %s not found".formatted(compositeLandscapeId));
        }
        return toCsv(List.of(compositeLandscape));
    }

    public byte[] exportIntegrationSuiteMigrationEntities(String migrationCompositeLandscapeId, String targetCompositeLandscapeId, String organizationId) {
        return toCsv(integrationSuiteMigrationService.getIntegrationSuiteMigrationEntities(migrationCompositeLandscapeId, targetCompositeLandscapeId, organizationId));
    }

    public byte[] exportBusinessEntities(String agentId, List<TrackedObjectType> objectTypes, String organizationId) {
        return toCsv(businessEntityService.getBusinessEntitiesData(agentId, objectTypes, organizationId).getBusinessEntities());
    }

    public byte[] exportB2BScenarios(String agentId, String organizationId) {
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setAgentId(agentId);
        criteria.setObjectTypes(List.of(TrackedObjectType.CLOUD_B2B_SCENARIO));
        criteria.useAliveActualVersion();
        return toCsv(trackedObjectDao.searchByCriteria(criteria));
    }

    /**
     * Shared by the two suite run exports, so an unknown run ID fails the same way in both.
     */
    private TestingTemplateRun getTestSuiteRun(String testSuiteRunId, String organizationId) {
        TestingTemplateRun run = testingTemplateRunSearchService.getTestingSuiteRunByTestingSuiteRunId(testSuiteRunId, organizationId);
        if (run == null) {
            throw new ApplicationException("Test suite run %s not found".formatted(testSuiteRunId));
        }
        return run;
    }

    /**
     * The list filter without paging (a page size of 0 reads every row), so the export holds every
     * matching object. The filter is built per request, so it is changed in place.
     */
    private static <T extends AbstractFilter> T allPages(T filter) {
        filter.setCountOfObjectsOnPage(0);
        filter.setCountOfSkippedObjects(0);
        return filter;
    }

    private static byte[] toCsv(Collection<?> objects) {
        return toCsv(objects, Set.of());
    }

    /**
     * The core writer used by every export. Its steps: merge the skip names, convert each element
     * to a map, strip the skipped keys, collect the columns, then write the header and one line
     * per row.
     */
    static byte[] toCsv(Collection<?> objects, Set<String> skippedProperties) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Set<String> columns = new LinkedHashSet<>();
        // Copied so per-report names are never added to the shared constant.
        Set<String> skipped = new HashSet<>(SKIPPED_PROPERTIES);
        skipped.addAll(skippedProperties);
        // A null collection is treated as empty.
        for (Object object : objects == null ? List.<Object>of() : objects) {
            @SuppressWarnings("unchecked")
            Map<String, Object> row = object instanceof Map<?, ?> map ? (Map<String, Object>) map : OBJECT_MAPPER.convertValue(object, Map.class);
            row.keySet().removeAll(skipped);
            // The header is the union of all rows' keys in first-seen order. Rows {a, b} and {b,
            // c} give columns a, b, c, and the first row gets an empty cell for c.
            columns.addAll(row.keySet());
            rows.add(row);
        }
        StringWriter stringWriter = new StringWriter();
        // Closing the writer through try-with-resources flushes it into the StringWriter before
        // the text is read. Any failure while writing becomes an ApplicationException.
        try (CSVWriter csvWriter = new CSVWriter(stringWriter)) {
            csvWriter.writeNext(columns.toArray(String[]::new));
            for (Map<String, Object> row : rows) {
                csvWriter.writeNext(columns.stream().map(column -> cell(row.get(column))).toArray(String[]::new));
            }
        } catch (Exception ex) {
            throw new ApplicationException("CSV report can't be written: " + ex.getMessage(), ex);
        }
        // The CSV text is encoded as UTF-8 bytes, with no byte-order mark added.
        return stringWriter.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Null becomes an empty cell, and maps and lists become JSON text, for example ["a","b"]. If
     * JSON writing fails, toString is used instead, and every other value is written with
     * String.valueOf.
     */
    private static String cell(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Map<?, ?> || value instanceof Collection<?>) {
            try {
                return OBJECT_MAPPER.writeValueAsString(value);
            } catch (Exception ex) {
                return String.valueOf(value);
            }
        }
        return String.valueOf(value);
    }
}
