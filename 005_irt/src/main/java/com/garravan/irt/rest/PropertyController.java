/*
 * Manages organization-scoped properties. It offers the application configuration set with
 * defaults filled in, a lookup of a single property, bulk add-or-update, bulk delete and an email
 * integration test. Every call resolves the organization from the current user through
 * userSearchService. Only add/update and delete are limited by @Secured to the IRTAdmin or
 * IRTApplicationManager roles. After a successful add/update it sends the organization id to a
 * Camel direct endpoint to announce the change.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.Constants;
import com.garravan.irt.common.util.GarravanBotUtils;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.TestEmailDto;
import com.garravan.irt.rest.dto.TestEmailResponseDto;
import com.garravan.irt.service.PropertyService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
@RequestMapping("/api/properties")
@RequiredArgsConstructor
public class PropertyController {

    @Value("${irt.cloud-connector.use-for-smtp-integration:false}")
    private boolean useCloudConnectorForSmtpIntegration;
    private final PropertyService propertyService;
    private final ProducerTemplate producerTemplate;
    private final UserSearchService userSearchService;

    @GetMapping(produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto getTestSystemProperties() {
        log.debug("GET /api/properties");
        // Only the names in APPLICATION_CONFIGURATION_PROPERTIES are fetched, so other stored
        // properties of the organization do not show up here.
        List<Property> testSystemProperties = propertyService.getByOrganizationIdAndNames(
            userSearchService.retrieveOrganizationId(),
            Constants.APPLICATION_CONFIGURATION_PROPERTIES
        );
        Map<String, Object> propertyMap = Property.toObjectMap(testSystemProperties);
        // Its return value, if any, is not used, so anything it changes reaches the response only
        // through the map it is given.
        GarravanBotUtils.enrichPropertiesWithDefaultValues(propertyMap);
        // The cloud-connector flag goes back as a separate custom property beside the data map,
        // not inside it.
        return ResponseDto.create().data(propertyMap)
            .customProperty("useCloudConnectorForSmtpIntegration", useCloudConnectorForSmtpIntegration);
    }

    @GetMapping(path = "/{propertyName}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto getPropertyByName(@PathVariable("propertyName") String propertyName) {
        log.debug("GET /api/properties/{}", propertyName);
        // The name is not checked against the configuration list, so any property stored for the
        // organization can be read this way.
        Property property = propertyService.getByOrganizationIdAndName(userSearchService.retrieveOrganizationId(), propertyName);
        return ResponseDto.create().data(property);
    }

    @PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto addOrUpdateProperties(@RequestBody Map<String, String> properties) {
        log.debug("POST /api/properties");
        String organizationId = userSearchService.retrieveOrganizationId();
        // The map's keys and values go to the service as property names and values, all under the
        // caller's organization.
        propertyService.addOrUpdate(organizationId, properties);
        // Notification happens only after addOrUpdate returns, so the listeners see the stored
        // values; a direct: endpoint runs in the calling thread, so the reply waits for that
        // route.
        producerTemplate.sendBody("direct:propertiesUpdateNotifier", organizationId);
        return ResponseDto.create().message("Properties were successfully added/updated");
    }

    @DeleteMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto deleteProperties(@RequestBody List<String> names) {
        log.debug("DELETE /api/properties");
        // Names that are absent are passed to the service as they are; this method does no
        // checking of its own.
        propertyService.deleteByNames(userSearchService.retrieveOrganizationId(), names);
        return ResponseDto.create().message("Properties were successfully deleted");
    }

    @PostMapping(path = "/test-email-integration", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto testEmailIntegration(@RequestBody TestEmailDto testEmailDto) {
        log.debug("POST /api/properties/test-email-integration: Request body: {}", testEmailDto);
        // The email test has no @Secured restriction and runs with the caller's organization; the
        // service's TestEmailResponseDto is returned as the data.
        TestEmailResponseDto testEmailResponseDto = propertyService.testEmail(testEmailDto, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(testEmailResponseDto);
    }

}
