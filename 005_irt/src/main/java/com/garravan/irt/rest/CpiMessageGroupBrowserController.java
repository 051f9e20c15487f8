/*
 * Returns run metadata for one CPI message processing log of a given agent. The handler looks up
 * the agent by system id within the caller's organization and builds a request context for it with
 * RequestContextCreationService. It then passes that context and the log id to
 * MessageProcessingLogClient and returns the client result unchanged as ResponseDto data.
 */
package com.garravan.irt.rest;

import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/cpi-message-group")
@RequiredArgsConstructor
public class CpiMessageGroupBrowserController {

    private final UserSearchService userSearchService;
    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final MessageProcessingLogClient messageProcessingLogClient;

    @GetMapping(value = "/{agentSystemId}/{messageProcessingLogId}/runs", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageRuns(
            @PathVariable String agentSystemId,
            @PathVariable String messageProcessingLogId,
            @RequestParam(required = false) String runtimeLocationId
    ) {
        // The log pattern gains a third placeholder only when runtimeLocationId is present. When
        // it is null, SLF4J ignores the surplus third argument, so nothing extra is printed.
        String endpoint = "/POST /api/cpi-message-group/{}/{}/runs" + (runtimeLocationId != null ? "?runtimeLocationId={}" : "");
        log.info(endpoint, agentSystemId, messageProcessingLogId, runtimeLocationId);

        Agent agent = agentDao.getBySystemIdAndOrganizationId(agentSystemId, userSearchService.retrieveOrganizationId(), false);
        // A null agent stops the request with IllegalArgumentException before any request context
        // is built or any remote call is made.
        if (agent == null) {
            throw new IllegalArgumentException("Couldn't find agent by system id " + agentSystemId);
        }

        // runtimeLocationId may be null here, since the parameter is optional; it is forwarded
        // untouched to createRequestContext.
        return ResponseDto.create().data(
                messageProcessingLogClient.getRunsMetadata(
                        requestContextCreationService.createRequestContext(agent, runtimeLocationId),
                        messageProcessingLogId
                )
        );
    }
}
