/*
 * Exposes the deployment process over REST: one call starts a deployment, one asks for a process
 * to be cancelled, and one reads a process's state. Both POST handlers look up the authorized user
 * and pass its name, technical id and organization id along with the request, so the action is
 * attributed to that user. The GET handler goes straight to the process manager and returns
 * whatever it holds for the given id.
 */
package com.garravan.irt.devops.operations.deployment.rest;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.progress.CancelProcessRequest;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.DeploymentProcessApi;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentProcessRequest;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.process.DeploymentProcessManager;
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

@RestController
@RequestMapping("/api/operations/deployment")
@Slf4j
@RequiredArgsConstructor
public class DeploymentController {

    /**
     * Used by both POST handlers; execute returns the id that the client later uses to read or
     * cancel the process.
     */
    private final DeploymentProcessApi deploymentProcessApi;
    /**
     * Read side only, used by the GET handler to load a process by id.
     */
    private final DeploymentProcessManager deploymentProcessManager;
    /**
     * Supplies the authorized user whose identity is attached to start and cancel requests.
     */
    private final UserSearchService userSearchService;

    /**
     * Limited to three roles; the id of the started process is returned in the data field of the
     * response.
     */
    @PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto processDeploymentOperation(@RequestBody DeploymentRequestDto request) {
        log.info("POST /api/operations/deployment, request body: {}", request);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // The request DTO is wrapped together with the caller's name, technical id and
        // organization id, and the last argument is passed as false.
        String processId = deploymentProcessApi.execute(
            new DeploymentProcessRequest(
                request, currentUser.getName(), currentUser.getTechnicalId(), currentUser.getOrganizationId(), false
            )
        );
        log.debug("POST /api/operations/deployment successfully finished, process {} was started", processId);
        return ResponseDto.create().data(processId);
    }

    /**
     * requestId is the id returned by the start call; the reply text says only that the request
     * was sent, not that the process has stopped.
     */
    @PostMapping(path = "/{requestId}/cancel", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelDeployment(@PathVariable String requestId) {
        log.info("POST /api/operations/deployment/{}/cancel", requestId);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // Cancellation is attributed to the current user in the same way as a start.
        deploymentProcessApi.cancel(new CancelProcessRequest(requestId, currentUser.getName(), currentUser.getTechnicalId(), currentUser.getOrganizationId()));
        return ResponseDto.create().message("Cancellation request is sent");
    }

    @GetMapping(path = "/{processId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getDeploymentProcess(@PathVariable("processId") String processId) {
        log.debug("GET /api/operations/deployment/{}", processId);
        DeploymentProcess deploymentProcess = deploymentProcessManager.getProcess(processId);
        return ResponseDto.create().data(deploymentProcess);
    }
}
