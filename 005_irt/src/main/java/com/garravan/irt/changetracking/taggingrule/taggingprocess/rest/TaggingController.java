/*
 * Exposes REST endpoints for tagging processes. The POST handler combines the request body with
 * the current user's identity into a tagging request, starts a process through TaggingProcessApi
 * and returns the new process id. The two GET handlers read process state from
 * TaggingProcessManager. UserSearchService supplies the user or organization in every handler, so
 * each call is tied to the caller.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.rest;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.TaggingProcessApi;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.StartTaggingProcessResult;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.TaggingRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.process.TaggingProcessManager;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.rest.dto.TaggingRequestDto;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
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
@RequestMapping("/api/tagging-rule/process-tagging")
@RequiredArgsConstructor
public class TaggingController {

    private final TaggingProcessApi taggingProcessApi;
    private final TaggingProcessManager taggingProcessManager;
    private final UserSearchService userSearchService;

    /**
     * Only callers holding one of the three listed roles may start a process. The response carries
     * just the new process id, and the result is fetched later by that id.
     */
    @PostMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto tagObjects(@RequestBody TaggingRequestDto taggingRequestDto) {
        log.debug("POST /api/tagging-rule/process-tagging Request Body= {}", taggingRequestDto);
        // The user's name, technical id and organization id go into the request so the process is
        // attributed to and scoped by the caller.
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // Requests from this endpoint are always non-batch. The flag is the last positional
        // argument of TaggingRequest.create, so keep that argument order when editing.
        boolean batchMode = false;
        StartTaggingProcessResult startTaggingProcessResult = taggingProcessApi.tagObjects(
            TaggingRequest.create(taggingRequestDto.getTaggingRuleIds(),
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                taggingRequestDto.isSkipInitialSynchronization(),
                batchMode)
        );
        return ResponseDto.create()
            .data(startTaggingProcessResult.getTaggingProcessId())
            .message("Tagging process was successfully started");
    }

    @GetMapping(
        path = "/results/available",
        produces = APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIdsOfAvailableTransportProcessResultsInRuntime() {
        log.debug("GET /api/tagging-rule/process-tagging/results/available");
        // Passing the caller's organization id to the manager limits the listed ids to processes
        // of that organization.
        return ResponseDto.create().data(
            taggingProcessManager.getIdsOfTaggingProcessesInRuntime(userSearchService.retrieveOrganizationId())
        );
    }

    @GetMapping(
        path = "/result/{taggingProcessId}"
    )
    public ResponseDto getProcessTaggingResult(@PathVariable("taggingProcessId") String taggingProcessId) {
        log.debug("GET /api/tagging-rule/process-tagging/result/{}", taggingProcessId);
        // The organization id and the false batch flag travel with the process id, so the lookup
        // is made within the caller's organization.
        String organizationId = userSearchService.retrieveOrganizationId();
        boolean batchMode = false;
        return ResponseDto.create().data(
            taggingProcessManager.getTaggingProcess(taggingProcessId, organizationId, batchMode)
        );
    }

}
