/*
 * Provides one lookup endpoint that finds PI message groups for an integration object within a
 * date range, and counts the messages already processed. It takes the request fields and the
 * current user's organization to PiMessageRootMessagesFinder, then wraps the result in a
 * ResponseDto.
 */
package com.garravan.irt.rest;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.LookupPiMessageGroupsRequest;
import com.garravan.irt.testing.polling.pi.PiMessageRootMessagesFinder;
import com.garravan.irt.testing.polling.pi.dto.LookupMessageGroupsResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(value = "/api/pi-message-group")
@RequiredArgsConstructor
public class PiMessageGroupBrowserController {

    private final UserSearchService userSearchService;
    private final PiMessageRootMessagesFinder piMessageRootMessagesFinder;

    @PostMapping(value = "/lookup", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto lookupMessageGroups(@RequestBody LookupPiMessageGroupsRequest request) {
        // The full request is logged at info level, including its date range and debug flag.
        log.info("POST /api/pi-message-group/lookup, request body: {}", request);
        // The arguments are positional: the organization is put second, from the current user, and
        // the rest come from the body in this order: object id, dates, the maximum number of root
        // messages and the debug flag.
        LookupMessageGroupsResponse lookupMessageGroupsResponse =
            piMessageRootMessagesFinder.lookupMessageGroupsAndCalculateAlreadyProcessedMessagesCount(
                request.getIntegrationObjectId(),
                userSearchService.retrieveOrganizationId(),
                request.getDateFrom(),
                request.getDateTo(),
                request.getMaxRootMessagesToFetch(),
                request.isDebugMode()
            );
        return ResponseDto.create().data(lookupMessageGroupsResponse);
    }

}
