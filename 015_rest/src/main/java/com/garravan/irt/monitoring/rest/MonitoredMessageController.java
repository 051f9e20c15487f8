/*
 * Exposes REST endpoints for monitored messages: fetching one message or its CPI run steps,
 * filtering messages, starting message polling and retrying payload downloads. Reads go through
 * MonitoredMessageService, each scoped by the current user's organization id from
 * UserSearchService. Polling is handed to a Camel route through a ProducerTemplate, carrying the
 * organization id as a header. Retrying payload downloads calls PollingService directly.
 */
package com.garravan.irt.monitoring.rest;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStep;
import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.monitoring.dto.request.MonitoredMessageFilterRequest;
import com.garravan.irt.monitoring.dto.response.GetMonitoredMessagesByFilterResponse;
import com.garravan.irt.monitoring.service.MonitoredMessageService;
import com.garravan.irt.monitoring.service.polling.PollingService;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RequiredArgsConstructor
@Slf4j
@RestController
@RequestMapping("/api/monitoring/monitored-message")
public class MonitoredMessageController {

    private final PollingService pollingService;
    private final MonitoredMessageService monitoredMessageService;
    private final UserSearchService userSearchService;
    /**
     * Sends message exchanges into Camel routes; here it is used only to start the polling route.
     */
    private final ProducerTemplate producerTemplate;

    @GetMapping(value = "/{monitoredMessageId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMonitoredMessageById(@PathVariable("monitoredMessageId") String monitoredMessageId) {
        log.debug("GET /api/monitoring/monitored-message/{}", monitoredMessageId);
        // The message is looked up by its id together with the caller's organization id.
        MonitoredMessage monitoredMessage = monitoredMessageService.getMonitoredMessageById(
            monitoredMessageId,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(monitoredMessage);
    }

    @PostMapping(value = "/filter", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto filterMonitoredMessages(@RequestBody MonitoredMessageFilterRequest monitoredMessageFilterRequest) {
        log.debug("GET /api/monitoring/filter. Request body: {}", monitoredMessageFilterRequest);
        // The request DTO builds the service-level filter itself, with the caller's organization
        // id passed into that conversion.
        GetMonitoredMessagesByFilterResponse getMonitoredMessagesByFilterResponse = monitoredMessageService.getMonitoredMessagesByFilter(
            monitoredMessageFilterRequest.toMonitoredMessagesFilter(userSearchService.retrieveOrganizationId())
        );
        return ResponseDto.create().data(getMonitoredMessagesByFilterResponse);
    }

    @PostMapping(value = "/poll-messages", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto pollMessages(@RequestBody List<String> integrationObjectMonitorIds) {
        log.debug("POST /api/monitoring/poll-messages. Request body: {}", integrationObjectMonitorIds);
        // CollectionUtils.isEmpty is true for both null and an empty list, so either one is
        // rejected with ApplicationException before the route is invoked.
        if (CollectionUtils.isEmpty(integrationObjectMonitorIds)) {
            throw new ApplicationException("integrationObjectMonitorIds must not be empty");
        }
        // The exchange body carries only the id list, so the organization id travels separately as
        // the "organizationId" header.
        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", userSearchService.retrieveOrganizationId());
        // A direct: endpoint runs the route on the calling thread. An exception the route throws
        // therefore reaches this handler unless the route hands the work off elsewhere.
        producerTemplate.sendBodyAndHeaders("direct:monitoring/pollingRoute", integrationObjectMonitorIds, headers);
        return ResponseDto.create().message("Polling was started");
    }

    @PostMapping(value = "/retry-payloads-downloading", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto retryPayloadsDownloading(@RequestBody List<String> integrationObjectMonitorIds) {
        log.debug("POST /api/monitoring/retry-payloads-downloading. Request body: {}", integrationObjectMonitorIds);
        // This uses the same empty-or-null guard as pollMessages, so no retry is started for an
        // empty selection.
        if (CollectionUtils.isEmpty(integrationObjectMonitorIds)) {
            throw new ApplicationException("integrationObjectMonitorIds must not be empty");
        }
        // Unlike pollMessages, this calls the polling service in-process instead of going through
        // the Camel route. It passes the ids, the organization id and the flag value false.
        pollingService.downloadPayloadsWhichWereNotDownloadedBefore(
            integrationObjectMonitorIds,
            userSearchService.retrieveOrganizationId(),
            false
        );
        return ResponseDto.create().message("Retry payloads downloading is started");
    }

    @GetMapping(value = "/{monitoredMessageId}/run-steps", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCpiMonitoredMessageRunSteps(@PathVariable("monitoredMessageId") String monitoredMessageId) {
        log.debug("GET /api/monitoring/monitored-message/{}/run-steps", monitoredMessageId);
        // Run steps are fetched by the message id within the caller's organization and returned as
        // a list in the data field.
        List<CpiMonitoredMessageRunStep> cpiMonitoredMessageRunSteps = monitoredMessageService.getCpiMonitoredMessageRunSteps(
            monitoredMessageId,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(cpiMonitoredMessageRunSteps);
    }
}
