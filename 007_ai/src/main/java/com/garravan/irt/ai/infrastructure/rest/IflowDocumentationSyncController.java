/*
 * REST endpoints under /api/ai/iflow-documentation-embeddings/sync that start a documentation
 * sync, poll its result and request cancellation. Starting returns a process id; polling and
 * cancelling take that id, load the shared process context from
 * IflowDocumentationSyncProcessManager and check that it belongs to the caller's organization
 * before reading or changing it. A context from another organization is reported as a not-found
 * error.
 */
package com.garravan.irt.ai.infrastructure.rest;

import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncMode;
import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncProcessContext;
import com.garravan.irt.ai.infrastructure.documentation.sync.IflowDocumentationSyncProcessManager;
import com.garravan.irt.ai.infrastructure.documentation.sync.IflowDocumentationSyncStarter;
import com.garravan.irt.ai.infrastructure.rest.dto.IflowDocumentationSyncRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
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
@RequestMapping("/api/ai/iflow-documentation-embeddings/sync")
@RequiredArgsConstructor
public class IflowDocumentationSyncController {

    private final IflowDocumentationSyncStarter iflowDocumentationSyncStarter;
    private final IflowDocumentationSyncProcessManager iflowDocumentationSyncProcessManager;
    private final UserSearchService userSearchService;

    @PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ResponseDto sync(@Valid @RequestBody IflowDocumentationSyncRequest request) {
        log.debug("POST /api/ai/iflow-documentation-embeddings/sync agentId={}, syncMode={}", request.agentId(), request.syncMode());
        String organizationId = userSearchService.retrieveOrganizationId();
        // A missing sync mode defaults to BOTH.
        IflowDocumentationSyncMode syncMode = request.syncMode() != null ? request.syncMode() : IflowDocumentationSyncMode.BOTH;
        String processId = iflowDocumentationSyncStarter.start(request.agentId(), organizationId, syncMode);
        // The cost notice is sent for every started sync, whatever the mode.
        return ResponseDto.create()
            .data(processId)
            .message("Sync started. Force sync uses real-time OpenAI API calls which will be more expensive than batch processing.");
    }

    @GetMapping(path = "/result/{processId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSyncResult(@PathVariable String processId) {
        log.debug("GET /api/ai/iflow-documentation-embeddings/sync/result/{}", processId);
        String organizationId = userSearchService.retrieveOrganizationId();
        IflowDocumentationSyncProcessContext iflowDocumentationSyncProcessContext = iflowDocumentationSyncProcessManager.get(processId);
        // Must run before the context is returned, so callers never see another organization's
        // process.
        validateOrganizationAccess(organizationId, iflowDocumentationSyncProcessContext);
        return ResponseDto.create().data(iflowDocumentationSyncProcessContext);
    }

    @PostMapping(path = "/cancel/{processId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelSync(@PathVariable String processId) {
        log.debug("POST /api/ai/iflow-documentation-embeddings/sync/cancel/{}", processId);
        String organizationId = userSearchService.retrieveOrganizationId();
        IflowDocumentationSyncProcessContext iflowDocumentationSyncProcessContext = iflowDocumentationSyncProcessManager.get(processId);
        validateOrganizationAccess(organizationId, iflowDocumentationSyncProcessContext);
        // Only sets the flag on the shared context and records a progress line; the endpoint
        // returns without waiting for the sync to stop.
        iflowDocumentationSyncProcessContext.setCancelled(true);
        iflowDocumentationSyncProcessContext.logProgress("Cancellation requested by user.");
        return ResponseDto.create().message("Cancellation requested.");
    }

    private void validateOrganizationAccess(String organizationId, IflowDocumentationSyncProcessContext iflowDocumentationSyncProcessContext) {
        // The caller's organization is compared with the one stored in the context; a mismatch
        // throws an error naming the process's request id.
        if (!organizationId.equals(iflowDocumentationSyncProcessContext.getOrganizationId())) {
            throw new ApplicationException("Sync process not found: " + iflowDocumentationSyncProcessContext.getRequestId());
        }
    }

}
