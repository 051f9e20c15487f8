/*
 * Serves the REST endpoints under /api/recording-request for reading, searching, creating and
 * stopping recording requests, recalculating their order numbers and refreshing their step names.
 * Every endpoint scopes its work to the caller's organization id from the user search service held
 * by the parent class. Creation and stopping pass straight to the parent's helpers. The single
 * read adds a resolved messages-retrieving way when the agent object carries pro object data. The
 * batch recalculate and refresh endpoints reject a null or empty id list before doing any work.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.RecordingRequestSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationResponseV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestsSearchRequestV1;
import com.garravan.irt.testing.testcase.CpiStepNamesRefreshService;
import com.garravan.irt.testing.testcase.recording.RecordingRequestService;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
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

/**
 * Controller for managing the recording requests.
 */
@Slf4j
@RestController
@RequestMapping("/api/recording-request")
public class RecordingRequestController extends AbstractRecordingRequestController {

    private final AgentSearchService agentSearchService;

    private final CpiStepNamesRefreshService cpiStepNamesRefreshService;

    /**
     * Bound from the property irt.testing.use-only-alphanumeric-order-numbers, defaulting to false
     * when it is absent; this class never computes with it and only echoes it back to the client
     * in search responses.
     */
    private final boolean forciblyUseOnlyAlphanumericOrderNumbers;

    private final RecordingRequestDao recordingRequestDao;

    private final RecordingRequestSearchService recordingRequestSearchService;

    public RecordingRequestController(
        RecordingRequestService recordingRequestService,
        UserSearchService userSearchService,
        AgentSearchService agentSearchService,
        CpiStepNamesRefreshService cpiStepNamesRefreshService,
        @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}") boolean forciblyUseOnlyAlphanumericOrderNumbers,
        RecordingRequestDao recordingRequestDao,
        RecordingRequestSearchService recordingRequestSearchService
    ) {
        // The parent keeps the recording request service and user search service, and the
        // endpoints below use them as the inherited fields recordingRequestService and
        // userSearchService.
        super(recordingRequestService, userSearchService);
        this.agentSearchService = agentSearchService;
        this.cpiStepNamesRefreshService = cpiStepNamesRefreshService;
        this.forciblyUseOnlyAlphanumericOrderNumbers = forciblyUseOnlyAlphanumericOrderNumbers;
        this.recordingRequestDao = recordingRequestDao;
        this.recordingRequestSearchService = recordingRequestSearchService;
    }

    @GetMapping(value = "/{id}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRecordingById(@PathVariable("id") String id) {
        log.debug("GET /api/recording-request/{}", id);
        // The lookup is keyed on both the path id and the caller's organization.
        String organizationId = userSearchService.retrieveOrganizationId();
        RecordingRequest recordingRequest = recordingRequestSearchService.getRecordingRequestByIdAndOrganizationId(id, organizationId);

        // Stays null unless the agent object has a pro object data id, and the response property
        // is then null too.
        ProMessagesRetrievingWay resolvedMessagesRetrievingWay = null;
        IntegrationObject agentIntegrationObject = recordingRequest.getAgentObject();
        if (agentIntegrationObject.getProObjectDataId() != null) {
            // The agent is loaded by the agent id stored on the recording request's own agent
            // object, and the resolver combines that agent with the same integration object.
            Agent agent = agentSearchService.getById(agentIntegrationObject.getAgentId(), organizationId, false);
            resolvedMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, agentIntegrationObject);
        }

        // The enum travels as its name string, for example a constant FOO is sent as "FOO", so the
        // client gets text or null rather than a serialized enum.
        return ResponseDto.create()
            .data(recordingRequest)
            .customProperty("resolvedMessagesRetrievingWay", (resolvedMessagesRetrievingWay != null ? resolvedMessagesRetrievingWay.name() : null));
    }

    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchRecordings(@RequestBody RecordingRequestsSearchRequestV1 recordingRequestsRequest) {
        log.debug("POST /api/recording-request/search Request Body: {}", recordingRequestsRequest);
        // Search criteria are built from the request body plus the caller's organization id, and
        // the flag is attached next to the results so the client sees the setting along with them.
        return ResponseDto.create()
            .data(recordingRequestDao.searchByCriteria(
                recordingRequestsRequest.toRecordingRequestSearchCriteria(
                    userSearchService.retrieveOrganizationId()
                ),
                false
            ))
            .customProperty("forciblyUseOnlyAlphanumericOrderNumbers", forciblyUseOnlyAlphanumericOrderNumbers);
    }

    /**
     * Saves the provided recording requests.
     *
     * @param recordingRequestCreationRequest contains recordings to save.
     * @return response with status.
     */
    @PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createRecordingRequests(@RequestBody RecordingRequestCreationRequestV1 recordingRequestCreationRequest) {
        log.debug("POST /api/recording-request. Request body: {}", recordingRequestCreationRequest);
        // The parent helper builds the creation response, and it is returned unchanged as the data
        // payload.
        RecordingRequestCreationResponseV1 recordingRequestCreationResponseV1 = doCreateRecordingRequests(recordingRequestCreationRequest);
        return ResponseDto.create()
            .data(recordingRequestCreationResponseV1)
            .message("Recording requests were successfully created");
    }

    @DeleteMapping(value = "/stop", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto stopRecordingRequests(@RequestBody List<String> recordingRequestIds) {
        log.debug("DELETE /api/recording-request/stop Request body: {}", recordingRequestIds);
        // Delegates the whole id list to the parent helper; the endpoint itself does no validation
        // of the list.
        doStopRecordingRequests(recordingRequestIds);
        return ResponseDto.create()
            .message("Recording was deleted!");
    }

    @PostMapping(value = "/calculate-order-numbers", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto calculateOrderNumbers(@RequestBody List<String> recordingRequestIds) {
        log.debug("POST /api/recording-request/calculate-order-numbers, Request body: {}", recordingRequestIds);
        // A null or empty list fails here with IllegalArgumentException, so nothing is
        // recalculated.
        if (CollectionUtils.isEmpty(recordingRequestIds)) {
            throw new IllegalArgumentException("Recording request ids are empty");
        }
        List<String> errors = new ArrayList<>();
        // Each id is handled on its own and any exception is collected instead of rethrown, so one
        // failing request does not stop the rest and ids already processed are not undone by this
        // method.
        for (String recordingRequestId : recordingRequestIds) {
            try {
                // The organization id is fetched again on every iteration rather than once before
                // the loop.
                recordingRequestService.calculateOrderNumbers(recordingRequestId, userSearchService.retrieveOrganizationId());
            } catch (Exception ex) {
                errors.add(ExceptionUtils.getMessage(ex));
            }
        }
        if (!errors.isEmpty()) {
            // Raised only after the whole list is processed; for example 5 ids with 2 failures
            // gives "failed for 2 recording requests. 3 were updated successfully." followed by
            // the 2 messages, one per line.
            throw new ApplicationException(
                String.format(
                    "Calculation of order number failed for %d recording requests. %d were updated successfully. Errors:\n%s",
                    errors.size(),
                    recordingRequestIds.size() - errors.size(),
                    StringUtils.join(errors, "\n")
                )
            );
        }
        return ResponseDto.create()
            .message("Order numbers were calculated for chosen recording requests");
    }

    @PostMapping(value = "/refresh-step-names", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto refreshStepNames(@RequestBody List<String> recordingRequestIds) {
        log.debug("POST /api/recording-request/refresh-step-names, Request body: {}", recordingRequestIds);
        if (CollectionUtils.isEmpty(recordingRequestIds)) {
            throw new IllegalArgumentException("Recording request ids are empty");
        }
        // Unlike order-number calculation, the whole list goes to the refresh service in one call,
        // so any failure handling is left to that service.
        cpiStepNamesRefreshService.refreshStepNamesForRecordingRequests(
            recordingRequestIds,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create()
            .message("Step names were successfully refreshed for chosen recording requests");
    }

}
