/*
 * Serves a POST endpoint that turns a report request into a CSV file download. The request body,
 * the organization id from the user search service and a batch flag of false go to the report
 * service. Its result is written straight to the servlet response stream, and the same service
 * also supplies the attachment file name.
 */
package com.garravan.irt.devops.landscape.configparamsreport.rest;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.configparamsreport.dto.ConfigParamsReportCreationRequest;
import com.garravan.irt.devops.landscape.configparamsreport.service.ConfigParamsReportService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/composite-landscape/parameters-report")
@Slf4j
@RequiredArgsConstructor
public class ConfigParamsReportController {

    public static final String CONTENT_TYPE_CSV = "text/csv";
    /**
     * Header name for the attachment file name; HTTP header names are case-insensitive, so this
     * spelling matches Content-Disposition.
     */
    public static final String CONTENT_DISPOSITION = "Content-disposition";

    private final ConfigParamsReportService configParamsReportService;
    private final UserSearchService userSearchService;

    @PostMapping(value = "/download-report", produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public void downloadConfigParamsReport(@RequestBody ConfigParamsReportCreationRequest configParamsReportCreationRequest,
                                      HttpServletResponse httpServletResponse) throws IOException {
        log.debug("POST /api/composite-landscape/parameters-report/download-report, Request body: {}", configParamsReportCreationRequest);
        boolean batchMode = false;

        httpServletResponse.setContentType(CONTENT_TYPE_CSV);
        // Content type and disposition are set before anything is written, because once the
        // response body starts being sent its headers can no longer change.
        httpServletResponse.setHeader(CONTENT_DISPOSITION, String.format("attachment; filename=%s", configParamsReportService.createCsvFileName()));
        IOUtils.write(
                configParamsReportService.createReport(configParamsReportCreationRequest, userSearchService.retrieveOrganizationId(), batchMode),
                httpServletResponse.getOutputStream()
        );
        // Gets the same servlet output stream the report went to and flushes it, so buffered
        // report content is pushed to the client before the method returns.
        OutputStream outputStream = httpServletResponse.getOutputStream();
        outputStream.flush();
    }
}
