/*
 * REST endpoints that list, create, update and delete external integrations for the caller's
 * organization. Reads go to the search service and writes go to the integration service. Each call
 * passes the organization id from the user service, and create and update also pass the current
 * user name. The read endpoints carry no role annotation, while create, update and delete are
 * limited to the admin and application manager roles, and replies are ResponseDto wrappers with
 * data for reads and a text message for writes.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.supporttool.dto.CreateOrUpdateExternalIntegrationRequest;
import com.garravan.irt.dao.service.ExternalIntegrationSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.supporttool.ExternalIntegrationService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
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

import static java.lang.String.format;
import static org.springframework.http.MediaType.APPLICATION_JSON_UTF8_VALUE;

@Slf4j
@RestController
@RequestMapping("/api/external-integration")
@RequiredArgsConstructor
public class ExternalIntegrationController {

    private final ExternalIntegrationService externalIntegrationService;
    private final ExternalIntegrationSearchService externalIntegrationSearchService;
    private final UserSearchService userSearchService;

    @GetMapping(produces = APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllExternalIntegrations() {
        log.debug("GET /api/external-integration");
        // Returns every integration of the organization, with no type filter.
        return ResponseDto.create().data(externalIntegrationSearchService.getAllExternalIntegrations(userSearchService.retrieveOrganizationId()));
    }

    @GetMapping(path = "/http", produces = APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllHttpExternalIntegrations() {
        log.debug("GET /api/external-integration/http");
        // The criteria are built with the organization id and then narrowed to HTTP; other
        // criteria fields keep whatever the constructor sets.
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(userSearchService.retrieveOrganizationId());
        externalIntegrationSearchCriteria.setIntegrationType(ExternalIntegrationType.HTTP);
        // The list is wrapped as the search returns it, with no further filtering here.
        List<ExternalIntegration> externalIntegrations = externalIntegrationSearchService.searchByCriteria(externalIntegrationSearchCriteria);
        return ResponseDto.create().data(externalIntegrations);
    }

    @PostMapping(consumes = APPLICATION_JSON_UTF8_VALUE, produces = APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto createExternalIntegration(@RequestBody CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest) {
        log.debug("POST /api/external-integration. Request body: {}", createExternalIntegrationRequest);
        // The service returns the created integration, and the success message uses its name
        // rather than a name from the request.
        ExternalIntegration externalIntegration = externalIntegrationService.createExternalIntegration(
            createExternalIntegrationRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto.create().message(format("Integration %s was successfully created", externalIntegration.getName()));
    }

    @PutMapping(path = "/{id}", consumes = APPLICATION_JSON_UTF8_VALUE, produces = APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto updateExternalIntegration(@PathVariable("id") String id,
                                                 @RequestBody CreateOrUpdateExternalIntegrationRequest updateExternalIntegrationRequest) {
        log.debug("PUT /api/external-integration. Request body: {}", updateExternalIntegrationRequest);
        // The id comes from the path rather than the body, which lets create and update share one
        // request type.
        ExternalIntegration externalIntegration = externalIntegrationService.updateExternalIntegration(
            id,
            updateExternalIntegrationRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        // As with create, the message uses the name on the returned integration.
        return ResponseDto.create().message(format("Integration %s was successfully updated", externalIntegration.getName()));
    }

    @DeleteMapping(path = "/{id}", produces = APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto deleteExternalIntegration(@PathVariable("id") String id) {
        log.debug("DELETE /api/external-integration. Request body: {}", id);
        // The service result is not used, so the success message names no integration.
        externalIntegrationService.deleteExternalIntegration(id, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Integration was successfully deleted");
    }
}
