/*
 * Serves the operation mapping usage reports of one agent: it lists them, starts building new
 * ones, downloads a finished one and deletes one. Listing, building and deleting take the
 * organization from the current user through userSearchService. Download takes it from a temporary
 * token instead, so the caller's own organization plays no part there. The two build endpoints
 * only fill a GenerateOperationMappingUsageReportRequest and send it to a Camel route through
 * producerTemplate, then reply with a message, not a report. Stored reports are read as
 * BlobStoreEntry rows that are looked up by both id and organization.
 */
package com.garravan.irt.rest;

import com.garravan.irt.changetracking.operationmappingusage.OperationMappingUsageService;
import com.garravan.irt.changetracking.operationmappingusage.dto.GenerateOperationMappingUsageReportRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.service.token.TemporaryTokenService;

import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

@Slf4j
@RestController
@RequiredArgsConstructor
@RequestMapping("/api/ctt/agent/{agentId}/operation-mapping-usage")
public class OperationMappingUsageController {

    private final OperationMappingUsageService operationMappingUsageService;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final UserSearchService userSearchService;
    /**
     * Carries build requests into the report-preparing route; the controller never reads a result
     * back from it.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Resolves a download token into the organization id and report id that the download endpoint
     * uses.
     */
    private final TemporaryTokenService temporaryTokenService;

    @GetMapping(value = "/reports", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto getOperationMappingUsageReports(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/ctt/agent/{}/operation-mapping-usage/reports", agentId);
        // The organization of the current user limits the listing to that tenant; agentId comes
        // straight from the path.
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(operationMappingUsageService.getOperationMappingUsageReports(organizationId, agentId));
    }

    @PostMapping(value = "/build-report", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto buildOperationMappingUsageReport(
        @PathVariable("agentId") String agentId,
        @RequestPart("payload") MultipartFile payload,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        log.debug("POST /api/ctt/agent/{}/operation-mapping-usage/build-report", agentId);
        // The request bundles the caller's organization, the path agent and the uploaded
        // statistic, and the route receives it as the message body.
        GenerateOperationMappingUsageReportRequest generateOperationMappingUsageReportRequest = new GenerateOperationMappingUsageReportRequest();
        generateOperationMappingUsageReportRequest.setOrganizationId(userSearchService.retrieveOrganizationId());
        generateOperationMappingUsageReportRequest.setAgentId(agentId);
        // getBytes reads the whole uploaded part into memory, and an IOException from it
        // propagates through the declared throws Exception.
        generateOperationMappingUsageReportRequest.setMessagesStatistic(payload.getBytes());
        // The reply is built only after sendBody returns, and it reports that building started,
        // not that the report exists.
        producerTemplate.sendBody(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_PREPARING_ROUTE.sourceChannel, generateOperationMappingUsageReportRequest);
        return ResponseDto.create().message("Operation mapping report building was successfully started");
    }

    @PostMapping(value = "/build-report-by-current-month-statistic", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto buildOperationMappingUsageReportByCurrentMonthStatistic(
        @PathVariable("agentId") String agentId
    ) throws Exception {
        log.debug("POST /api/ctt/agent/{}/operation-mapping-usage/build-report-by-current-month-statistic", agentId);
        GenerateOperationMappingUsageReportRequest generateOperationMappingUsageReportRequest = new GenerateOperationMappingUsageReportRequest();
        generateOperationMappingUsageReportRequest.setOrganizationId(userSearchService.retrieveOrganizationId());
        generateOperationMappingUsageReportRequest.setAgentId(agentId);
        // no uploaded statistic: the report is built from the current month's data
        generateOperationMappingUsageReportRequest.setMessagesStatistic(null);
        producerTemplate.sendBody(Constants.CoreRoutes.OPERATION_MAPPING_USAGE_REPORT_PREPARING_ROUTE.sourceChannel, generateOperationMappingUsageReportRequest);
        return ResponseDto.create().message("Operation mapping report building was successfully started");
    }

    /**
     * The report is addressed by a token id rather than a report id, and the agentId path value is
     * not used in the lookup.
     */
    @GetMapping(value = "/report/{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public byte[] getOperationMappingUsageReport(
        @PathVariable("agentId") String agentId,
        @PathVariable("tokenId") String tokenId,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        // The cast assumes the service returns an OrganizationIdAndObjectIdTemporaryToken for the
        // ORGANIZATION_ID_AND_OBJECT_ID_TOKEN type it asks for.
        OrganizationIdAndObjectIdTemporaryToken temporaryToken = (OrganizationIdAndObjectIdTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(
            tokenId,
            TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN
        );
        String reportId = temporaryToken.getObjectId();
        String organizationId = temporaryToken.getOrganizationId();

        // Because the lookup matches on both id and organization, a report id paired with another
        // organization yields null, not the row.
        BlobStoreEntry report = blobStoreEntryMapper.getByIdAndOrganizationId(reportId, organizationId);

        // Here a missing report raises ApplicationException, while the delete endpoint answers a
        // missing report with a 404 ResponseStatusException.
        if (report == null) {
            throw new ApplicationException(String.format("Cannot find operation mapping usage report id %s", reportId));
        }

        // decompress runs before getPayload, so the returned bytes are read after decompression.
        report.decompress();

        String headerKey = "Content-Disposition";
        // The name from the entry's additional data gets an .xlsx suffix; a name Q1 gives
        // attachment; filename="Q1.xlsx".
        String headerValue = String.format("attachment; filename=\"%s.xlsx\"", report.getDeserializedAdditionalData().getName());
        httpServletResponse.setHeader(headerKey, headerValue);
        // The header has to be set before the method returns, because Spring writes the byte array
        // as the octet-stream body after that.
        return report.getPayload();
    }

    @DeleteMapping(value = "/report/{reportId}/delete", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto deleteOperationMappingUsageReport(
        @PathVariable("agentId") String agentId,
        @PathVariable("reportId") String reportId
    ) {
        log.debug("DELETE /api/ctt/agent/{}/operation-mapping-usage/delete/{}, Request body: {}, {}", agentId, reportId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // deleteOperationMappingUsage receives only reportId, so this organization-scoped lookup
        // is what ties the delete to the caller's organization.
        BlobStoreEntry report = blobStoreEntryMapper.getByIdAndOrganizationId(reportId, organizationId);
        if (report == null) {
            // Unlike the download path, this maps a missing or foreign report to HTTP 404.
            throw new ResponseStatusException(
                HttpStatus.NOT_FOUND,
                String.format("Cannot find operation mapping usage report id %s", reportId)
            );
        }
        operationMappingUsageService.deleteOperationMappingUsage(reportId);
        return ResponseDto.create().message("Operation mapping usage report was successfully deleted!");
    }

}
