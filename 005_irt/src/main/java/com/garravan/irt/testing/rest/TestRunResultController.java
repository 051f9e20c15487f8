/*
 * Spring REST controller under /api/test-run-result that reads, searches, compares and adjusts
 * test run results. Most endpoints scope their work by the caller's organization id from
 * userSearchService. The groovy-script download instead takes its organization and object id from
 * a validated temporary token. Results flagged as confidential are handled in one of two ways. The
 * detail and comparison endpoints encode the payload unless the caller holds
 * ROLE_IRTSensitivePayloadViewer and did not ask for encoding. The diff-utils and groovy-script
 * endpoints refuse such results outright for non-viewers. The correlation update can also start
 * polling by calling PollingController directly.
 */
package com.garravan.irt.testing.rest;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.model.testingtool.dto.GetUnexpectedTestRunResultsRequest;
import com.garravan.irt.common.model.testingtool.dto.GetUnexpectedTestRunResultsResponse;
import com.garravan.irt.common.util.encoding.PayloadEncoder;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.TestRunResultSearchService;
import com.garravan.irt.dao.service.TestRunSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.TestRunResultFilterRequest;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.rest.utils.EncodingUtils;
import com.garravan.irt.service.token.TemporaryTokenService;
import com.garravan.irt.testing.polling.model.GlobalPollingRequest;
import com.garravan.irt.testing.rest.publicapi.v1.dto.polling.PollMessagesAndResultsRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunInboundCorrelationUpdateRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrunresult.TestRunResultsSearchRequestV1;
import com.garravan.irt.testing.testcase.GroovyScriptGeneratorService;
import com.garravan.irt.testing.testcase.result.TestRunResultService;
import com.garravan.irt.testing.testcase.result.comparison.TestingResultsRuntimeComparisonService;
import com.garravan.irt.testing.testcase.run.dto.ChangeInterfaceMetadataRequest;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.HttpStatus.OK;

/**
 * internal API for working with test run results.
 * Main user scenarios: getting, advanced filtering.
 *
 */
@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping("/api/test-run-result")
public class TestRunResultController {

    private final TestRunResultService testRunResultService;
    private final TestRunSearchService testRunSearchService;
    private final TestingResultsRuntimeComparisonService testingResultsRuntimeComparisonService;
    private final GroovyScriptGeneratorService groovyScriptGeneratorService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final UserSearchService userSearchService;
    private final TemporaryTokenService temporaryTokenService;
    /**
     * Only updateInboundTestRunResultsCorrelations uses this controller, calling its pollMessages
     * method in-process to reuse the polling start logic.
     */
    private final PollingController pollingController;
    private final TestRunResultSearchService testRunResultSearchService;

    /**
     * Passes the caller's organization id into toTestRunResultFilter and returns whatever the
     * search service yields as the response data.
     */
    @PostMapping(value = "/filter", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public ResponseDto getTestRunResultsByFilter(@RequestBody TestRunResultFilterRequest testRunResultFilterRequest) {
        log.debug("GET /api/test-run-result/filter Request Body: {}", testRunResultFilterRequest);

        return ResponseDto.create()
                .data(
                        testRunResultSearchService.getTestRunResultsByFilter(
                                testRunResultFilterRequest.toTestRunResultFilter(
                                        userSearchService.retrieveOrganizationId()
                                )
                        )
                );
    }


    /**
     * Same shape as the filter endpoint, but it takes the public V1 search request and converts it
     * to search criteria bound to the caller's organization id.
     */
    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public ResponseDto searchTestRunResults(@RequestBody TestRunResultsSearchRequestV1 testRunResultsSearchRequestV1) {
        log.debug("GET /api/test-run-result/search Request Body: {}", testRunResultsSearchRequestV1);

        return ResponseDto.create()
                .data(
                        testRunResultSearchService.searchTestRunResults(
                                testRunResultsSearchRequestV1.toTestRunResultSearchCriteria(
                                        userSearchService.retrieveOrganizationId()
                                )
                        )
                );
    }

    /**
     * Loads one result with its payload and decides whether the payload must be encoded and
     * whether the client may edit it. It reports the viewer-role flag back as a custom property so
     * the client can tell why a payload is encoded.
     */
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public ResponseDto getTestRunResultById(@PathVariable("id") String testRunResultId, @RequestParam("returnEncodedPayload") boolean returnEncodedPayload) {
        log.debug("GET /api/test-run/result/{}?returnEncodedPayload={}", testRunResultId, returnEncodedPayload);

        TestRunResult testRunResult = testRunSearchService.getTestRunResultWithPayloadByIdAndOrganizationId(
                testRunResultId,
                userSearchService.retrieveOrganizationId()
        );
        // A missing result and a missing payload both raise IllegalArgumentException rather than
        // ApplicationException, unlike the other endpoints here.
        if (testRunResult == null) {
            String errorMessage = String.format("Test Run Result with id %s wasn't found!", testRunResultId);
            throw new IllegalArgumentException(errorMessage);
        }

        BlobStoreEntry testRunResultPayloadEntry = testRunResult.getPayloadEntry();
        if (testRunResultPayloadEntry == null) {
            String errorMessage = String.format("Payload for Test Run Result with id %s wasn't found!", testRunResultId);
            throw new IllegalArgumentException(errorMessage);
        }

        // Message properties must be parsed before encoding, because the encoder below receives
        // them from getMessageProperties.
        testRunResult.parseMessageProperties();
        boolean irtSensitivePayloadViewer = AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");
        // Non-confidential results are never encoded. For a confidential one, encoding happens
        // when the caller lacks the viewer role, whatever returnEncodedPayload says. A viewer gets
        // encoding only on request. Example: confidential, viewer, returnEncodedPayload=false
        // gives false; the same with returnEncodedPayload=true gives true.
        boolean encodePayload = testRunResult.isHasConfidentialData() && (!irtSensitivePayloadViewer || returnEncodedPayload);

        if (encodePayload) {
            try {
                EncodingUtils.encodePayload(testRunResultPayloadEntry, testRunResult.getMessageProperties());
            } catch (Exception ex) {
                log.error("Cannot encode payload: ", ex);
                testRunResult.setPayloadEntry(null);
                return ResponseDto.create()
                        .data(testRunResult)
                        .editable(false)
                        .customProperty("irtSensitivePayloadViewer", String.valueOf(irtSensitivePayloadViewer))
                        .customProperty("encodePayloadError", ExceptionUtils.getMessage(ex));
            }
        }

        // These run only after encoding has succeeded or been skipped, so when encodePayload is
        // true they act on the already encoded entry.
        testRunResultPayloadEntry.strigifyAndTruncatePayload();
        testRunResultPayloadEntry.clearPayload();

        // Editable only for unencoded payloads and only for IRTAdmin or IRTConfigurator. For
        // example, an admin viewing an encoded confidential result gets editable=false.
        return ResponseDto.create().data(testRunResult)
                .editable(
                        !encodePayload && (
                                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                                        || (AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator"))
                        )
                )
                .customProperty("irtSensitivePayloadViewer", String.valueOf(irtSensitivePayloadViewer));
    }

    /**
     * Delegates entirely to the search service with the request body and the caller's organization
     * id, and wraps its response object as the data.
     */
    @PostMapping(value = "/unexpected-test-run-results", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public ResponseDto getUnexpectedTestRunResultsForGroup(@RequestBody GetUnexpectedTestRunResultsRequest getUnexpectedTestRunResultsRequest) {
        log.debug("POST /api/test-run-result/unexpected-test-run-results. Request body: {}", getUnexpectedTestRunResultsRequest);

        GetUnexpectedTestRunResultsResponse getUnexpectedTestRunResultsResponse =
                testRunResultSearchService.getUnexpectedTestRunResultsByGroupId(
                        getUnexpectedTestRunResultsRequest,
                        userSearchService.retrieveOrganizationId()
                );
        return ResponseDto.create().data(getUnexpectedTestRunResultsResponse);
    }

    @PostMapping(value = "/change-interface-metadata-for-test-case-messages", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    public ResponseDto changeInterfaceMetadataForTestCaseMessages(@RequestBody ChangeInterfaceMetadataRequest changeInterfaceMetadataRequest) {
        log.debug("POST /api/test-run-result/change-interface-metadata-for-test-case-messages. Request body: {}", changeInterfaceMetadataRequest);
        testRunResultService.changeInterfaceMetadataForTestCaseMessages(changeInterfaceMetadataRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Message interface metadata was successfully updated");
    }

    /**
     * Applies an old-to-new correlation id mapping to a test run's inbound baseline results and
     * can optionally start polling for that run. The response data is the polling request id, or
     * null.
     */
    @PutMapping(value = "/inbound-correlation", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public ResponseDto updateInboundTestRunResultsCorrelations(@RequestBody TestRunInboundCorrelationUpdateRequestV1 testRunInboundCorrelationUpdateRequestV1) {
        log.debug("PUT /api/test-run-result/inbound-correlation. Request body: {}", testRunInboundCorrelationUpdateRequestV1);

        // Validation runs first, so an invalid body fails before any order numbers are updated or
        // polling starts.
        testRunInboundCorrelationUpdateRequestV1.validate();

        // Kept as a named local so the service call shows that this endpoint always uses non-batch
        // mode.
        boolean batchMode = false;
        testRunResultService.updateOrderNumberOfInboundBaselineTestRunResults(
                testRunInboundCorrelationUpdateRequestV1.getTestRunId(),
                testRunInboundCorrelationUpdateRequestV1.getOldCorrelationIdToNew(),
                userSearchService.retrieveOrganizationId(),
                batchMode
        );

        String testRunId = testRunInboundCorrelationUpdateRequestV1.getTestRunId();

        String pollingRequestId = null;

        // Polling is started only when the request asks for it. The poll request covers just this
        // single test run id.
        if (testRunInboundCorrelationUpdateRequestV1.isStartPollingAfterCorrelation()) {
            PollMessagesAndResultsRequestV1 pollRequest = new PollMessagesAndResultsRequestV1();
            pollRequest.setTestRunIds(Collections.singleton(testRunId));
            ResponseDto pollingResponse = pollingController.pollMessages(pollRequest);
            // The id is taken only when the polling response has data of type
            // GlobalPollingRequest. A null response or any other data type leaves pollingRequestId
            // null without error.
            Object responsePayload = pollingResponse != null ? pollingResponse.getData() : null;

            if (responsePayload instanceof GlobalPollingRequest) {
                GlobalPollingRequest globalPollingRequest = (GlobalPollingRequest) responsePayload;
                pollingRequestId = globalPollingRequest.getPollingRequestId();
            }
        }

        return ResponseDto.create().data(pollingRequestId);
    }

    /**
     * Returns the stored comparison report for a result, with the full old and new version
     * difference lists removed. Confidential reports are encoded under the same rule as the detail
     * endpoint.
     */
    @GetMapping(value = "{id}/comparison-result", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public ResponseDto getComparisonResult(@PathVariable("id") String testRunResultId, @RequestParam("returnEncodedPayload") boolean returnEncodedPayload) throws IOException {
        log.debug("GET /api/test-run-result/{}/comparison-result?returnEncodedPayload={}", testRunResultId, returnEncodedPayload);

        TestRunResult testRunResult = testRunResultSearchService.getTestRunResultById(testRunResultId, userSearchService.retrieveOrganizationId());

        String compareResultId = testRunResult.getCompareResultId();
        // The comparison blob is fetched by the result's compareResultId within the caller's
        // organization. If it is absent, the request fails with ApplicationException.
        BlobStoreEntry comparisonResult = blobStoreEntryDao.getDecompressedEntry(compareResultId, userSearchService.retrieveOrganizationId());
        if (comparisonResult == null) {
            throw new ApplicationException("Comparison result with id " + compareResultId + " wasn't found!");
        }

        ReceivedReportEntryItem receivedReportEntryItem = TestRunResult.deserializeCompareResult(comparisonResult.getPayload());
        // These two lists are emptied before anything is returned or encoded, so they never reach
        // the client.
        receivedReportEntryItem.getDifferences().getOldVersionDifferences().clear();
        receivedReportEntryItem.getDifferences().getNewVersionDifferences().clear();

        boolean irtSensitivePayloadViewer = AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");
        boolean encodePayload = testRunResult.isHasConfidentialData() && (!irtSensitivePayloadViewer || returnEncodedPayload);

        if (encodePayload) {
            // Only XML and JSON reports can be encoded. Any other message type with sensitive data
            // is rejected rather than returned unencoded.
            if (!FileType.XML.equals(receivedReportEntryItem.getMessageType()) && !FileType.JSON.equals(receivedReportEntryItem.getMessageType())) {
                throw new ApplicationException(String.format("Requested message contains sensitive data. Encoded preview is not available for documents of type %s", receivedReportEntryItem.getMessageType()));
            }

            // Both the diff report and the dynamic configuration differences are encoded in place
            // on the deserialized item that is then returned.
            PayloadEncoder.encodeDiffReport(receivedReportEntryItem.getDifferences());
            PayloadEncoder.encodeDynamicConfigurationDifferences(receivedReportEntryItem.getDynamicConfigurationDifferences());
        }

        return ResponseDto.create().data(receivedReportEntryItem);
    }

    /**
     * Runs a binary diff for the result in the caller's organization and returns the service's
     * result as data.
     */
    @PostMapping(value = "/{id}/compare-as-binary", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public ResponseDto comparePayloadsAsBinary(@PathVariable("id") String testRunResultId) {
        log.debug("POST /api/test-run-result/{}/compare-as-binary", testRunResultId);

        String retrieveOrganizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(
                testingResultsRuntimeComparisonService.compareUsingBinaryDiff(testRunResultId, retrieveOrganizationId)
        );
    }

    /**
     * Text diff through the comparison service. A confidential result is refused for callers
     * without the viewer role, with no encoded fallback and no returnEncodedPayload option.
     */
    @PostMapping(value = "/{id}/compare-using-diff-utils", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public ResponseDto comparePayloadsUsingDiffUtils(@PathVariable("id") String testRunResultId) {
        log.debug("POST /api/test-run-result/{}/compare-using-diff-utils", testRunResultId);

        String retrieveOrganizationId = userSearchService.retrieveOrganizationId();
        TestRunResult testRunResult = testRunResultSearchService.getTestRunResultById(testRunResultId, retrieveOrganizationId);
        boolean irtSensitivePayloadViewer = AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer");
        if (testRunResult.isHasConfidentialData() && !irtSensitivePayloadViewer) {
            throw new ApplicationException("Requested message contains sensitive data. Diff2Html viewer is not available");
        }

        return ResponseDto.create().data(
                testingResultsRuntimeComparisonService.compareUsingJavaDiffUtils(testRunResultId, retrieveOrganizationId)
        );
    }

    /**
     * Download endpoint authorized by a temporary token instead of the session's organization. The
     * token supplies both the organization id and the test run result id.
     */
    @GetMapping(value = "/groovy-script/{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(OK)
    public byte[] buildGroovyScript(@PathVariable("tokenId") String tokenId, HttpServletResponse httpServletResponse) throws IOException {
        // The service validates the token against ORGANIZATION_ID_AND_OBJECT_ID_TOKEN, and the
        // result is cast to the matching token class.
        OrganizationIdAndObjectIdTemporaryToken temporaryToken = (OrganizationIdAndObjectIdTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(
                tokenId,
                TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN
        );

        // The permission check must come before script generation so a refused caller gets no
        // script.
        checkIfUserHasPermissionsForTestRunResult(temporaryToken);

        String testRunResultId = temporaryToken.getObjectId();
        String generatedGroovyScript = groovyScriptGeneratorService.buildScriptForTestRunResult(testRunResultId);
        String headerKey = "Content-Disposition";
        // The result id becomes the file name. For example, id abc123 yields attachment;
        // filename="abc123.groovy".
        String headerValue = String.format("attachment; filename=\"%s.groovy\"", testRunResultId);
        httpServletResponse.setHeader(headerKey, headerValue);

        // The script text is returned as UTF-8 bytes with an octet-stream content type.
        return generatedGroovyScript.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Throws ApplicationException if the result does not exist in the token's organization. It
     * also throws when the result is confidential and the current user lacks
     * ROLE_IRTSensitivePayloadViewer.
     */
    private void checkIfUserHasPermissionsForTestRunResult(OrganizationIdAndObjectIdTemporaryToken temporaryToken) {
        String testRunResultId = temporaryToken.getObjectId();
        String organizationId = temporaryToken.getOrganizationId();

        TestRunResult testRunResult =
                testRunSearchService.getTestRunResultWithPayloadByIdAndOrganizationId(testRunResultId, organizationId);

        if (testRunResult == null) {
            throw new ApplicationException(String.format("Cannot find test run result with id %s", testRunResultId));
        }

        if (testRunResult.isHasConfidentialData() && !AuthorizationUtils.isAuthorityGranted("ROLE_IRTSensitivePayloadViewer")) {
            throw new ApplicationException("This operation is allowed only for users having IRTSensitivePayloadViewer role");
        }
    }
}
