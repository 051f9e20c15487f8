/*
 * Serves the /api/test-run REST endpoints over test runs. It searches and filters runs, merges
 * runtime statistics into them, deletes runs and starts comparisons of their results. It returns a
 * single run with permission flags, hands message resending to a Camel route, and maintains ignore
 * lists. It also streams report and zip-export downloads and creates or updates test cases from
 * run results. Most handlers first ask userSearchService for the caller's organization id and pass
 * it to the services, which scopes each call to that organization. Mutating endpoints are limited
 * to specific roles through @Secured.
 */
package com.garravan.irt.testing.rest;

import com.garravan.commons.Assert;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.common.model.testingtool.dto.GetTestRunsByFilterResponse;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TestRunSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.TestRunFilterRequest;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunsSearchRequestV1;
import com.garravan.irt.testing.testcase.TestCaseManagementService;
import com.garravan.irt.testing.testcase.creation.TestingResultTestCaseCreationService;
import com.garravan.irt.testing.testcase.dto.UpdateTestCaseRequest;
import com.garravan.irt.testing.testcase.result.TestDataDownloadService;
import com.garravan.irt.testing.testcase.result.comparison.TestingResultsComparisonService;
import com.garravan.irt.testing.testcase.result.comparison.dto.CompareTestRunResultsRequest;
import com.garravan.irt.testing.testcase.run.TestRunService;
import com.garravan.irt.testing.testcase.run.dto.IgnoreItemsRequest;
import com.garravan.irt.testing.testcase.run.statistics.RuntimeStatisticsService;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok generates the constructor that injects every final field below and the log field used by
 * each handler; the controller keeps no mutable state of its own.
 */
@Slf4j
@RestController
@RequiredArgsConstructor
@RequestMapping({"/api/test-run"})
public class TestRunController {

    private final TestRunService testRunService;
    private final TestRunSearchService testRunSearchService;
    private final TestCaseManagementService testCaseManagementService;
    private final TestingResultTestCaseCreationService testingResultTestCaseCreationService;
    private final UserSearchService userSearchService;
    private final TestingResultsComparisonService testingResultsComparisonService;
    private final RuntimeStatisticsService runtimeStatisticsService;
    private final AgentSearchService agentSearchService;
    // Used only by resendMessages, to push run ids into a direct Camel endpoint.
    private final ProducerTemplate producerTemplate;
    // Used only by the report download, to fetch the stored report payload.
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestDataDownloadService testDataDownloadService;

    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTestRuns(@RequestBody TestRunsSearchRequestV1 testRunsRequest) {
        log.debug("POST /api/test-run/search Request body: {}", testRunsRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The request DTO converts itself into search criteria, receiving the organization id, so
        // the caller never supplies it directly.
        List<TestRun> foundTestRuns = testRunSearchService.searchByCriteria(testRunsRequest.toTestRunSearchCriteria(organizationId));
        // Statistics are loaded for the whole organization as a map keyed by string and merged
        // into the found runs. The lookup is skipped when the search finds nothing. The call's
        // return value is not used, so the list is returned as it stands after enrichment.
        if (CollectionUtils.isNotEmpty(foundTestRuns)) {
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(foundTestRuns, testRunStatistics);
        }
        return ResponseDto
            .create()
            .data(foundTestRuns);
    }


    @PostMapping(value = "/filter", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestRunsByFilter(@RequestBody TestRunFilterRequest testRunFilterRequest) {
        log.debug("GET /api/test-run/filter. Request Body: {}", testRunFilterRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        GetTestRunsByFilterResponse response = testRunSearchService.getTestRunsByFilter(testRunFilterRequest.toTestRunFilter(organizationId));
        // Same enrichment as the search endpoint, but applied to the run list inside the filter
        // response; the whole response object is returned, so its other fields pass through
        // untouched.
        if (CollectionUtils.isNotEmpty(response.getTestRuns())) {
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsService.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(response.getTestRuns(), testRunStatistics);
        }
        return ResponseDto
            .create()
            .data(response);
    }


    // Bound to the base path with the DELETE method and a JSON list of run ids; only admins and
    // managers may call it.
    @DeleteMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTestRuns(@RequestBody List<String> testRunIds) {
        log.debug("DELETE /test-run Request body: {}", testRunIds);
        testRunService.deleteByIds(testRunIds, userSearchService.retrieveOrganizationId());
        return ResponseDto
            .create()
            .message("Test Runs (including test run results and reports) were successfully deleted");
    }


    @PostMapping(value = "/compare-results", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareTestingResults(@RequestBody CompareTestRunResultsRequest request) {
        log.debug("POST /api/test-run/compare-results, Request body: {}", request);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Selects the (test run id, result id) pairs to compare; the second call then starts the
        // comparison, whose work the response message describes as asynchronous.
        List<Pair<String, String>> testRunIdToTestRunResultIdPairs =
            testingResultsComparisonService.findAndPrepareTestingResultsForComparison(request, organizationId);
        testingResultsComparisonService.compareTestRunResults(testRunIdToTestRunResultIdPairs, organizationId);
        // The message is driven by the pair count: 3 pairs gives "3 testing results will be
        // checked and compared asynchronously.", while 0 gives the nothing-to-compare message. The
        // comparison call is still made with the empty list.
        int countOfResultsToCompare = testRunIdToTestRunResultIdPairs.size();
        String responseMessage = null;
        if (countOfResultsToCompare == 0) {
            responseMessage = "There is nothing to compare by this request";
        } else {
            responseMessage = String.format("%d testing results will be checked and compared asynchronously.", countOfResultsToCompare);
        }
        return ResponseDto
            .create()
            .message(responseMessage);
    }


    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestRunById(@PathVariable("id") String testRunId) {
        log.debug("GET /api/test-run/{}", testRunId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Loads the run without its results, so the response carries only the run's own data.
        TestRun testRun = testRunSearchService.getByIdWithoutResults(testRunId, organizationId);

        ProMessagesRetrievingWay resolvedMessagesRetrievingWay = null;
        // Passed as the batch-mode flag to the agent lookup; this endpoint always uses non-batch
        // mode.
        boolean batchMode = false;
        // Only runs whose test system platform is PRO get a resolved retrieving way, worked out
        // from their agent and integration object; for any other platform the property stays null.
        if (Platform.PRO.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform())) {
            Agent testAgent = agentSearchService.getById(testRun.getTestSystemAgentId(), organizationId, batchMode);
            resolvedMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(testAgent, testRun.getTestIntegrationObject());
        }

        // The three custom properties use different types. The retrieving way is the enum name or
        // null, the sensitive-payload flag is the string "true" or "false", and
        // adminOrIrtConfigurator is a boolean that is true if either role is granted.
        return ResponseDto
            .create()
            .data(testRun)
            .customProperty("resolvedMessagesRetrievingWay", resolvedMessagesRetrievingWay != null ? resolvedMessagesRetrievingWay.name() : null)
            .customProperty("irtSensitivePayloadViewer", String.valueOf(AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")))
            .customProperty(
                "adminOrIrtConfigurator",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator")
            );
    }


    // The polling flag arrives as a string, defaulting to "false" when absent.
    @PostMapping(value = "/resend-messages", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resendMessages(
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
        @RequestBody Set<String> testRunIds
    ) {
        log.debug("POST /api/test-run/resend-messages?disableAutomaticPolling={}, request body: {}", disableAutomaticPolling, testRunIds);
        // Rejects a null or empty id set before the organization lookup or any route call happens.
        Assert.isTrue(CollectionUtils.isNotEmpty(testRunIds), "Test Run Ids must be not empty");
        String organizationId = userSearchService.retrieveOrganizationId();
        // These headers carry the context the Camel route needs. They include the organization,
        // non-batch mode, a marker that this is a resend, and the parsed polling flag.
        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", organizationId);
        headers.put("batchMode", false);
        headers.put("resendingMessages", true);
        // Boolean.parseBoolean returns true only for "true" in any letter case; "yes", "1" or any
        // other value yields false.
        headers.put("disableAutomaticPolling", Boolean.parseBoolean(disableAutomaticPolling));
        // A direct: endpoint runs the route synchronously in this request thread, so the success
        // message is returned only after the route returns, and a route exception reaches the
        // caller.
        producerTemplate.sendBodyAndHeaders("direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary", testRunIds, headers);
        return ResponseDto
            .create()
            .message("Not sent messages were successfully sent");
    }


    @PostMapping(value = "/add-to-ignore-list", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto ignoreItems(@RequestBody IgnoreItemsRequest request) {
        log.debug("POST /api/test-run/add-to-ignore-list, Request body: {}", request);
        // The request DTO and the organization id go straight to the service; only admins and
        // configurators may update the ignore list.
        testRunService.addToIgnoreList(request, userSearchService.retrieveOrganizationId());
        return ResponseDto
            .create()
            .message("Ignore list was successfully updated!");
    }


    @PostMapping(value = "/{id}/add-steps-to-ignore", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto ignoreSteps(@PathVariable("id") String integrationObjectId, @RequestBody List<String> request) {
        log.debug("POST /api/test-run/{}/add-steps-to-ignore, Request body: {}", integrationObjectId, request);
        ResponseDto responseDto;
        // A null or empty list skips the service call and the organization lookup and still
        // answers with status 200 and an "Empty request!" message.
        if (CollectionUtils.isNotEmpty(request)) {
            testRunService.addStepsToIgnore(integrationObjectId, request, userSearchService.retrieveOrganizationId());
            responseDto = ResponseDto
                .create()
                .message("Excluding list was successfully updated!");
        } else {
            responseDto = ResponseDto
                .create()
                .message("Empty request!");
        }
        return responseDto;
    }


    // Returns the stored report bytes as an attachment named after the run's title.
    @GetMapping(value = "/report/{testRunId}/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getTestRunReport(
        @PathVariable("testRunId") String testRunId,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        log.debug("GET /api/test-run/report/{}/download", testRunId);
        TestRun testRun = testRunSearchService.getByIdAndOrganizationId(testRunId, userSearchService.retrieveOrganizationId());
        // A missing run becomes an ApplicationException naming the requested id instead of failing
        // later on a null run.
        if (testRun == null) {
            throw new ApplicationException(String.format("Cannot find test run with id %s", testRunId));
        }
        // The payload is looked up by the run's excel report id for every report type and
        // decompressed before sending. The run's own organization id is used here, which matches
        // the caller's because the run was fetched with it.
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getDecompressedEntry(testRun.getExcelReportId(), testRun.getOrganizationId());
        // Excel reports always get "xlsx"; other report types take the extension recorded in the
        // blob's additional data. For example, an Excel run titled "Nightly" downloads as
        // Nightly.xlsx.
        String extension = testRun.getReportType().equals(TestingReportType.EXCEL_REPORT) ? "xlsx" : payloadEntry.getDeserializedAdditionalData().getExtension();
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"%s.%s\"", testRun.getEntityTitle(), extension);
        // The header must be set before the byte array is returned, because Spring writes the body
        // after this method completes.
        httpServletResponse.setHeader(headerKey, headerValue);
        return payloadEntry.getPayload();
    }


    // Builds a new test case from the selected results of one run, recording the current user name
    // as its author context; restricted to admins, operators and managers.
    @PostMapping(value = "/{id}/testcase", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseBody
    public ResponseDto createNewTestCase(
        @PathVariable("id") String testRunId,
        @RequestBody List<String> testRunResultIds
    ) throws Exception {
        log.debug("POST /test-run/{}/testcase", testRunId);
        testingResultTestCaseCreationService.createTestCaseByTestRunResults(
            testRunId,
            testRunResultIds,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto
            .create()
            .message("New testcase was successfully created");
    }


    @GetMapping(value = "/{id}/export", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] export(
        @PathVariable("id") String testRunId,
        HttpServletResponse httpServletResponse
    ) throws IOException {
        // Non-batch mode is always used for the export, mirroring getTestRunById's agent lookup.
        boolean batchMode = false;
        // The service returns the finished zip as a byte array, which is sent as the body
        // unchanged.
        byte[] preparedZippedContent = testDataDownloadService.createTestRunResultsExport(testRunId, userSearchService.retrieveOrganizationId(), batchMode);
        // FastDateFormat is thread-safe and uses the server's default time zone. The pattern
        // separates the time parts with underscores instead of colons, e.g. "14_05_09", so the
        // name stays valid on file systems that reject colons.
        String dateTimeString = FastDateFormat.getInstance("yyyy-MM-dd HH_mm_ss").format(new Date());
        // The file name combines the run id and the export timestamp, so repeated exports of one
        // run get distinct names.
        String filename = String.format("export-test-data--%s on %s.zip", testRunId, dateTimeString);
        httpServletResponse.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"");
        return preparedZippedContent;
    }


    // Applies the changes described in the request to an existing test case, using the chosen run
    // results; the same three roles as test-case creation are allowed.
    @PutMapping(value = "/update-test-case", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseBody
    public ResponseDto updateTestCaseBasedOnTestRunResults(@RequestBody UpdateTestCaseRequest updateTestCaseRequest) {
        log.debug("PUT /test-run/update-test-case. Request body: {}", updateTestCaseRequest);
        // Organization and current user name are resolved here rather than taken from the request,
        // so the body cannot name another organization or user.
        testCaseManagementService.updateTestCaseBasedOnTestRunResults(
            updateTestCaseRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto
            .create()
            .message("Testcase was successfully updated");
    }
}
