/*
 * Exposes two REST endpoints under /api/mig. The PUT endpoint starts an
 * enable-all-segments-and-fields process for a named object and agent on behalf of the current
 * user, then returns the new process id. The GET endpoint returns the cached process for that id,
 * but only if it belongs to the caller's organization.
 */
package com.garravan.irt.changetracking.migupdateprocess.rest;

import com.garravan.irt.changetracking.migupdateprocess.api.MessageImplementationGuidelineUpdateProcessApi;
import com.garravan.irt.changetracking.migupdateprocess.api.dto.MigUpdateRequest;
import com.garravan.irt.changetracking.migupdateprocess.api.dto.StartMigUpdateProcessResult;
import com.garravan.irt.changetracking.migupdateprocess.process.MigUpdateProcessManager;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/mig")
@RequiredArgsConstructor
public class MigUpdateController {

    private final MessageImplementationGuidelineUpdateProcessApi messageImplementationGuidelineUpdateProcessApi;
    private final MigUpdateProcessManager migUpdateProcessManager;
    private final UserSearchService userSearchService;

    @PutMapping(
        value = "/{objectName}/agent/{agentId}/enable-all-segments",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto activateAllSegmentsAndFields(@PathVariable String objectName, @PathVariable String agentId) {
        log.debug("PUT /api/mig/{}/agent/{}/enable-all-segments", objectName, agentId);
        // The user's name, technical id and organization id all come from the current user rather
        // than from the request. This ties the process to the caller's organization.
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // Requests from this endpoint always run with batchMode false.
        boolean batchMode = false;
        StartMigUpdateProcessResult startMigUpdateProcessResult = messageImplementationGuidelineUpdateProcessApi.enableAllSegmentsAndFields(
            MigUpdateRequest.create(objectName, currentUser.getName(), currentUser.getTechnicalId(),
                agentId, currentUser.getOrganizationId(), batchMode)
        );
        // The returned process id is the value clients pass to the result endpoint below.
        return ResponseDto.create()
            .data(startMigUpdateProcessResult.getMigUpdateProcessId())
            .message("Mig update all elements was successfully started");
    }

    @GetMapping(
        path = "/enable-all-segments/result/{migUpdateProcessId}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto getAllSegmentsAndFieldsResult(@PathVariable("migUpdateProcessId") String migUpdateProcessId) {
        log.debug("GET /api/mig/enable-all-segments/result/{}", migUpdateProcessId);
        // The organization is taken from the current user, so an id belonging to another
        // organization fails as if it did not exist.
        String organizationId = userSearchService.retrieveOrganizationId();
        boolean batchMode = false;
        return ResponseDto.create()
            .data(migUpdateProcessManager.getMigUpdateProcess(migUpdateProcessId, organizationId, batchMode));
    }
}
