/*
 * Exposes the transport REST API under /api: searching and reading transports, changing their
 * status, starting import, rollback and completion processes, reading and saving transport
 * configurations, comparing item versions and streaming reports. Most write endpoints follow one
 * order: log the call, hand the transport, batch or landscape id to LandscapeAccessValidator for
 * the named operation, read the current user and organization from UserSearchService, then
 * delegate to a service and wrap the result in a ResponseDto. Long-running work returns a request
 * id right away, and the client polls the result endpoints, which read from
 * TransportProcessManager or a Hazelcast map. Every lookup passes the caller's organization id, so
 * data is scoped to that organization.
 */
package com.garravan.irt.devops.transport.rest;

import com.garravan.integration.directory.dto.Condition;
import com.garravan.irt.common.dto.request.TransportFilterRequest;
import com.garravan.irt.common.dto.request.UpdateTransportStatusRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PropertyServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.util.ProIcoParser;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TransportDeletionService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.TransportService;
import com.garravan.irt.devops.transport.TransportStatusTransitionService;
import com.garravan.irt.devops.transport.cpi.designguidelines.DesignGuidelinesService;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.CreateTransportResult;
import com.garravan.irt.devops.transport.diff.ComparisonMode;
import com.garravan.irt.devops.transport.diff.TransportItemComparisonService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.dto.request.CreateTransportWithLatestVersionsRequest;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.dto.request.SaveTransportConfigurationRequest;
import com.garravan.irt.devops.transport.dto.request.SkipImportRequest;
import com.garravan.irt.devops.transport.dto.response.GetStoredTransportConfigurationResponse;
import com.garravan.irt.devops.transport.pro.ObjectChangesOverviewService;
import com.garravan.irt.devops.transport.scheduledimport.ScheduledImportService;
import com.garravan.irt.devops.transport.scheduledimport.dto.ScheduledImportEnableResponse;
import com.garravan.irt.devops.transport.scheduledimport.exception.ScheduledImportException;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationServiceLocator;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.batchupdate.BatchUpdateTransportConfigurationsService;
import com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto.BatchTransportConfigurationUpdateRequest;
import com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto.BatchTransportConfigurationUpdateResult;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.TransportConfigurationPropertiesReportExportService;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchRollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteBatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteTransportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.RollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartMultipleTransportProcessesResult;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartSingleTransportProcessResult;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.CpiTransportService;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessManager;
import com.garravan.irt.devops.transport.validation.TransportValidationService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;
import com.garravan.irt.rest.response.GetTransportsByFilterResponse;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static com.garravan.irt.framework.util.AuthorizationUtils.isAuthorityGranted;

/**
 * A Spring REST controller whose handlers only check access, pick arguments and delegate; it holds
 * no mutable state of its own, so the singleton bean can serve concurrent requests through its
 * final collaborator fields.
 */
@RestController
@RequestMapping("/api")
@Slf4j
public class TransportController {

    private final TransportSearchService transportSearchService;

    private final TransportService transportService;

    private final TransportConfigurationServiceLocator transportConfigurationServiceLocator;

    private final TransportDeletionService transportDeletionService;

    private final TransportValidationService transportValidationService;

    private final TransportStatusTransitionService transportStatusTransitionService;

    private final TicketStatusTransitionService ticketStatusTransitionService;

    private final LandscapeSearchService landscapeSearchService;

    private final LandscapeAccessValidator landscapeAccessValidator;

    private final TransportConfigurationSimpleService transportConfigurationSimpleService;

    private final CpiTransportService cpiTransportService;

    private final UserSearchService userSearchService;

    private final PropertyServiceFacade propertyServiceFacade;

    private final CreateTransportsProcessApi createTransportsProcessApi;

    private final ObjectChangesOverviewService objectChangesOverviewService;

    private final TransportItemComparisonService transportItemComparisonService;

    /**
     * Starts import, rollback and completion processes; each call returns the ids of the
     * registered processes, which clients later look up through transportProcessManager.
     */
    private final StartTransportProcessApi startTransportProcessApi;

    private final TransportConfigurationPropertiesReportExportService transportConfigurationPropertiesReportExportService;

    private final BatchUpdateTransportConfigurationsService batchUpdateTransportConfigurationsService;

    /**
     * Serves both the list of process ids in runtime for an organization and the single-process
     * lookup behind the start-transport result endpoint.
     */
    private final TransportProcessManager transportProcessManager;

    /**
     * Camel producer used only by the CTS sync endpoint to send headers to the
     * direct:syncCtsTransportEntriesEntryPoint route.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Used only to read the distributed map "createTransportResultMap", where results of transport
     * creation are looked up by request id.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Enables or disables scheduled import for lists of transports; both endpoints pass batch mode
     * false.
     */
    private final ScheduledImportService scheduledImportService;

    private final DesignGuidelinesService designGuidelinesService;

    /**
     * Constructor injection of every collaborator; the parameter order differs from the field
     * order in places (createTransportsProcessApi comes before propertyServiceFacade), but each
     * field is assigned by name, so reordering parameters is harmless as long as the body stays in
     * step.
     */
    public TransportController(TransportSearchService transportSearchService,
                               TransportService transportService,
                               TransportConfigurationServiceLocator transportConfigurationServiceLocator,
                               TransportDeletionService transportDeletionService,
                               TransportValidationService transportValidationService, TransportStatusTransitionService transportStatusTransitionService, TicketStatusTransitionService ticketStatusTransitionService,
                               LandscapeSearchService landscapeSearchService,
                               LandscapeAccessValidator landscapeAccessValidator,
                               TransportConfigurationSimpleService transportConfigurationSimpleService,
                               CpiTransportService cpiTransportService,
                               UserSearchService userSearchService,
                               CreateTransportsProcessApi createTransportsProcessApi,
                               PropertyServiceFacade propertyServiceFacade,
                               ObjectChangesOverviewService objectChangesOverviewService,
                               TransportItemComparisonService transportItemComparisonService,
                               StartTransportProcessApi startTransportProcessApi,
                               TransportConfigurationPropertiesReportExportService transportConfigurationPropertiesReportExportService,
                               BatchUpdateTransportConfigurationsService batchUpdateTransportConfigurationsService,
                               TransportProcessManager transportProcessManager,
                               ProducerTemplate producerTemplate,
                               HazelcastInstance hazelcastInstance,
                               ScheduledImportService scheduledImportService,
                               DesignGuidelinesService designGuidelinesService) {
        this.transportSearchService = transportSearchService;
        this.transportService = transportService;
        this.transportConfigurationServiceLocator = transportConfigurationServiceLocator;
        this.transportDeletionService = transportDeletionService;
        this.transportValidationService = transportValidationService;
        this.transportStatusTransitionService = transportStatusTransitionService;
        this.ticketStatusTransitionService = ticketStatusTransitionService;
        this.landscapeSearchService = landscapeSearchService;
        this.landscapeAccessValidator = landscapeAccessValidator;
        this.transportConfigurationSimpleService = transportConfigurationSimpleService;
        this.cpiTransportService = cpiTransportService;
        this.userSearchService = userSearchService;
        this.createTransportsProcessApi = createTransportsProcessApi;
        this.propertyServiceFacade = propertyServiceFacade;
        this.objectChangesOverviewService = objectChangesOverviewService;
        this.transportItemComparisonService = transportItemComparisonService;
        this.startTransportProcessApi = startTransportProcessApi;
        this.transportConfigurationPropertiesReportExportService = transportConfigurationPropertiesReportExportService;
        this.batchUpdateTransportConfigurationsService = batchUpdateTransportConfigurationsService;
        this.transportProcessManager = transportProcessManager;
        this.producerTemplate = producerTemplate;
        this.hazelcastInstance = hazelcastInstance;
        this.scheduledImportService = scheduledImportService;
        this.designGuidelinesService = designGuidelinesService;
    }

    /**
     * Returns transports that match the posted filter, limited to the caller's organization, plus
     * two role flags the client can use to show or hide actions.
     */
    @PostMapping(value = "/transports/filter", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllTransportsByFilter(@RequestBody TransportFilterRequest transportFilterRequest) {
        log.debug("POST /api/transports/filter");
        // Kept false here so the search runs in its non-batch mode; the same flag is passed as a
        // named local for readability.
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId();

        GetTransportsByFilterResponse getTransportsByFilterResponse = transportSearchService.retrieveTransportsByFilter(transportFilterRequest, organizationId, batchMode);
        // The flags are computed from the caller's granted authorities: for a user holding only
        // ROLE_IRTDevOpsManager, adminOrDevOpsOperator is true and adminOrDevOpsConfigurator is
        // false; ROLE_IRTAdmin makes both true.
        return ResponseDto.create()
                .data(getTransportsByFilterResponse)
                .customProperty("adminOrDevOpsOperator", isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsOperator") || isAuthorityGranted("ROLE_IRTDevOpsManager"))
                .customProperty("adminOrDevOpsConfigurator", isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));
    }

    /**
     * Lists transports awaiting approval from the caller, matched by the caller's email within the
     * caller's organization.
     */
    @GetMapping(value = "/transports/filter/current-user-approvals", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTransportsThatRequireApprovalFromCurrentUser() {
        log.debug("GET /api/transports/filter/current-user-approvals");

        // The first argument is passed as null; the user is identified by email here, unlike the
        // next endpoint, which uses the technical id.
        List<Transport> transports = transportSearchService.getTransportsThatRequireApprovalFromCurrentUser(
                null,
                userSearchService.retrieveCurrentUserEmail(),
                userSearchService.retrieveOrganizationId()
        );

        return ResponseDto.create()
                .data(transports)
                .customProperty("adminOrDevOpsOperator", isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsOperator") || isAuthorityGranted("ROLE_IRTDevOpsManager"))
                .customProperty("adminOrDevOpsConfigurator", isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));
    }

    /**
     * Lists transports where the caller can take the next action, using the current user's
     * technical id and organization id.
     */
    @GetMapping(value = "/transports/filter/current-user-actions", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTransportsThatHaveNextActionAvailableForCurrentUser() {
        log.debug("GET /api/transports/filter/current-user-actions");

        // Read once and reused so both ids come from the same user object rather than two separate
        // lookups.
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

        List<Transport> transports = transportSearchService.getTransportsThatHaveNextActionAvailableForCurrentUser(
                null,
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId()
        );

        return ResponseDto.create()
                .data(transports)
                .customProperty("adminOrDevOpsOperator", isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsOperator") || isAuthorityGranted("ROLE_IRTDevOpsManager"))
                .customProperty("adminOrDevOpsConfigurator", isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));
    }

    /**
     * Returns the ids of transport processes that TransportProcessManager currently holds in
     * runtime for the caller's organization; clients can use them to decide which results the
     * start-transport result endpoint can still serve.
     */
    @GetMapping(value = "/transport/results/available", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIdsOfAvailableTransportProcessResultsInRuntime() {
        log.debug("GET /api/transport/results/available");
        return ResponseDto.create().data(transportProcessManager.getIdsOfTransportProcessesInRuntime(userSearchService.retrieveOrganizationId()));
    }

    @PutMapping(value = "/transport/{id}/update-status", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateTransportStatus(
            @PathVariable("id") String id,
            @RequestBody UpdateTransportStatusRequest updateTransportStatusRequest
    ) {
        log.debug("PUT /api/transport/{}/update-status. Body: {}", id, updateTransportStatusRequest);

        // Access check runs before any state change; its return value is not used, so it can only
        // stop the request by throwing.
        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.UPDATE_TRANSPORT_STATUS, id);

        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

        // The service reports success as a boolean rather than throwing, so the controller turns a
        // false result into an ApplicationException below.
        boolean updatedSuccessfully = transportStatusTransitionService.updateTransportStatus(
                id,
                updateTransportStatusRequest,
                currentUser.getOrganizationId(),
                currentUser.getTechnicalId(),
                currentUser.getName(),
                false
        );

        if (updatedSuccessfully) {
            return ResponseDto.create().message("Transport Status was successfully changed");
        }
        // Reached only when the service returned false; the message points the user to the
        // transport page, where the validation errors are shown.
        throw new ApplicationException("Transport Status was not updated because of the validation errors. You can see them on the Transport page");
    }

    /**
     * Makes the current user the active reviewer of the transport; landscape-item-id is optional
     * and is forwarded as null when absent.
     */
    @PutMapping(value = "/transport/{id}/assign-reviewer", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto assignReviewer(
            @PathVariable("id") String id,
            @RequestParam(value = "landscape-item-id", required = false) String landscapeItemId
    ) {
        log.debug("PUT /api/transport/{}/assign-reviewer?landscape-item-id={}", id, landscapeItemId);

        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.START_REVIEW, id);

        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

        transportStatusTransitionService.assignReviewer(
                id,
                landscapeItemId,
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId()
        );

        return ResponseDto.create().message("Current user was assigned as active reviewer for chosen transport");
    }

    /**
     * Asks the transport service to migrate passwords for the transport; configurators may call it
     * too, unlike most write endpoints in this controller.
     */
    @PostMapping(value = "/transport/{id}/migrate-passwords-if-possible", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto migratePasswordsIfPossible(@PathVariable("id") String id) {
        log.debug("POST /api/transport/{}/migrate-passwords-if-possible", id);

        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.MIGRATE_PASSWORDS, id);

        transportService.migratePasswordsIfPossible(id, userSearchService.retrieveOrganizationId(), userSearchService.retrieveCurrentUserName());

        return ResponseDto.create().message("Passwords were successfully migrated");
    }

    @PostMapping(value = "/transport/{id}/sync-cts-entries", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    @Deprecated
    public ResponseDto syncCtsTransportEntries(@PathVariable("id") String transportId) {
        log.debug("POST /api/transport/{}/sync-cts-entries", transportId);

        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.SYNC_CTS_TRANSPORT_ENTRIES, transportId);

        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

        // A fresh random UUID per call, returned to the client and also sent as the "requestId"
        // header so the route's work can be matched to this request.
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", currentUser.getOrganizationId());
        headers.put("currentUserName", currentUser.getName());
        // The "currentUserEmail" header carries the technical id, matching how other endpoints
        // pass getTechnicalId where an email-like identifier is expected.
        headers.put("currentUserEmail", currentUser.getTechnicalId());
        headers.put("transportId", transportId);

        // The body is null and all input travels in headers; ExchangePattern.InOnly means the
        // route is not expected to produce a reply for this call.
        producerTemplate.sendBodyAndHeaders("direct:syncCtsTransportEntriesEntryPoint", ExchangePattern.InOnly, null, headers);
        return ResponseDto.create().data(requestId).message("Transport entries were synchronized");
    }

    /**
     * Cancels active transports and prepares replacements built from the latest versions, then
     * starts creating them; the returned request id is the key for polling the create-transport
     * result endpoint.
     */
    @PostMapping(value = "/transport/create-with-latest-versions", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createTransportWithLatestVersions(@RequestBody CreateTransportWithLatestVersionsRequest createTransportWithLatestVersionsRequest) {
        log.debug("POST /api/transport/create-with-latest-versions. Request body: {}", createTransportWithLatestVersionsRequest);

        // Access is checked against the transport id carried in the request body, before any
        // cancellation takes place.
        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.CREATE_TRANSPORT_WITH_LATEST_VERSIONS, createTransportWithLatestVersionsRequest.getTransportId());
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

        // First step of two: this call produces the creation requests that the next call consumes,
        // so their order cannot be swapped.
        List<CreateTransportRequest> createTransportRequests = ticketStatusTransitionService.cancelActiveTransportsAndPrepareNewWithLatestVersionsForCreation(
                createTransportWithLatestVersionsRequest,
                currentUser.getOrganizationId(),
                currentUser.getName(),
                currentUser.getTechnicalId()
        );

        // Starts the creation process for the prepared requests and returns its request id;
        // results are later read from the Hazelcast map by that id.
        String startTransportsRequestId = createTransportsProcessApi.createTransports(
                createTransportRequests,
                currentUser.getOrganizationId(),
                currentUser.getName(),
                currentUser.getTechnicalId()
        );

        return ResponseDto.create().data(startTransportsRequestId).message("Creation of transport was successfully started");
    }

    /**
     * Returns one transport with links, plus permissions derived from roles, landscape access and
     * the landscape's replication setting, and two custom properties for the client.
     */
    @GetMapping(value = "/transport/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getTransportById(@PathVariable("id") String id) {
        log.debug("GET /api/transport/{}", id);

        String organizationId = userSearchService.retrieveOrganizationId();
        Transport transport = transportSearchService.getTransportByIdWithLinks(id, organizationId);
        // The organization property "transportCreatorCanApproveOwnTransports" decides whether the
        // client may let creators approve their own transports.
        Property property = propertyServiceFacade.getByOrganizationIdAndName(organizationId, "transportCreatorCanApproveOwnTransports", "true");
        boolean adminOrDevopsOperatorOrDevopsManager = isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsOperator") || isAuthorityGranted("ROLE_IRTDevOpsManager");
        boolean adminOrDevopsConfigurator = isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsConfigurator");

        // Access is checked on the id of the loaded transport, so the transport must be found
        // before permissions are built.
        boolean userCanWorkWithTransport = landscapeAccessValidator.checkIfUserCanWorkWithTransport(transport.getId());

        // Combines four inputs: a user with ROLE_IRTDevOpsConfigurator only, with landscape
        // access, on a landscape without replication, gets false, true, true and false as the
        // arguments.
        UserPermissions userPermissions = UserPermissions.initForTransport(
                adminOrDevopsOperatorOrDevopsManager,
                adminOrDevopsConfigurator,
                userCanWorkWithTransport,
                transport.getLandscape().isEnableReplication()
        );
        // The property value goes through Boolean.parseBoolean, so any value other than a
        // case-insensitive "true", including null, yields false.
        return ResponseDto.create()
                .data(transport)
                .userPermissions(userPermissions)
                .customProperty("currentUserEmail", userSearchService.retrieveCurrentUserEmail())
                .customProperty("transportCreatorCanApproveOwnTransports", Boolean.parseBoolean(property.getValue()));
    }

    /**
     * Triggers validation of the transport for the caller's organization and returns only a
     * message; errors are not returned here.
     */
    @PostMapping(value = "/transport/{id}/validate-transport", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto validateTransport(@PathVariable("id") String id) {
        log.debug("POST /api/transport/{}/validate-transport", id);

        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.VALIDATE_TRANSPORT, id);

        transportValidationService.validateTransport(id, userSearchService.retrieveOrganizationId(), false);

        return ResponseDto.create().message("Transport was validated");
    }

    /**
     * Starts an import process for one transport and returns the id of the registered process for
     * polling.
     */
    @PostMapping(value = "/transport/{transportId}/import", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto importTransport(
            @PathVariable String transportId,
            @RequestParam(required = false) boolean doNotActivateChangelist,
            @RequestParam(required = false) boolean suppressValidationWhenPossible
    ) {
        log.debug("POST /api/transport/{}/import?doNotActivateChangelists={}&suppressValidationWhenPossible={}", transportId, doNotActivateChangelist, suppressValidationWhenPossible);

        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.IMPORT_TRANSPORT, transportId);

        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

        // All user details are copied into the request object so the process can run after this
        // HTTP call has returned.
        StartSingleTransportProcessResult startImportResult = startTransportProcessApi.importTransport(ImportRequest.create(
                transportId,
                doNotActivateChangelist,
                suppressValidationWhenPossible,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
        ));

        // Only the registered process id is returned, which the client passes to the
        // start-transport result endpoint.
        return ResponseDto.create()
                .data(startImportResult.getRegisteredTransportProcessId())
                .message("Import process has been successfully started");
    }

    /**
     * Starts a rollback process for one transport and returns the id of the registered process.
     */
    @PostMapping(value = "/transport/{transportId}/rollback", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto rollbackTransport(@PathVariable String transportId) {
        log.debug("POST /api/transport/{}/rollback", transportId);

        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.ROLLBACK_TRANSPORT, transportId);

        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

        StartSingleTransportProcessResult startRollbackResult = startTransportProcessApi.rollbackTransport(RollbackRequest.create(
                transportId,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
        ));

        return ResponseDto.create()
                .data(startRollbackResult.getRegisteredTransportProcessId())
                .message("Rollback process has been successfully started");
    }

    /**
     * Starts completion for a single transport by reusing the multi-transport completion API with
     * a one-element list.
     */
    @PostMapping(value = "/transport/{transportId}/complete", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto completeTransport(@PathVariable String transportId) {
        log.debug("POST /api/transport/{}/complete", transportId);

        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.COMPLETE_TRANSPORT, transportId);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

        StartMultipleTransportProcessesResult startTransportCompletionResults = startTransportProcessApi.completeTransports(CompleteTransportRequest.create(
                Collections.singletonList(transportId),
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
        ));

        // Since exactly one transport id was sent, only the first registered process id is read
        // and returned.
        return ResponseDto.create()
                .data(startTransportCompletionResults.getRegisteredTransportProcessIds().get(0))
                .message("Transport completion process has been successfully started");
    }

    /**
     * Starts completion for all transports of a batch; access is checked by batch id, not by
     * individual transport ids.
     */
    @PostMapping(value = "/transports/complete-in-batch", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto completeBatchImport(@RequestParam String batchId) {
        log.debug("POST /api/transports/complete-in-batch?batchId={}", batchId);

        landscapeAccessValidator.validateByTransportBatchId(LandscapeAccessValidator.Operation.COMPLETE_BATCH_IMPORT, batchId);

        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

        StartMultipleTransportProcessesResult startTransportCompletionResults = startTransportProcessApi.completeBatchImport(CompleteBatchImportRequest.create(
                batchId,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
        ));

        // Unlike the single-transport endpoint, the whole list of registered process ids is
        // returned.
        return ResponseDto.create()
                .data(startTransportCompletionResults.getRegisteredTransportProcessIds())
                .message("Transport completion process has been successfully started");
    }

    /**
     * Starts imports for the listed transports as one batch; doNotActivateChangelist defaults to
     * false when absent.
     */
    @PostMapping(value = "/transports/import-in-batch", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto importTransportsInBatch(@RequestParam(required = false) boolean doNotActivateChangelist, @RequestBody List<String> transportIds) {
        log.debug("POST /api/transports/import-in-batch?doNotActivateChangelists={}. Body: {}", doNotActivateChangelist, transportIds);

        // Access is checked for the whole list in one call before any process is started.
        landscapeAccessValidator.validateByTransportIds(LandscapeAccessValidator.Operation.IMPORT_TRANSPORTS_IN_BATCH, transportIds);

        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

        StartMultipleTransportProcessesResult startBatchImportResult = startTransportProcessApi.importTransportsInBatch(BatchImportRequest.create(
                transportIds,
                doNotActivateChangelist,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
        ));

        // The full start result object is returned, not just the ids, so the client sees whatever
        // the API reports for each transport.
        return ResponseDto.create().data(startBatchImportResult).message("Transport processes were started");
    }

    /**
     * Starts rollback for every transport in a batch identified by batchId.
     */
    @PostMapping(value = "/transports/rollback-in-batch", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto rollbackTransportsInBatch(@RequestParam String batchId) {
        log.debug("POST /api/transports/rollback-in-batch?batchId={}", batchId);

        landscapeAccessValidator.validateByTransportBatchId(LandscapeAccessValidator.Operation.ROLLBACK_TRANSPORTS_IN_BATCH, batchId);

        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

        StartMultipleTransportProcessesResult startBatchRollbackResult = startTransportProcessApi.rollbackTransportsInBatch(BatchRollbackRequest.create(
                batchId,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
        ));

        // Returns the raw start result without a message, unlike the other start endpoints.
        return ResponseDto.create().data(startBatchRollbackResult);
    }

    /**
     * Marks the import of the transport named in the request body as skipped, recorded with the
     * current user's name and technical id.
     */
    @PostMapping(value = "/transport/skip-import", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto skipImport(@RequestBody SkipImportRequest skipImportRequest) {
        log.debug("POST /api/transport/skip-import. Body: {}", skipImportRequest);

        // The transport id for the access check comes from the request body, since the path
        // carries none.
        landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.SKIP_IMPORT, skipImportRequest.getTransportId());

        transportService.skipImport(
                skipImportRequest,
                userSearchService.retrieveOrganizationId(),
                userSearchService.retrieveCurrentUserName(),
                userSearchService.retrieveCurrentUserTechnicalId()
        );

        return ResponseDto.create().message("Import was successfully skipped");
    }

    /**
     * Polled by the client with a process id from one of the start endpoints to read the process
     * state held in runtime.
     */
    @GetMapping(value = "/transport/start-transport/result/{requestId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getTransportTrackedObjectsResult(@PathVariable("requestId") String requestId) {
        log.debug("GET /api/transport/start-transport/result/{}", requestId);

        // An absent process is turned into null so a single condition below covers both the
        // missing case and the wrong-organization case.
        TransportProcess transportProcess = transportProcessManager.getTransportProcess(requestId).orElse(null);
        // A process from another organization produces the same error as a missing one, so its
        // existence is not revealed to the caller.
        if (transportProcess == null || !userSearchService.retrieveOrganizationId().equals(transportProcess.getOrganizationId())) {
            throw new ApplicationException(
                    String.format(
                            "Can't find TransportProcess with requestId %s. " +
                                    "It's unexpected error. " +
                                    "Probably UI uses out-dated requestId. " +
                                    "One of the possible reasons is that the application was restarted while UI was trying to request runtime information about the transport.",
                            requestId
                    )
            );
        }

        return ResponseDto.create().data(transportProcess);
    }

    /**
     * Polled with the request id returned by createTransportWithLatestVersions; results are kept
     * in the Hazelcast map "createTransportResultMap".
     */
    @GetMapping(value = "/transport/create-transport/result/{requestId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getTransportCreationResult(@PathVariable("requestId") String requestId) {
        log.debug("GET /api/transport/create-transport/result/{}", requestId);

        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        CreateTransportResult createTransportResult = createTransportResultMap.get(requestId);
        // The result is returned only when it exists and belongs to the caller's organization;
        // otherwise the same error is thrown in both cases.
        if (createTransportResult != null && userSearchService.retrieveOrganizationId().equals(createTransportResult.getOrganizationId())) {
            return ResponseDto.create().data(createTransportResult);
        }

        throw new ApplicationException(String.format("Cannot find CreateTransportResult with requestId = %s", requestId));
    }

    /**
     * Returns the stored configuration of a transport item, marked editable only for users who
     * both can work with its landscape and hold the admin or configurator role.
     */
    @GetMapping(value = "/transport/transport-configuration-by-transport-item-id/{transportItemId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getTransportConfigurationByTransportItemId(@PathVariable("transportItemId") String transportItemId) {
        log.debug("GET /api/transport/transport-configuration-by-transport-item-id/{}", transportItemId);

        // Both true arguments switch on options of the service call whose meaning lies in that
        // service; the result must carry a landscape, since its id is read next.
        GetStoredTransportConfigurationResponse getStoredTransportConfigurationResponse = transportConfigurationSimpleService
                .getStoredTransportConfigurationByTransportItemIdAndMergeItWithRelatedTransportConfigurationIfNeeds(
                        transportItemId,
                        userSearchService.retrieveOrganizationId(),
                        true,
                        true
                );

        // Example: a configurator without access to the landscape gets editable false, and so does
        // an operator with access; both conditions must hold.
        boolean userCanManageTransportConfiguration = landscapeAccessValidator.checkIfUserCanWorkWithLandscape(getStoredTransportConfigurationResponse.getLandscape().getId())
                && (isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));

        return ResponseDto
                .create()
                .data(getStoredTransportConfigurationResponse)
                .editable(userCanManageTransportConfiguration);
    }

    /**
     * Returns the current configuration for one tracked object in a landscape; objectType is bound
     * from the path to the TrackedObjectType enum.
     */
    @GetMapping(value = "/transport/transport-configuration/{landscapeId}/{trackedObjectId}/{objectType}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getCurrentTransportConfiguration(
            @PathVariable("landscapeId") String landscapeId,
            @PathVariable("trackedObjectId") String trackedObjectId,
            @PathVariable("objectType") TrackedObjectType trackedObjectType
    ) {
        log.debug("GET /api/transport/transport-configuration/{}/{}/{}", landscapeId, trackedObjectId, trackedObjectType);

        String organizationId = userSearchService.retrieveOrganizationId();

        // Passwords are replaced with a stub, validation errors are not checked, and
        // related-object and current-target-value info are filled in, per the builder flags.
        CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                GetCurrentTransportConfigurationRequest.builder()
                        .organizationId(organizationId)
                        .landscapeId(landscapeId)
                        .trackedObjectId(trackedObjectId)
                        .trackedObjectType(trackedObjectType)
                        .replacePasswordsWithStub(true)
                        .checkValidationErrors(false)
                        .addLinksToValidationErrors(false)
                        .initRelatedObjectInfo(true)
                        .initCurrentTargetObjectsValueInfo(true)
                        .build()
        );

        // Same editability rule as the item-based endpoint, but checked on the landscape id from
        // the path.
        boolean userCanManageTransportConfiguration = landscapeAccessValidator.checkIfUserCanWorkWithLandscape(landscapeId)
                && (isAuthorityGranted("ROLE_IRTAdmin") || isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));

        return ResponseDto
                .create()
                .data(currentTransportConfiguration)
                .editable(userCanManageTransportConfiguration);
    }

    /**
     * Builds a changes overview for a source tracked object; compareWithTargetIfPossible defaults
     * to false when omitted, and sourceTransportItemId may be null.
     */
    @GetMapping(value = "/transport/transport-configuration/changes-overview", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getSourceObjectChangesOverview(
            @RequestParam(("landscapeId")) String landscapeId,
            @RequestParam(("sourceTrackedObjectId")) String sourceTrackedObjectId,
            @RequestParam(name = "sourceTransportItemId", required = false) String sourceTransportItemId,
            @RequestParam(name = "compareWithTargetIfPossible", required = false) boolean compareWithTargetIfPossible
    ) {
        log.debug("GET /api/transport/transport-configuration/changes-overview?landscapeId={}&sourceTrackedObjectId={}&sourceTransportItemId={}&compareWithTargetIfPossible={}", landscapeId, sourceTrackedObjectId, sourceTransportItemId, compareWithTargetIfPossible);

        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto
                .create()
                .data(objectChangesOverviewService.prepareObjectChangesOverview(
                        landscapeId,
                        sourceTrackedObjectId,
                        sourceTransportItemId,
                        organizationId,
                        compareWithTargetIfPossible,
                        false
                ));
    }

    /**
     * Builds a changes overview covering the objects of one transport, scoped to the caller's
     * organization.
     */
    @GetMapping(value = "/transport/{transportTechnicalId}/changes-overview", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getTransportObjectsChangesOverview(@PathVariable("transportTechnicalId") String transportTechnicalId) {
        log.debug("GET /api/transport/{}/changes-overview", transportTechnicalId);

        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto
                .create()
                .data(objectChangesOverviewService.prepareTransportObjectsChangesOverview(
                        transportTechnicalId,
                        organizationId,
                        false
                ));
    }

    /**
     * Downloads the transport's configuration parameters as a CSV byte array, with the file name
     * derived from the transport id.
     */
    @GetMapping(value = "/transport/{transportTechnicalId}/transport-configuration-parameters-report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildTransportConfigurationParametersReport(@PathVariable String transportTechnicalId, HttpServletResponse httpServletResponse) {
        log.debug("GET /api/transport/{}/transport-configuration-parameters-report", transportTechnicalId);
        String headerKey = "Content-Disposition";
        // For transport id "T1" the header becomes attachment;
        // filename="T1_configuration-parameters-report.csv".
        String headerValue = String.format("attachment; filename=\"%s_configuration-parameters-report.csv\"", transportTechnicalId);
        // The header is set before the body is returned, so it is sent with the response.
        httpServletResponse.setHeader(headerKey, headerValue);
        return transportConfigurationPropertiesReportExportService.exportToCsv(transportTechnicalId, userSearchService.retrieveOrganizationId());
    }

    /**
     * Returns the design guidelines the transport does not comply with, for the caller's
     * organization.
     */
    @GetMapping(value = "/transport/{transportTechnicalId}/design-guidelines", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto retrieveDesignGuidelines(@PathVariable String transportTechnicalId) {
        log.debug("GET /api/transport/{}/design-guidelines", transportTechnicalId);
        return ResponseDto.create().data(designGuidelinesService.retrieveNonCompliantDesignGuidelinesByTransportId(transportTechnicalId, userSearchService.retrieveOrganizationId()));

    }

    /**
     * Saves a configuration for one tracked object; only admins and configurators may call it.
     */
    @PutMapping(value = "/transport/transport-configuration/{landscapeId}/{trackedObjectId}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto saveTransportConfiguration(
            @PathVariable("landscapeId") String landscapeId,
            @PathVariable("trackedObjectId") String trackedObjectId,
            @RequestBody SaveTransportConfigurationRequest saveTransportConfigurationRequest
    ) {
        log.debug("PUT /api/transport/transport-configuration/{}/{}. Request body: {}", landscapeId, trackedObjectId, saveTransportConfigurationRequest);

        landscapeAccessValidator.validateByLandscapeId(LandscapeAccessValidator.Operation.SAVE_TRANSPORT_CONFIGURATION, landscapeId);

        String organizationId = userSearchService.retrieveOrganizationId();
        String currentUserName = userSearchService.retrieveCurrentUserName();

        // The landscape is loaded within the caller's organization so its platform can be checked
        // before anything is saved.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId);
        // Only CPI, PRO and API_MANAGEMENT landscapes pass; for any other platform an
        // ApplicationException is thrown and nothing is saved.
        if (!Platform.CPI.equals(landscape.getPlatform()) && !Platform.PRO.equals(landscape.getPlatform()) && !Platform.API_MANAGEMENT.equals(landscape.getPlatform())) {
            throw new ApplicationException(String.format("It is possible to get current Transport Configuration only for PRO, CPI and API Management systems. It is not implemented for %s", landscape.getPlatform()));
        }

        // The locator chooses the save path; the two true flags are forwarded unchanged, along
        // with the landscape item ids that the request asks to update.
        transportConfigurationServiceLocator.saveTransportConfiguration(
                landscapeId,
                trackedObjectId,
                saveTransportConfigurationRequest.getTransportConfigurationData(),
                saveTransportConfigurationRequest.getLandscapeItemIdsToUpdate(),
                true,
                true,
                organizationId,
                currentUserName
        );

        return ResponseDto.create().message("Transport Configuration was successfully saved");
    }

    /**
     * Applies a configuration parameters report uploaded as a multipart CSV to the landscape; in
     * preview mode the flag is forwarded so the service can report without applying.
     */
    @PutMapping(value = "/transport/transport-configuration/{landscapeId}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto batchUpdateTransportConfigurations(
            @PathVariable("landscapeId") String landscapeId,
            @RequestParam(name = "previewMode") boolean previewMode,
            @RequestPart("transportConfigurationParametersReport") MultipartFile transportConfigurationParametersReportFile
    ) throws IOException {
        log.info("PUT /api/transport/transport-configuration/{}", landscapeId);

        landscapeAccessValidator.validateByLandscapeId(LandscapeAccessValidator.Operation.BATCH_UPDATE_TRANSPORT_CONFIGURATIONS, landscapeId);

        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();

        // The uploaded file is read fully into memory with getBytes, which may throw IOException,
        // before the request object is built from it.
        BatchTransportConfigurationUpdateResult batchTransportConfigurationUpdateResult = batchUpdateTransportConfigurationsService.updateTransportConfigurations(
                BatchTransportConfigurationUpdateRequest.createFromParametersCsvReport(
                        transportConfigurationParametersReportFile.getBytes(),
                        landscapeId,
                        currentUser.getOrganizationId(),
                        currentUser.getTechnicalId(),
                        previewMode
                )
        );

        // Logged at info level before and after, so the time taken by a batch update can be read
        // from the logs.
        log.info("PUT /api/transport/transport-configuration/{} is completed", landscapeId);
        return ResponseDto.create().data(batchTransportConfigurationUpdateResult);
    }

    /**
     * Deletes the listed transports; only admins and DevOps managers may call it.
     */
    @DeleteMapping(value = "/transport", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsManager"})
    public ResponseDto deleteTransports(@RequestBody List<String> transportIds) {
        log.debug("DELETE /api/transport. Request body: {}", transportIds);

        // Every listed id is access-checked in one call before any deletion starts.
        landscapeAccessValidator.validateByTransportIds(LandscapeAccessValidator.Operation.DELETE_TRANSPORT, transportIds);

        transportDeletionService.deleteTransports(transportIds, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Chosen transports were successfully deleted");
    }

    /**
     * Runs a security content check for one transport item, after the access check for that item.
     */
    @PutMapping(value = "/transport/transport-item/{transportItemId}/check-security-content", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto checkSecurityContent(@PathVariable("transportItemId") String transportItemId) {
        log.debug("PUT /api/transport/transport-item/{}/check-security-content", transportItemId);

        landscapeAccessValidator.validateByTransportItemId(LandscapeAccessValidator.Operation.CHECK_SECURITY_CONTENT, transportItemId);

        transportService.checkSecurityContent(transportItemId, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Security content validation is processed");
    }

    /**
     * Compares versions of a transport item; mode defaults to PAYLOAD_DIFF, and the total time
     * taken is written to the debug log.
     */
    @GetMapping(value = "/transport/transport-item/{transportItemId}/compare-versions", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto compareVersions(@PathVariable("transportItemId") String transportItemId,
                                       @RequestParam(name = "mode", required = false , defaultValue = "PAYLOAD_DIFF") ComparisonMode comparisonMode) {
        log.debug("GET /api/transport/transport-item/{}/compare-versions?mode={}", transportItemId, comparisonMode);

        long startTime = System.currentTimeMillis();
        // No element names are passed in this mode; the result type depends on the comparison
        // mode, hence the plain Object.
        Object diffReport = transportItemComparisonService.compareObjects(new CompareObjectsRequest(transportItemId, comparisonMode, null),
                userSearchService.retrieveOrganizationId());
        log.debug("Comparison for GET /api/transport/transport-item/{}/compare-versions?mode={} completed and took {} ms in total",
                transportItemId, comparisonMode, System.currentTimeMillis() - startTime);
        return ResponseDto.create().data(diffReport);
    }

    /**
     * Compares only the named iFlow elements, always in BPMN_VIEWER_DIFF mode; the element names
     * arrive as a set, so duplicates in the body collapse to one.
     */
    @PostMapping(value = "/transport/transport-item/{transportItemId}/compare-simplified-iflows-parts", consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto compareSimplifiedIFlowsParts(@PathVariable("transportItemId") String transportItemId, @RequestBody Set<String> elementNames) {
        log.debug("GET /api/transport/transport-item/{}/compare-simplified-iflows-parts. Request body: {}", transportItemId, elementNames);

        Object comparisonResult = transportItemComparisonService.compareObjects(new CompareObjectsRequest(transportItemId, ComparisonMode.BPMN_VIEWER_DIFF, elementNames),
                userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(comparisonResult);
    }

    /**
     * Streams the BPMN payload of an iFlow item as a text attachment named iflow.txt; new-version
     * chooses which version is read.
     */
    @GetMapping(value = "/transport/transport-item/{transportItemId}/iflow-bpmn-payloads", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void getIflowBpmnPayloads(
            @PathVariable("transportItemId") String transportItemId,
            @RequestParam("new-version") boolean newVersion,
            HttpServletResponse httpServletResponse
    ) throws IOException {
        log.debug("GET /api/transport/transport-item/{}/iflow-bpmn-payloads?new-version={}", transportItemId, newVersion);

        byte[] payload = cpiTransportService.getIFlowBpmnPayload(transportItemId, newVersion, userSearchService.retrieveOrganizationId());

        String contentDisposition = String.format("attachment; filename=\"%s\"", "iflow.txt");
        String contentType = "text/plain;charset=UTF-8";
        // Headers are added before anything is written to the output stream, since writing the
        // body can commit the response.
        httpServletResponse.addHeader("Content-Type", contentType);
        httpServletResponse.addHeader("Content-Disposition", contentDisposition);

        // Copies the whole payload to the servlet output stream; the method returns void because
        // the body is written directly.
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }

    /**
     * Downloads a message mapping diff report whose file name and content come from the comparison
     * service.
     */
    @GetMapping(value = "/transport/transport-items/{transportItemId}/reports/message-mappings-diff-report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getMessageMappingsComparisonReportByiFlows(@PathVariable("transportItemId") String transportItemId, HttpServletResponse httpServletResponse)
            throws IOException {
        // In MESSAGE_MAPPING_DIFF mode the result is cast to a pair: the left side holds the file
        // name, the right side the report bytes in a ByteArrayOutputStream.
        MutablePair<String, ByteArrayOutputStream> diffReport = (MutablePair<String, ByteArrayOutputStream>) transportItemComparisonService.compareObjects(
                new CompareObjectsRequest(transportItemId, ComparisonMode.MESSAGE_MAPPING_DIFF),
                userSearchService.retrieveOrganizationId()
        );

        // The stream is closed in the finally block, so it is closed even if setting the header
        // throws.
        try {
            String headerKey = "Content-Disposition";
            String headerValue = String.format("attachment; filename=\"%s\"", diffReport.left);
            httpServletResponse.setHeader(headerKey, headerValue);

            return diffReport.right.toByteArray();
        } finally {
            diffReport.right.close();
        }
    }

    /**
     * Turns a posted Condition into its string form with ProIcoParser; no service, access check or
     * organization is involved.
     */
    @PostMapping(value = "/transport/transport-configuration/parse-condition", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto parseCondition(@RequestBody Condition condition) {
        log.debug("POST /api/transport/transport-configuration/parse-condition. Request body: {}", condition);

        String parsedCondition = ProIcoParser.parseCondition(condition);

        return ResponseDto.create().data(parsedCondition);
    }

    /**
     * Turns on scheduled import for the listed transports and returns the service's response.
     */
    @PutMapping(value = "/transports/enable-scheduled-import")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto enableScheduledImportForTransports(@RequestBody List<String> transportIds) throws ScheduledImportException {
        log.info("PUT /api/transports/enable-scheduled-import Request body: {}", transportIds);
        boolean batchMode = false;
        // Each id is checked one at a time in list order; if a check throws, later ids are not
        // checked and the service is never called.
        transportIds.forEach(
                transportId -> landscapeAccessValidator.validateByTransportId(
                        LandscapeAccessValidator.Operation.ENABLE_SCHEDULED_IMPORT_FOR_TRANSPORT,
                        transportId
                )
        );
        // Called only after all ids passed the check, with the caller's technical id and
        // organization.
        ScheduledImportEnableResponse scheduledImportEnableResponse = scheduledImportService.enableScheduledImportForTransports(
                transportIds,
                userSearchService.retrieveCurrentUserTechnicalId(),
                userSearchService.retrieveOrganizationId(),
                batchMode
        );
        return ResponseDto.create().data(scheduledImportEnableResponse);
    }

    /**
     * Turns off scheduled import for the listed transports; nothing is returned, so the response
     * has no body.
     */
    @PutMapping(value = "/transports/disable-scheduled-import")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public void disableScheduledImportForTransports(@RequestBody List<String> transportIds) throws ScheduledImportException {
        log.info("PUT /api/transports/disable-scheduled-import Request body: {}", transportIds);
        boolean batchMode = false;
        // Same per-id access check as enabling, so the service is reached only once every id has
        // passed.
        transportIds.forEach(
                transportId -> landscapeAccessValidator.validateByTransportId(
                        LandscapeAccessValidator.Operation.DISABLE_SCHEDULED_IMPORT_FOR_TRANSPORT,
                        transportId
                )
        );
        scheduledImportService.disableScheduledImportForTransports(
                transportIds,
                userSearchService.retrieveCurrentUserTechnicalId(),
                userSearchService.retrieveOrganizationId(),
                batchMode
        );
    }
}
