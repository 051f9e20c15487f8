/*
 * REST endpoints under /api/iflow-documentation for reading, generating and tracking AI
 * documentation per agent and tracked object. Each handler first resolves the organization id from
 * the current user through UserSearchService and passes it on, so clients never send it.
 * Documentation reads, generation, configuration status and statistics go to
 * IflowDocumentationService. Previewing and cancelling in-progress work go to
 * IflowContentBatchCancellationService.
 */
package com.garravan.irt.ai.infrastructure.rest;

import com.garravan.irt.ai.application.batch.service.IflowContentBatchCancellationService;
import com.garravan.irt.ai.application.documentation.IflowDocumentationService;
import com.garravan.irt.ai.infrastructure.documentation.dto.GenerateDocumentationRequest;
import com.garravan.irt.ai.infrastructure.rest.dto.IflowDocumentationResponse;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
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
@RequestMapping("/api/iflow-documentation")
@RequiredArgsConstructor
public class IflowDocumentationController {

    private final IflowDocumentationService iflowDocumentationService;
    private final IflowContentBatchCancellationService iflowContentBatchCancellationService;
    private final UserSearchService userSearchService;


    /**
     * Both ids come from the path; the organization comes from the caller, so a lookup is always
     * scoped to the caller's organization.
     */
    @GetMapping("/agents/{agentId}/trackedObjectIds/{trackedObjectId}/documentation")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getDocumentation(@PathVariable String agentId, @PathVariable String trackedObjectId) {
        String organizationId = userSearchService.retrieveOrganizationId();
        // The returned IflowDocumentation is mapped to IflowDocumentationResponse before it is
        // sent.
        IflowDocumentation iflowDocumentation = iflowDocumentationService.getDocumentation(trackedObjectId, agentId, organizationId);
        return ResponseDto.create().data(IflowDocumentationResponse.from(iflowDocumentation));
    }

    @PostMapping(path = "/generate", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public void generateDocumentation(@Valid @RequestBody GenerateDocumentationRequest generateDocumentationRequest) {
        log.debug("POST /api/iflow-documentation/generate, body={}", generateDocumentationRequest);

        // Passed as false, so this endpoint always calls the service in non-batch mode.
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId();
        // Rebuilds the request, copying trackedObjectId, agentId and forceRegeneration from the
        // client and fixing the last two components to true whatever the client sent.
        GenerateDocumentationRequest request = new GenerateDocumentationRequest(
            generateDocumentationRequest.trackedObjectId(),
            generateDocumentationRequest.agentId(),
            generateDocumentationRequest.forceRegeneration(),
            true,
            true
        );
        iflowDocumentationService.generateAndStoreDocumentation(request, organizationId, batchMode);
    }

    @GetMapping(path = "/configuration-status", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto isAiConfigured() {
        log.debug("GET /api/iflow-documentation/configuration-status");
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(iflowDocumentationService.isAiConfigured(organizationId));
    }

    @GetMapping(path = "/stats/{agentId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getStats(@PathVariable String agentId) {
        log.debug("GET /api/iflow-documentation/stats/{}", agentId);
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(iflowDocumentationService.getStats(agentId, organizationId));
    }

    @GetMapping(path = "/stats/{agentId}/failed", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getFailedDocumentations(@PathVariable String agentId) {
        log.debug("GET /api/iflow-documentation/stats/{}/failed", agentId);
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(iflowDocumentationService.getFailedDocumentations(agentId, organizationId));
    }

    @GetMapping(path = "/agents/{agentId}/in-progress-documentation", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto previewDisableImpact(@PathVariable String agentId) {
        log.debug("GET /api/iflow-documentation/agents/{}/in-progress-documentation", agentId);
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(
            iflowContentBatchCancellationService.previewDisableImpact(agentId, organizationId, false)
        );
    }

    @PostMapping(path = "/agents/{agentId}/in-progress-documentation/cancel", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public void cancelInProgressDocumentation(@PathVariable String agentId) {
        log.debug("POST /api/iflow-documentation/agents/{}/in-progress-documentation/cancel", agentId);
        String organizationId = userSearchService.retrieveOrganizationId();
        iflowContentBatchCancellationService.cancelInProgressDocumentation(agentId, organizationId, false);
    }

}
