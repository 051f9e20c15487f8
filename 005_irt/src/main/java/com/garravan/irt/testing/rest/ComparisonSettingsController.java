/*
 * REST endpoints for listing, reading, creating, updating, deleting and exporting comparison
 * settings, each scoped to the caller's organization id. The two read endpoints wrap their data in
 * a ResponseDto with two flags for the client: whether the caller holds the admin or configurator
 * role, and the configured alphanumeric order number switch. Create, update and delete are limited
 * by @Secured to those same roles and answer only with a message. The report endpoint returns the
 * service's report bytes as a download whose filename carries a timestamp.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.sharedconfig.SharedConfigService;
import com.garravan.irt.testing.sharedconfig.dto.CreateSharedConfigRequest;
import com.garravan.irt.testing.sharedconfig.dto.UpdateSharedConfigRequest;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/comparison-settings")
public class ComparisonSettingsController {

    private final SharedConfigService sharedConfigService;
    private final UserSearchService userSearchService;
    /**
     * Read once at construction from irt.testing.use-only-alphanumeric-order-numbers, defaulting
     * to false when the property is absent. It is only echoed to clients by the two read
     * endpoints; nothing in this controller acts on it.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;

    public ComparisonSettingsController(SharedConfigService sharedConfigService,
                                        UserSearchService userSearchService,
                                        @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers) {
        this.sharedConfigService = sharedConfigService;
        this.userSearchService = userSearchService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
    }

    /**
     * The criteria carry only the organization id, so no further filter is set here. The role flag
     * is true if either role is granted; for example, a user with only ROLE_IRTConfigurator gets
     * true.
     */
    @GetMapping(produces = "application/json;charset=UTF-8")
    public ResponseDto getComparisonConfigurations() {
        log.debug("GET /api/comparison-settings");
        ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria = new ComparisonSettingsSearchCriteria(userSearchService.retrieveOrganizationId());

        List<ComparisonSettingsData> comparisonSettingsDataList = sharedConfigService.getComparisonSettingsDataListByAgent(comparisonSettingsSearchCriteria);
        return ResponseDto.create()
                .data(comparisonSettingsDataList)
                .customProperty("adminOrIrtConfigurator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator"))
                .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    /**
     * Uses the same organization-scoped criteria plus the requested id, and attaches the same two
     * custom properties as the list endpoint, so the client gets identical flags from both reads.
     */
    @GetMapping(path = "/{comparisonSettingsDataId}", produces = "application/json;charset=UTF-8")
    public ResponseDto getComparisonConfigurationById(@PathVariable("comparisonSettingsDataId") String comparisonSettingsDataId) {
        log.debug("GET /api/comparison-settings/{}", comparisonSettingsDataId);
        ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria = new ComparisonSettingsSearchCriteria(userSearchService.retrieveOrganizationId());
        comparisonSettingsSearchCriteria.setComparisonSettingsDataId(comparisonSettingsDataId);

        ComparisonSettingsData comparisonSettingsData = sharedConfigService.getComparisonSettingsDataById(comparisonSettingsSearchCriteria);
        return ResponseDto.create()
                .data(comparisonSettingsData)
                .customProperty("adminOrIrtConfigurator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator"))
                .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    @PostMapping(consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto createComparisonConfiguration(@RequestBody CreateSharedConfigRequest createSharedConfigRequest) {
        log.debug("POST /api/comparison-settings. Request body: {}", createSharedConfigRequest);
        sharedConfigService.createSharedComparisonSettingsConfig(createSharedConfigRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Comparison configuration was successfully created");
    }

    /**
     * The update is scoped to the caller's organization and needs the same roles as create.
     */
    @PutMapping(consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto updateComparisonConfiguration(@RequestBody UpdateSharedConfigRequest updateSharedComparisonConfigRequest) {
        log.debug("PUT /api/comparison-settings. Request body: {}", updateSharedComparisonConfigRequest);
        sharedConfigService.updateSharedComparisonSettingsConfig(updateSharedComparisonConfigRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Comparison configuration was successfully updated");
    }

    /**
     * The ids come from the request body, so clients must send a JSON array with the DELETE call;
     * the whole list goes to the service in a single call.
     */
    @DeleteMapping(consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @Secured({"ROLE_IRTConfigurator", "ROLE_IRTAdmin"})
    public ResponseDto deleteComparisonConfigurations(@RequestBody List<String> ids) {
        log.debug("DELETE /api/comparison-settings. Request body: {}", ids);
        sharedConfigService.deleteSharedComparisonSettingsConfig(ids, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Comparison configurations were successfully deleted");
    }

    /**
     * The Content-Disposition header is set on the servlet response before returning, because the
     * returned bytes are written afterwards as the octet-stream body.
     */
    @PostMapping(value = "/report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildAndDownloadComparisonSettingsReport(HttpServletResponse httpServletResponse) {
        log.debug("POST /api/comparison-settings/report");
        String organizationId = userSearchService.retrieveOrganizationId();
        byte[] report = sharedConfigService.buildComparisonSettingsReport(organizationId);

        // FastDateFormat is thread-safe and uses the server's default time zone here, giving names
        // of the form comparison-configuration-report-yyyyMMdd-HHmmss.zip; the quotes around the
        // name keep it one parameter.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"comparison-configuration-report-%s.zip\"", dateFormat.format(new Date()));
        httpServletResponse.setHeader(headerKey, headerValue);
        return report;
    }
}
