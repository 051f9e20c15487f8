/*
 * Serves the bot's REST endpoints: one returns the bot settings of the caller's organization, and
 * two forward chat requests to the bot services. Every handler first resolves the organization
 * through UserSearchService and passes it on, so reads and chats are scoped to that organization.
 * The config endpoint loads three named properties, applies GarravanBotUtils defaults and
 * normalizes the temperature before it builds the config DTO. The chat endpoints pass the body
 * through unchanged and wrap the service answer in a ResponseDto.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.figafbot.GarravanBotChatRequest;
import com.garravan.irt.common.dto.figafbot.GarravanBotConfig;
import com.garravan.irt.common.dto.figafbot.OpenAiResponseMessage;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.GarravanBotIntegratedInGroovyIdeRequest;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.GarravanBotIntegratedInGroovyIdeResponse;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.GarravanBotUtils;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.PropertyService;
import com.garravan.irt.service.figafbot.GarravanBotIntegratedInGroovyIdeService;
import com.garravan.irt.service.figafbot.GarravanBotService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
@RequestMapping(value = "/api/garravan-bot")
@RequiredArgsConstructor
public class GarravanBotController {

    /**
     * Lombok's RequiredArgsConstructor builds a constructor from these final fields, so Spring
     * injects all four services through it.
     */
    private final GarravanBotService garravanBotService;
    private final GarravanBotIntegratedInGroovyIdeService garravanBotIntegratedInGroovyIdeService;
    private final PropertyService propertyService;
    private final UserSearchService userSearchService;

    @GetMapping(value = "/config", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getConfig() {
        log.debug("GET /api/garravan-bot/config");

        // Only these three property names are requested, so a name the organization has not stored
        // is simply absent from the resulting map.
        List<Property> properties = propertyService.getByOrganizationIdAndNames(
            userSearchService.retrieveOrganizationId(),
            Arrays.asList("enableGarravanBot", "openAiDefaultModel", "openAiDefaultTemperature")
        );

        Map<String, Object> propertyMap = Property.toObjectMap(properties);
        // Enrichment runs before any key is read, so the lookups and casts below see whatever
        // values it supplies.
        GarravanBotUtils.enrichPropertiesWithDefaultValues(propertyMap);

        // The temperature may be stored as a Double or as text: "0.7" becomes 0.7, and any other
        // type, or no value, leaves it null. A non-numeric string makes Double.valueOf throw
        // NumberFormatException.
        Double openAiDefaultTemperatureValue = null;
        Object openAiDefaultTemperature = propertyMap.get("openAiDefaultTemperature");
        if (openAiDefaultTemperature instanceof Double) {
            openAiDefaultTemperatureValue = (Double) openAiDefaultTemperature;
        } else if (openAiDefaultTemperature instanceof String) {
            openAiDefaultTemperatureValue = Double.valueOf((String) openAiDefaultTemperature);
        }

        // These casts throw ClassCastException if a key holds another type, for example "true" as
        // a String under enableGarravanBot.
        GarravanBotConfig garravanBotConfig = new GarravanBotConfig(
            (Boolean) propertyMap.get("enableGarravanBot"),
            (String) propertyMap.get("openAiDefaultModel"),
            openAiDefaultTemperatureValue
        );
        return ResponseDto.create().data(garravanBotConfig);
    }

    /**
     * Spring Security rejects callers who hold none of these nine roles before the method body
     * runs.
     */
    @PostMapping(value = "/chat", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTConfigurator",
        "ROLE_IRTManager",
        "ROLE_IRTDevOpsConfigurator",
        "ROLE_IRTDevOpsOperator",
        "ROLE_IRTDevOpsManager",
        "ROLE_IRTSupportToolOperator",
        "ROLE_IRTSupportToolManager"
    })
    public ResponseDto chat(@RequestBody GarravanBotChatRequest garravanBotChatRequest) {
        // The full request body is written to the debug log.
        log.debug("POST /api/garravan-bot/chat. Request body: {}", garravanBotChatRequest);
        // The organization ID is resolved per request and handed to the service alongside the
        // unchanged chat body.
        OpenAiResponseMessage openAiMessage = garravanBotService.sendRequestToOpenAi(
            garravanBotChatRequest, userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(openAiMessage);
    }

    /**
     * Uses the same nine-role list as /chat but different request and response types and a
     * separate service.
     */
    @PostMapping(value = "/chat/integrated-in-groovy-ide", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTOperator",
        "ROLE_IRTConfigurator",
        "ROLE_IRTManager",
        "ROLE_IRTDevOpsConfigurator",
        "ROLE_IRTDevOpsOperator",
        "ROLE_IRTDevOpsManager",
        "ROLE_IRTSupportToolOperator",
        "ROLE_IRTSupportToolManager"
    })
    public ResponseDto chatIntegratedInGroovyIde(@RequestBody GarravanBotIntegratedInGroovyIdeRequest garravanBotChatRequest) {
        log.debug("POST /api/garravan-bot/chat/integrated-in-groovy-ide. Request body: {}", garravanBotChatRequest);
        // The service result is returned as the response data without further changes.
        GarravanBotIntegratedInGroovyIdeResponse response = garravanBotIntegratedInGroovyIdeService.sendRequestToOpenAi(
            garravanBotChatRequest,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(response);
    }

}
