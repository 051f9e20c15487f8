/*
 * Serves two POST filter endpoints for message runs under /api/message-run. Each converts its
 * request body into a filter that includes the current user's organization id, then passes it to
 * MessageRunService. Both wrap the service result as the data of a ResponseDto, and neither
 * endpoint carries a role restriction.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.request.MessageRunFilterRequest;
import com.garravan.irt.rest.request.MessageRunWithTestRunResultsFilterRequest;
import com.garravan.irt.testing.testcase.run.MessageRunService;
import com.garravan.irt.testing.testcase.run.dto.GetMessageRunsWithTestRunResultsByFilterResponse;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/message-run")
@Slf4j
@AllArgsConstructor
public class MessageRunController {

    private final MessageRunService messageRunService;
    private final UserSearchService userSearchService;

    /**
     * Performs filtering of message runs.
     *
     * @param messageRunFilterRequest the data of the request.
     * @return {@link ResponseDto} with the message runs which matched the filter.
     */
    @PostMapping(value = "/filter", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageRunsByFilter(@RequestBody MessageRunFilterRequest messageRunFilterRequest) {
        log.debug("POST /api/message-run/filter. Request body: {}", messageRunFilterRequest);
        // The organization id comes from the server side and goes into the filter conversion,
        // scoping the query to the caller's organization.
        return ResponseDto.create().data(
            messageRunService.getMessageRunsByFilter(messageRunFilterRequest.toMessageRunFilter(userSearchService.retrieveOrganizationId()))
        );
    }

    /**
     * A variant that also returns test-run results, filtered the same organization-scoped way.
     */
    @PostMapping(value = "/filter-with-test-run-results", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageRunsWithTestRunResultsByFilter(@RequestBody MessageRunWithTestRunResultsFilterRequest request) {
        log.debug("POST /api/message-run/filter-with-test-run-results. Request body: {}", request);
        GetMessageRunsWithTestRunResultsByFilterResponse response = messageRunService.getMessageRunsWithTestRunResultsByFilter(
            request.toMessageRunWithTestRunResultsFilter(userSearchService.retrieveOrganizationId())
        );
        // The service's typed response is wrapped unchanged as data.
        return ResponseDto.create().data(response);
    }
}
