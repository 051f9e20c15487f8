/*
 * Exposes POST endpoints under /api/csv-export that turn JSON search criteria, filters or path
 * identifiers into CSV reports returned as raw octet-stream bytes. Each handler follows the same
 * path: log the input, ask UserSearchService for the caller's organization id, hand it with the
 * criteria to CsvReportService, then set a Content-Disposition header through the shared private
 * helper before returning the bytes. The message-processing-logs endpoint is the one handler that
 * skips the organization lookup. The header is set inside the handler because Spring writes the
 * returned array into the response body only after the method returns. The controller keeps no
 * state beyond its two injected services.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.integrationsuitemigration.dto.GetMigrationOverviewRequest;
import com.garravan.irt.devops.ticket.rest.request.TicketFilterRequest;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangesOverviewResult;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.monitoring.dto.request.MonitoredMessageFilterRequest;
import com.garravan.irt.rest.request.TestCaseFilterRequest;
import com.garravan.irt.rest.request.TestRunFilterRequest;
import com.garravan.irt.rest.request.TestRunResultFilterRequest;
import com.garravan.irt.rest.request.TestSuiteFilterRequest;
import com.garravan.irt.service.report.CsvReportService;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.GetMessageProcessingLogsRequest;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate.TestSuitesSearchRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplaterun.TestSuiteRunsSearchRequestV1;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for exporting entities in CSV format
 */
@RestController
@RequestMapping("/api/csv-export")
@AllArgsConstructor
@Slf4j
public class CsvExportController {

    /**
     * Builds every CSV payload; each endpoint delegates all querying and formatting to it and only
     * adds headers around the result.
     */
    private final CsvReportService csvReportService;
    /**
     * Supplies the organization id that scopes the exports; every handler except the
     * message-processing-logs one calls it once per request.
     */
    private final UserSearchService userSearchService;

    /**
     * Requires an application/json request body and answers with application/octet-stream, so
     * clients receive the CSV as a binary download rather than text.
     */
    @PostMapping(value = "/message-processing-logs", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportMessageProcessingLogsBySearchCriteria(@RequestBody GetMessageProcessingLogsRequest getMessageProcessingLogsRequest,
                                                              HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/message-processing-logs. Request body: {}", getMessageProcessingLogsRequest);
        // No organization id is passed here, unlike the other endpoints; the request object alone
        // decides what the service exports.
        byte[] bytes = csvReportService.exportMessageProcessingLogsBySearchCriteria(getMessageProcessingLogsRequest);
        setContentDispositionHeader("message-processing-logs", httpServletResponse);
        return bytes;
    }

    @PostMapping(value = "/monitored-messages", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportMonitoredMessagesBySearchCriteria(@RequestBody MonitoredMessageFilterRequest filterRequest,
                                                          HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/monitored-messages. Request body: {}", filterRequest);
        // The organization id is built into the domain filter before the service call, so the
        // service receives one filter object rather than the id as a separate argument.
        MonitoredMessageFilter monitoredMessageFilter = filterRequest.toMonitoredMessagesFilter(userSearchService.retrieveOrganizationId());
        byte[] csvReport = csvReportService.exportMonitoredMessages(monitoredMessageFilter);
        setContentDispositionHeader("monitored-messages", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/tracked-objects/last-objects", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportLastTrackedObjectsBySearchCriteria(@RequestBody CttObjectSearchRequest searchRequest, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/tracked-objects/last-objects. Request body: {}", searchRequest);
        // Here the raw search request and the organization id are passed as two separate arguments
        // instead of being merged into one filter first.
        byte[] csvReport = csvReportService.exportTrackedObjects(searchRequest, userSearchService.retrieveOrganizationId());
        setContentDispositionHeader("tracked-objects", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/tickets", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTicketsBySearchCriteria(@RequestBody TicketFilterRequest ticketFilterRequest,
                                                @RequestParam("skipAttachedObjectsInformation") boolean skipAttachedObjectsInformation,
                                                HttpServletResponse httpServletResponse) {
        // The query parameter has no required=false and no default, so a request without it fails
        // parameter binding in Spring and never reaches the service.
        log.debug("POST /api/csv-export/tickets?skipAttachedObjectsInformation={}. Request body: {}", skipAttachedObjectsInformation, ticketFilterRequest);
        byte[] csvReport = csvReportService.exportTickets(
            ticketFilterRequest.toTicketFilter(userSearchService.retrieveOrganizationId()),
            skipAttachedObjectsInformation
        );
        // The suffix is added when skipAttachedObjectsInformation is false: false gives the base
        // name "tickets-with-attached-objects", while true gives plain "tickets".
        setContentDispositionHeader(String.format("tickets%s", !skipAttachedObjectsInformation ? "-with-attached-objects" : ""), httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/transports", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTransports(@RequestParam("addTransportItemsToReport") boolean addTransportItemsToReport,
                                   HttpServletResponse httpServletResponse) {
        // This endpoint reads no body, so only the query flag is logged.
        log.debug("POST /api/csv-export/transports?addTransportItemsToReport={}", addTransportItemsToReport);
        // The export is driven only by the organization id and the flag; no filter criteria are
        // accepted.
        byte[] csvReport = csvReportService.exportTransports(userSearchService.retrieveOrganizationId(), addTransportItemsToReport);
        // The suffix follows the flag directly: true gives "transports-with-items", false gives
        // "transports".
        setContentDispositionHeader(String.format("transports%s", addTransportItemsToReport ? "-with-items" : ""), httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/{transportTechnicalId}/changes-overview", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportChangesOverview(@PathVariable("transportTechnicalId") String transportTechnicalId,
                                        @RequestBody TransportChangesOverviewResult transportChangesOverviewResult,
                                        HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/changes-overview. Request body: {}", transportChangesOverviewResult);
        // The changes overview comes from the client in the request body and is passed to the
        // service together with the transport id from the path and the organization id.
        byte[] csvReport = csvReportService.exportChangesOverview(
            transportTechnicalId,
            userSearchService.retrieveOrganizationId(),
            transportChangesOverviewResult
        );
        // The base name embeds the path variable and contains spaces; for transport id "T1" the
        // file becomes "Changes Overview of T1 transport-<timestamp>.csv".
        setContentDispositionHeader(String.format("Changes Overview of %s transport", transportTechnicalId), httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/test-cases/filter", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestCasesBySearchCriteria(@RequestBody TestCaseFilterRequest testCaseFilterRequest, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-cases/filter. Request body: {}", testCaseFilterRequest);
        // Filtered and linked test-case exports share the base name "test-cases", so their
        // downloaded files differ only in the timestamp.
        byte[] csvReport = csvReportService.exportTestCases(testCaseFilterRequest.toTestCaseFilter(userSearchService.retrieveOrganizationId()));
        setContentDispositionHeader("test-cases", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/test-cases/linked", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportLinkedTestCases(@RequestBody TestCaseFilterRequest testCaseFilterRequest, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-cases/linked. Request body: {}", testCaseFilterRequest);
        // Same filter conversion as the filtered export; only the service method differs.
        byte[] csvReport = csvReportService.exportLinkedTestCases(testCaseFilterRequest.toTestCaseFilter(userSearchService.retrieveOrganizationId()));
        setContentDispositionHeader("test-cases", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/test-runs/filter", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestRuns(@RequestBody TestRunFilterRequest testRunFilterRequest, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-runs/filter. Request body: {}", testRunFilterRequest);
        byte[] csvReport = csvReportService.exportTestRuns(testRunFilterRequest.toTestRunFilter(userSearchService.retrieveOrganizationId()));
        setContentDispositionHeader("test-runs", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/test-run-results/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestRunResults(@RequestBody TestRunResultFilterRequest testRunResultFilterRequest, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-run-results/search. Request body: {}", testRunResultFilterRequest);
        // The organization id is fetched once and used both inside the filter and as a separate
        // argument, so the two values cannot differ within one request.
        String organizationId = userSearchService.retrieveOrganizationId();
        byte[] csvReport = csvReportService.exportTestRunResults(testRunResultFilterRequest.toTestRunResultFilter(organizationId), organizationId);
        setContentDispositionHeader("test-run-results", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/test-suites/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestSuites(@RequestBody TestSuitesSearchRequestV1 testSuitesSearchRequestV1, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suites/search. Request body: {}", testSuitesSearchRequestV1);
        // The service's exportTestSuites is called with search criteria built from the public v1
        // request here, and with a test suite filter in the next endpoint; both produce the
        // "test-suites" file name.
        byte[] csvReport = csvReportService.exportTestSuites(testSuitesSearchRequestV1.toTestingTemplateSearchCriteria(userSearchService.retrieveOrganizationId()));
        setContentDispositionHeader("test-suites", httpServletResponse);
        return csvReport;
    }

    /**
     * Unlike the other handlers, this one writes no debug log of its request.
     */
    @PostMapping(value = "/test-suites/filter", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestSuitesByFilter(@RequestBody TestSuiteFilterRequest testSuiteFilterRequest, HttpServletResponse httpServletResponse) {
        byte[] csvReport = csvReportService.exportTestSuites(testSuiteFilterRequest.toTestSuiteFilter(userSearchService.retrieveOrganizationId()));
        setContentDispositionHeader("test-suites", httpServletResponse);
        return csvReport;
    }

    /**
     * Although the endpoint reads no body, it still declares JSON as the consumed type, so clients
     * must send an application/json Content-Type header.
     */
    @PostMapping(value = "/test-suites/{testSuiteId}/last-result", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestRunsOfLastTestSuiteRun(@PathVariable("testSuiteId") String testSuiteId, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suite-runs/{}/last-result", testSuiteId);
        // The file is named "test-runs" because the export contains the test runs of the suite's
        // last run, not the suite itself.
        byte[] csvReport = csvReportService.exportTestRunsOfLastTestSuiteRun(testSuiteId, userSearchService.retrieveOrganizationId());
        setContentDispositionHeader("test-runs", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/test-suite-runs/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestSuiteRuns(@RequestBody TestSuiteRunsSearchRequestV1 testSuiteRunsSearchRequestV1, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suite-runs/search. Request body: {}", testSuiteRunsSearchRequestV1);
        byte[] csvReport = csvReportService.exportTestSuiteRuns(testSuiteRunsSearchRequestV1.toTestingTemplateRunSearchCriteria(userSearchService.retrieveOrganizationId()));
        setContentDispositionHeader("test-suite-runs", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/test-suite-runs/{testSuiteRunId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestSuiteRun(@PathVariable("testSuiteRunId") String testSuiteRunId, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suite-runs/{}", testSuiteRunId);
        // The single run and the run search export share the base name "test-suite-runs".
        byte[] csvReport = csvReportService.exportTestSuiteRun(testSuiteRunId, userSearchService.retrieveOrganizationId());
        setContentDispositionHeader("test-suite-runs", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/test-suite-runs/{testSuiteRunId}/test-runs", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportTestRunsRelatedToTestSuiteRun(@PathVariable("testSuiteRunId") String testSuiteRunId, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/test-suite-runs/{}/test-runs", testSuiteRunId);
        // The run id and the organization id are the only inputs; the CSV lists the test runs
        // belonging to that suite run.
        byte[] csvReport = csvReportService.exportTestRunsRelatedToTestSuiteRun(testSuiteRunId, userSearchService.retrieveOrganizationId());
        setContentDispositionHeader("test-runs", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/composite-landscape-overview/{compositeLandscapeId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportCompositeLandscapeOverview(@PathVariable("compositeLandscapeId") String compositeLandscapeId, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/composite-landscape-overview/{}", compositeLandscapeId);
        // The composite landscape id comes from the path and is paired with the caller's
        // organization id.
        byte[] csvReport = csvReportService.exportCompositeLandscapeOverview(compositeLandscapeId, userSearchService.retrieveOrganizationId());
        setContentDispositionHeader("composite-landscape-overview", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/integration-suite-migration-entities", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportIntegrationSuiteMigrationEntities(@RequestBody GetMigrationOverviewRequest request, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/integration-suite-migration-entities. Request body: {}", request);
        // Only the migration and target composite landscape ids are read from the request body and
        // passed on.
        byte[] csvReport = csvReportService.exportIntegrationSuiteMigrationEntities(
            request.getMigrationCompositeLandscapeId(),
            request.getTargetCompositeLandscapeId(),
            userSearchService.retrieveOrganizationId()
        );
        // The file name describes the migration overview rather than echoing the endpoint path.
        setContentDispositionHeader("migration-to-integration-suite-overview", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/partner-profiles/{agentId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportPartnerProfiles(@PathVariable("agentId") String agentId, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/partner-profiles/{}", agentId);
        // Partner profiles are exported by asking the generic business-entity export for two
        // tracked object types; the company endpoint below reuses the same service method with a
        // different pair.
        byte[] csvReport = csvReportService.exportBusinessEntities(
            agentId,
            Arrays.asList(
                TrackedObjectType.CLOUD_TRADING_PARTNER,
                TrackedObjectType.CLOUD_COMMUNICATION_PARTNER
            ),
            userSearchService.retrieveOrganizationId()
        );
        setContentDispositionHeader("partner-profiles", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/company-and-subsidiaries/{agentId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportCompanyAndSubsidiaries(@PathVariable("agentId") String agentId, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/company-and-subsidiaries/{}", agentId);
        // The type list selects company profiles and subsidiaries for the given agent, making this
        // a filtered view of the same business-entity export.
        byte[] csvReport = csvReportService.exportBusinessEntities(
            agentId,
            Arrays.asList(
                TrackedObjectType.CLOUD_COMPANY_PROFILE,
                TrackedObjectType.CLOUD_SUBSIDIARY
            ),
            userSearchService.retrieveOrganizationId()
        );
        setContentDispositionHeader("company-and-subsidiaries", httpServletResponse);
        return csvReport;
    }

    @PostMapping(value = "/b2b-scenarios/{agentId}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] exportB2BScenarios(@PathVariable("agentId") String agentId, HttpServletResponse httpServletResponse) {
        log.debug("POST /api/csv-export/b2b-scenarios/{}", agentId);
        // B2B scenarios use a dedicated service method that takes only the agent id and the
        // organization id, with no type list.
        byte[] csvReport = csvReportService.exportB2BScenarios(
            agentId,
            userSearchService.retrieveOrganizationId()
        );
        setContentDispositionHeader("b2b-scenarios", httpServletResponse);
        return csvReport;
    }


    /**
     * Appends a second-resolution timestamp and the .csv extension to the given base name and
     * marks the response as an attachment, so browsers save it as a file instead of rendering it.
     */
    private void setContentDispositionHeader(String baseFileName, HttpServletResponse httpServletResponse) {
        // FastDateFormat.getInstance returns a cached, thread-safe formatter that uses the JVM
        // default time zone and locale; the pattern yields eight date digits, a dash and six time
        // digits.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        // For base name "test-runs" the value reads attachment; filename="test-runs-<8 digits>-<6
        // digits>.csv", so two exports of the same kind within one second get identical names.
        String headerValue = String.format("attachment; filename=\"%s-%s.csv\"", baseFileName, dateFormat.format(new Date()));
        // setHeader replaces any Content-Disposition value already on the response instead of
        // adding a second header.
        httpServletResponse.setHeader(headerKey, headerValue);
    }
}
