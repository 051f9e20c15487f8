/*
 * Single POST endpoint that resolves the caller's organization, hands the request to
 * ScenarioDocumentationService, and sends back the document it builds as a download. The service
 * returns the file name and the document bytes as a pair. The controller turns the name into the
 * Content-Disposition header and the buffered stream into the response body.
 */
package com.garravan.irt.rest;

import com.garravan.irt.changetracking.scenariodocumentation.ScenarioDocumentationService;
import com.garravan.irt.changetracking.scenariodocumentation.dto.GenerateScenarioDocumentationReportRequest;
import com.garravan.irt.dao.service.UserSearchService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoint of the scenario documentation report: the Word document of an iFlow or a PI
 * scenario, built behind the documentation licence check for the current user's organization.
 */
@Slf4j
@RestController
@RequiredArgsConstructor
@RequestMapping("/api/ctt/scenario-documentation")
public class ScenarioDocumentationController {

    private final ScenarioDocumentationService scenarioDocumentationService;
    private final UserSearchService userSearchService;

    @PostMapping(value = "/build-report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public byte[] buildScenarioDocumentationReport(
        @RequestBody GenerateScenarioDocumentationReportRequest generateScenarioDocumentationReportRequest,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        log.debug("POST /api/ctt/scenario-documentation/build-report, Request body: {}", generateScenarioDocumentationReportRequest);
        // The organization comes from the logged-in user, not from the request body, so the
        // licence check and the build run for the caller's own organization.
        String organizationId = userSearchService.retrieveOrganizationId();
        MutablePair<String, ByteArrayOutputStream> documentation = scenarioDocumentationService
            .buildScenarioDocumentationIfDocumentationLicenseIsValid(generateScenarioDocumentationReportRequest, organizationId);
        // The left side of the pair is put in quotes as the attachment file name, e.g. report.docx
        // gives attachment; filename="report.docx", so the client saves the bytes under that name.
        // The header is set here, before the body is returned and written.
        httpServletResponse.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", documentation.getLeft()));
        // toByteArray copies the whole buffered document into the response, which carries the
        // octet-stream type declared in produces.
        return documentation.getRight().toByteArray();
    }
}
