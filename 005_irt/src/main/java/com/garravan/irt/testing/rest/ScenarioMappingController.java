/*
 * Serves the REST endpoints under /api/scenario-mapping for an organization's scenario mapping:
 * reading it as a table, downloading it as a CSV attachment, replacing it from an uploaded file or
 * a table, merging in new rows, and applying it to integration objects. Every endpoint except the
 * download takes the organization from the current user; the download instead gets its lookup key
 * from a validated temporary token in the path. When no stored file exists, the download serves a
 * CSV example bundled on the classpath. The write endpoints are limited to the same four roles
 * that turn on the editable flag returned by the read.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.common.model.testingtool.ScenarioMappingTable;
import com.garravan.irt.dao.service.ScenarioMappingSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.token.SingleValueTemporaryToken;
import com.garravan.irt.service.token.TemporaryTokenService;
import com.garravan.irt.testing.integrationobject.IntegrationObjectService;
import com.garravan.irt.testing.scenariomapping.ScenarioMappingService;
import com.garravan.irt.testing.scenariomapping.dto.ApplyScenarioMappingRequest;

import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

/**
 * Controller for managing the scenario mappings of the organization.
 */
@Slf4j
@RestController
@RequestMapping("/api/scenario-mapping")
public class ScenarioMappingController {

    private final ScenarioMappingService scenarioMappingService;
    private final UserSearchService userSearchService;
    private final IntegrationObjectService integrationObjectService;
    /**
     * Classpath resource ScenarioMappingExample.csv, read only when the organization has no stored
     * mapping file.
     */
    private final Resource scenarioMappingExample;
    private final TemporaryTokenService temporaryTokenService;
    private final ScenarioMappingSearchService scenarioMappingSearchService;

    public ScenarioMappingController(
        ScenarioMappingService scenarioMappingService,
        UserSearchService userSearchService,
        IntegrationObjectService integrationObjectService,
        @Value("classpath:ScenarioMappingExample.csv") Resource scenarioMappingExample,
        TemporaryTokenService temporaryTokenService,
        ScenarioMappingSearchService scenarioMappingSearchService
    ) {
        this.scenarioMappingService = scenarioMappingService;
        this.userSearchService = userSearchService;
        this.integrationObjectService = integrationObjectService;
        this.scenarioMappingExample = scenarioMappingExample;
        this.temporaryTokenService = temporaryTokenService;
        this.scenarioMappingSearchService = scenarioMappingSearchService;
    }

    /**
     * Retrieves the stored scenario mapping of the user's organization as a table.
     *
     * @return response with the scenario mapping table and whether the user may edit it
     */
    @GetMapping(produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMapping() {
        log.debug("GET /api/scenario-mapping");
        // A missing mapping becomes null table data rather than an error, so the client receives
        // an empty payload.
        ScenarioMapping scenarioMapping = scenarioMappingSearchService.getScenarioMapping(userSearchService.retrieveOrganizationId(), false);
        ScenarioMappingTable scenarioMappingTable = scenarioMapping != null ? scenarioMapping.toTable() : null;

        // The editable flag is true when the user holds any of the four roles listed in @Secured
        // on the write endpoints, so the client can hide editing from users whose save would be
        // refused.
        return ResponseDto.create().data(scenarioMappingTable)
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTOperator")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTApplicationManager")
            );
    }

    /**
     * Retrieves the stored scenario mapping file for the organization referenced by the temporary token.
     * Falls back to the example file when no mapping is stored.
     *
     * @return scenario mapping file as an attachment
     */
    @GetMapping(value = "{tokenId}", produces = APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getMappingPayload(
        @PathVariable("tokenId") String tokenId,
        HttpServletResponse httpServletResponse
    ) throws Exception {

        // The token must validate as a SINGLE_VALUE_TOKEN before the cast, and its value is used
        // as the key for the stored file, so this endpoint needs no organization from the current
        // user.
        SingleValueTemporaryToken temporaryToken = (SingleValueTemporaryToken) temporaryTokenService.getAndValidateTemporaryToken(tokenId, TemporaryTokenType.SINGLE_VALUE_TOKEN);
        byte[] response = scenarioMappingSearchService.getScenarioMappingFile(temporaryToken.getValue(), false);
        String attachmentName = "ScenarioMapping.csv";
        // Both a null and a zero-length result count as "no stored mapping" and switch both the
        // content and the attachment name to the example.
        if (ArrayUtils.isEmpty(response)) {
            attachmentName = "ScenarioMappingExample.csv";
            InputStream inputStream = null;
            try {
                inputStream = scenarioMappingExample.getInputStream();
                // Reads as many bytes as the stream reports available at that moment.
                response = IOUtils.readFully(inputStream, inputStream.available());
            } finally {
                // Runs in finally so the stream is closed even when the read throws, and
                // closeQuietly also accepts the null left behind if opening the stream failed.
                IOUtils.closeQuietly(inputStream);
            }
        }
        String headerKey = "Content-Disposition";
        // Produces for example attachment; filename="ScenarioMapping.csv", which makes the browser
        // save the bytes as a file under that name.
        String headerValue = String.format("attachment; filename=\"%s\"", attachmentName);
        httpServletResponse.setHeader(headerKey, headerValue);

        return response;
    }

    /**
     * Saves the scenario mapping file for the user's organization.
     *
     * @return response with status.
     */
    @PostMapping(produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto addOrUpdateScenarioMapping(@RequestPart("payload") MultipartFile payload) throws Exception {
        log.debug("POST /api/scenario-mapping");
        // The whole uploaded part named payload is read into memory as bytes and stored under the
        // caller's organization.
        scenarioMappingService.uploadMapping(userSearchService.retrieveOrganizationId(), payload.getBytes());
        return ResponseDto.create().message("Mappings were successfully added/updated");
    }

    @PostMapping(value = "/from-table", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto updateScenarioMappingFromTable(@RequestBody ScenarioMappingTable scenarioMappingTable) {
        log.debug("POST /api/scenario-mapping/from-table: {}", scenarioMappingTable);
        // Same upload as the file variant, but from a table sent as JSON, using the overload that
        // takes the organization id last.
        scenarioMappingService.uploadMapping(scenarioMappingTable, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Mappings were successfully added/updated");
    }

    @PostMapping(value = "/add-new-mappings", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto addNewMappingsFromTable(
        @RequestBody ScenarioMappingTable scenarioMappingTable,
        @RequestParam("agentSystemId") String agentSystemId,
        @RequestParam("testSystemId") String testSystemId
    ) {
        log.debug("POST /api/scenario-mapping/add-new-mapping: {}", scenarioMappingTable);
        // Passes the table together with the agent and test system ids from the query string to
        // the merge, scoped to the caller's organization.
        scenarioMappingService.mergeMappings(scenarioMappingTable, agentSystemId, testSystemId, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Mappings were successfully added");
    }

    @PostMapping(value = "/apply", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    public ResponseDto applyMapping(@RequestBody ApplyScenarioMappingRequest applyScenarioMappingRequest) throws LicenseException {
        log.debug("POST /api/scenario-mapping/apply Request body: {}", applyScenarioMappingRequest);

        return ResponseDto.create().data(
            integrationObjectService.applyScenarioMapping(applyScenarioMappingRequest, userSearchService.retrieveOrganizationId())
        );
    }
}
