/*
 * Exposes REST endpoints that start and track agreement processes and that read B2B object data
 * for an agent. The activate, deactivate, update and delete endpoints all hand the same request
 * type to one action-process API, while creation goes to a separate creation API. Each start
 * endpoint first stamps the request with the caller's name, technical id and organization through
 * attachCurrentUserInfo. Start endpoints reply with only a process id, which the client then
 * passes to the matching result endpoint to read the process context. Starting requires one of
 * three roles; the read endpoints carry no role restriction here.
 */
package com.garravan.irt.rest.agreement;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.agreement.api.AgreementActionManagementProcessApi;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.process.AgreementActionProcessManager;
import com.garravan.irt.service.agreementcreation.api.AgreementCreationProcessApi;
import com.garravan.irt.service.agreementcreation.api.dto.AgreementCreationProcessRequest;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessContext;
import com.garravan.irt.service.agreementcreation.process.AgreementCreationProcessManager;
import com.garravan.irt.service.b2b.b2bobjects.B2BObjectsService;
import com.garravan.irt.service.b2b.b2bobjects.dto.B2BObjectsData;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for handling operations with Agreements.
 */
@Slf4j
@RestController
@RequestMapping("/api/agreements")
@AllArgsConstructor
public class AgreementController {

    /**
     * Source of the current caller and organization id, used both to stamp process requests and to
     * scope the B2B data lookup.
     */
    private final UserSearchService userSearchService;

    /**
     * Read side for action processes: returns the context of a process started through
     * agreementActionManagementProcessApi.
     */
    private final AgreementActionProcessManager agreementActionProcessManager;

    /**
     * Read side for creation processes, the counterpart of agreementActionProcessManager for ids
     * returned by /create.
     */
    private final AgreementCreationProcessManager agreementCreationProcessManager;

    /**
     * Start side for activate, deactivate, update and delete; each of those endpoints calls the
     * same method on it.
     */
    private final AgreementActionManagementProcessApi agreementActionManagementProcessApi;

    private final AgreementCreationProcessApi agreementCreationProcessApi;

    private final B2BObjectsService b2bObjectsService;

    /**
     * Returns progress of the Agreement process by its ID.
     *
     * @param processId ID of the process. It's returned as a data field in the following endpoints: POST `/api/agreements/activate`,
     *                  `/api/agreements/deactivate`, `/api/agreements/update`, DELETE `/api/agreements/delete`
     * @return Response DTO with object representing progress of the process
     */
    @GetMapping(path = "/result/{processId}")
    public ResponseDto getAgreementProcess(@PathVariable String processId) {

        log.debug("GET /api/agreements/result/{}", processId);

        // Looks the id up in the action manager only, so ids returned by /create must be read
        // through /create/result instead.
        AgreementActionProcessContext agreementActionProcessContext = agreementActionProcessManager
            .getAgreementActionProcessContext(processId);

        return ResponseDto.create()
            .data(agreementActionProcessContext);
    }

    /**
     * Activate Agreement
     *
     * @param agreementActionProcessRequest the request describing the Agreements to be processed
     * @return <b>process_id</b> in data
     */
    @PostMapping("/activate")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTConfigurator",
        "ROLE_IRTDevOpsConfigurator"
    })
    public ResponseDto activateAgreement(@RequestBody AgreementActionProcessRequest agreementActionProcessRequest) {

        log.debug("POST /api/agreements/activate Request body: {}", agreementActionProcessRequest);

        // Stamping happens before the run call so the started process carries the caller's
        // identity and organization, replacing any such values sent in the body.
        attachCurrentUserInfo(agreementActionProcessRequest);
        // Same call as in deactivate, update and delete; the endpoint adds no action type of its
        // own, so the four differ only in path, log text and reply message.
        String agreementActionProcessId = agreementActionManagementProcessApi.runAgreementActionProcess(agreementActionProcessRequest);

        // Replies as soon as the process is started; progress is then polled through GET
        // /result/{processId}.
        return ResponseDto.create()
            .data(agreementActionProcessId)
            .message("The activation process for Agreements was successfully started.");
    }

    /**
     * Deactivate Agreement.
     *
     * @param agreementActionProcessRequest the request describing the Agreements to be processed
     * @return <b>process_id</b> in data
     */
    @PostMapping("/deactivate")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTConfigurator",
        "ROLE_IRTDevOpsConfigurator"
    })
    public ResponseDto deactivateAgreement(@RequestBody AgreementActionProcessRequest agreementActionProcessRequest) {

        log.debug("POST /api/agreements/deactivate Request body: {}", agreementActionProcessRequest);

        attachCurrentUserInfo(agreementActionProcessRequest);
        String agreementActionProcessId = agreementActionManagementProcessApi.runAgreementActionProcess(agreementActionProcessRequest);

        return ResponseDto.create()
            .data(agreementActionProcessId)
            .message("The deactivation process for Agreements was successfully started.");
    }

    /**
     * Update Agreement
     *
     * @param agreementActionProcessRequest the request describing the Agreements to be processed
     * @return <b>process_id</b> in data
     */
    @PostMapping("/update")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTConfigurator",
        "ROLE_IRTDevOpsConfigurator"
    })
    public ResponseDto updateAgreement(@RequestBody AgreementActionProcessRequest agreementActionProcessRequest) {

        log.debug("POST /api/agreements/update Request body: {}", agreementActionProcessRequest);

        attachCurrentUserInfo(agreementActionProcessRequest);
        String agreementActionProcessId = agreementActionManagementProcessApi
            .runAgreementActionProcess(agreementActionProcessRequest);

        return ResponseDto.create()
            .data(agreementActionProcessId)
            .message("The update process for Agreements was successfully started.");

    }

    /**
     * Delete Agreement.
     *
     * @param agreementActionProcessRequest the request describing the Agreements to be processed
     * @return <b>process_id</b> in data
     */
    @DeleteMapping("/delete")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTConfigurator",
        "ROLE_IRTDevOpsConfigurator"
    })
    public ResponseDto deleteAgreement(@RequestBody AgreementActionProcessRequest agreementActionProcessRequest) {

        log.debug("POST /api/agreements/delete Request body: {}", agreementActionProcessRequest);

        // The request is read from the JSON body, as in the POST endpoints, even though this
        // mapping is a DELETE.
        attachCurrentUserInfo(agreementActionProcessRequest);
        String agreementActionProcessId = agreementActionManagementProcessApi
            .runAgreementActionProcess(agreementActionProcessRequest);

        return ResponseDto.create()
            .data(agreementActionProcessId)
            .message("The delete process for Agreements was successfully started.");
    }

    /**
     * Returns existing B2B objects and Agreements data for an Agent.
     *
     * @param agentId id of an Agent, whose data is being looked for
     * @return Response DTO with object <b>B2BObjectsData</b> in data field
     */
    @GetMapping(path = "/b2b-objects-data/{agentId}")
    public ResponseDto getB2BObjectsData(@PathVariable("agentId") String agentId) {

        log.debug("GET /api/agreements/b2b-objects-data/{}", agentId);

        // The organization id comes from the current session and is passed along with the agent
        // id, so the scope is not taken from the request.
        B2BObjectsData b2BObjectsData = b2bObjectsService.getB2BObjectsData(
            agentId,
            userSearchService.retrieveOrganizationId()
        );

        return ResponseDto.create()
            .data(b2BObjectsData);
    }

    /**
     * Create Agreement
     *
     * @param request the request describing the Agreement to be created
     * @return <b>process_id</b> in data
     */
    @PostMapping("/create")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTConfigurator",
        "ROLE_IRTDevOpsConfigurator"
    })
    public ResponseDto createAgreement(@RequestBody AgreementCreationProcessRequest request) {

        log.debug("POST /api/agreements/create. Request body: {}", request);

        // Accepted because the creation request shares the AbstractProcessRequest base with the
        // action request.
        attachCurrentUserInfo(request);

        // Returns a creation process id, which is read back through /create/result/{processId}
        // rather than /result.
        String agreementCreationProcessId = agreementCreationProcessApi.runAgreementCreationProcess(request);

        return ResponseDto.create()
            .data(agreementCreationProcessId)
            .message("The agreement creation process was successfully started.");
    }

    /**
     * Results of the Agreement create process
     *
     * @param processId The unique identifier of the Agreement create process
     * @return Response dto, where data is {@link AgreementCreationProcessContext}
     */
    @GetMapping(path = "/create/result/{processId}")
    public ResponseDto getAgreementCreationProcess(@PathVariable("processId") String processId) {

        log.debug("GET /api/agreements/create/result/{}", processId);

        // Read from the creation manager, not the action manager that /result uses.
        AgreementCreationProcessContext agreementCreationProcessContext = agreementCreationProcessManager
            .getAgreementCreationProcessContext(processId);

        return ResponseDto.create()
            .data(agreementCreationProcessContext);
    }

    /**
     * Copies the name, technical id and organization of the authenticated user onto any process
     * request, overwriting what the body held. Every endpoint that starts a process calls it
     * first.
     */
    private void attachCurrentUserInfo(AbstractProcessRequest request) {
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

        request.setCurrentUserName(currentUser.getName());
        request.setCurrentUserTechnicalId(currentUser.getTechnicalId());
        request.setOrganizationId(currentUser.getOrganizationId());
    }

}
