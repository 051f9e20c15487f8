/*
 * REST endpoints under /api/naming-convention-rules let a client work with one agent's naming
 * convention rules. A client can view the stored rules, upload a new rules CSV, download a
 * platform sample or the current rules as CSV, and clean the rules up. Every endpoint takes an
 * agentId and pairs it with the organization id from UserSearchService before delegating to one of
 * the services. All endpoints except the view endpoint are restricted to the ROLE_IRTAdmin and
 * ROLE_IRTAgentManager roles. The two download endpoints write raw bytes to the servlet response
 * instead of returning a ResponseDto.
 */
package com.garravan.irt.devops.namingvalidation.controller;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.namingvalidation.dto.ExistingNamingConventionRulesResponse;
import com.garravan.irt.devops.namingvalidation.dto.NamingConventionRulesResponse;
import com.garravan.irt.devops.namingvalidation.service.NamingConventionRulesCleanupService;
import com.garravan.irt.devops.namingvalidation.service.NamingConventionRulesRetrieverService;
import com.garravan.irt.devops.namingvalidation.service.NamingConventionRulesService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.opencsv.exceptions.CsvException;
import com.opencsv.exceptions.CsvValidationException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RestController
@RequestMapping("/api/naming-convention-rules")
@RequiredArgsConstructor
public class NamingConventionRulesController {

    private final NamingConventionRulesService namingConventionRulesService;

    /**
     * Source of the organization id that every endpoint passes along with the agentId, so each
     * lookup is scoped to one organization.
     */
    private final UserSearchService userSearchService;

    private final NamingConventionRulesCleanupService namingConventionRulesCleanupService;

    private final NamingConventionRulesRetrieverService namingConventionRulesRetrieverService;

    private final AgentSearchService agentSearchService;

    @GetMapping(value = "/retrieve-existing")
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto retrieveExistingNamingConventionRules(@RequestParam String agentId) {
        log.debug("GET /retrieve-existing {} --start", agentId);
        // Every endpoint here passes batchMode=false to the services and DAOs.
        boolean batchMode = false;
        ExistingNamingConventionRulesResponse existingNamingConventionRulesResponse = namingConventionRulesRetrieverService.getExistingNamingConventionRules(
                agentId,
                userSearchService.retrieveOrganizationId(),
                batchMode
        );
        log.debug("GET /retrieve-existing {} ---finish", agentId);
        return ResponseDto.create().data(existingNamingConventionRulesResponse);
    }

    /**
     * The multipart part must be named namingConventionRulesFile. Checked exceptions from parsing
     * or tagging are declared rather than caught, so they leave the controller unchanged.
     */
    @PostMapping(consumes = "multipart/form-data")
    @ResponseStatus(value = HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto uploadNamingConventionRules(@RequestPart("namingConventionRulesFile") MultipartFile namingConventionRulesFile,
                                                   @RequestParam String agentId) throws IOException,
            CsvException,
            ExecutionException,
            InterruptedException {
        log.debug("POST /api/naming-convention-rules/upload --start");
        // The whole upload, including cleanup of the agent's previous rules, runs inside the
        // service's single transaction.
        NamingConventionRulesResponse namingConventionRulesResponse = namingConventionRulesService.upload(
                namingConventionRulesFile,
                userSearchService.retrieveOrganizationId(),
                agentId
        );

        log.debug("POST /api/naming-convention-rules/upload --finish");
        return ResponseDto.create().data(namingConventionRulesResponse);
    }

    /**
     * Headers must be set before any bytes are written to the output stream. For an agent whose
     * system id is DEV1, the attachment is named DEV1-sample.csv.
     */
    @PostMapping("/download-sample")
    @ResponseStatus(value = HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public void downloadSample(HttpServletResponse httpServletResponse, @RequestParam String agentId) throws IOException {
        log.debug("POST /api/naming-convention-rules/download-sample --start");
        httpServletResponse.setContentType("text/csv");
        boolean batchMode = false;
        // The agent is loaded only to pick the sample by platform and to build the file name.
        Agent agent = agentSearchService.getById(agentId, userSearchService.retrieveOrganizationId(), batchMode);
        httpServletResponse.setHeader(
                "Content-disposition",
                "attachment; filename=" + agent.getSystemId() + "-sample.csv"
        );
        // The sample bytes come from a classpath resource chosen by the agent's platform. The
        // service throws NamingConventionRulesException for a platform that has no sample.
        IOUtils.write(
                namingConventionRulesService.createNamingConventionRulesSample(agent),
                httpServletResponse.getOutputStream()
        );

        // getOutputStream returns the same stream that IOUtils.write used. Flushing it pushes the
        // written CSV to the client.
        OutputStream outputStream = httpServletResponse.getOutputStream()
        ;
        outputStream.flush();
        log.debug("POST /api/naming-convention-rules/download-sample --finish");
    }

    /**
     * Streams the agent's stored rules back as CSV with a header row and with the agent's system
     * id stripped from tag names. For system id DEV1, the file is named
     * DEV1-naming-convention-rules.csv.
     */
    @PostMapping("/download-existing-rules-file")
    @ResponseStatus(value = HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public void downloadExistingRulesFile(HttpServletResponse httpServletResponse, @RequestParam String agentId) throws IOException,
            CsvValidationException {
        log.debug("POST /api/naming-convention-rules/download-existing-rules-file --start");
        boolean batchMode = false;
        Agent agent = agentSearchService.getById(agentId, userSearchService.retrieveOrganizationId(), batchMode);
        httpServletResponse.setContentType("text/csv");
        httpServletResponse.setHeader(
                "Content-disposition",
                "attachment; filename=" + agent.getSystemId() + "-naming-convention-rules.csv"
        );
        IOUtils.write(
                namingConventionRulesService.createExistingRulesFile(agent, batchMode),
                httpServletResponse.getOutputStream()
        );

        OutputStream outputStream = httpServletResponse.getOutputStream()
        ;
        outputStream.flush();
        log.debug("POST /api/naming-convention-rules/download-existing-rules-file --finish");
    }

    /**
     * Uses cleanupNamingConventionRulesOperation, which is a different entry point from the
     * cleanupNamingConventionRules call made during an upload. On return it answers with a fixed
     * success message.
     */
    @DeleteMapping(value = "/cleanup")
    @ResponseStatus(value = HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto cleanupExistingNamingConventionRules(@RequestParam String agentId) {

        log.debug("Delete /cleanup {} --start", agentId);

        namingConventionRulesCleanupService.cleanupNamingConventionRulesOperation(agentId, userSearchService.retrieveOrganizationId());

        log.debug("Delete /cleanup {} --finish", agentId);

        return ResponseDto.create().message("Clean up was successfully done");
    }
}
