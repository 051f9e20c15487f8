/*
 * Exposes business-entity data and starts changes to business entities over REST. Reads of partner
 * profiles, company profiles, subsidiaries, system types, type-system versions and communications
 * go straight to BusinessEntityService with the caller's organization id. So does system-type
 * creation. Create, delete and create-communications requests are handled differently. They are
 * stamped with the caller's name, technical id and organization by attachCurrentUserInfo, then
 * handed to BusinessEntityProcessApi, which returns a process id rather than a finished result.
 * That id is the key the /result/{processId} endpoint uses to fetch the process context from
 * BusinessEntityProcessManager. Every write endpoint requires one of ROLE_IRTAdmin,
 * ROLE_IRTConfigurator or ROLE_IRTDevOpsConfigurator. Read endpoints have no @Secured restriction.
 */
package com.garravan.irt.rest;

import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.b2b.businessentities.BusinessEntityService;
import com.garravan.irt.service.b2b.businessentities.api.AbstractBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.api.BusinessEntityProcessApi;
import com.garravan.irt.service.b2b.businessentities.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.businessentities.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.api.DeleteBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitiesData;
import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitySystemWithCommunications;
import com.garravan.irt.service.b2b.businessentities.dto.CreateSystemTypeRequest;
import com.garravan.irt.service.b2b.businessentities.dto.GetBusinessEntitiesCommunicationsRequest;
import com.garravan.irt.service.b2b.businessentities.process.BusinessEntityProcessManager;

import java.util.Arrays;
import java.util.List;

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

@RestController
@RequestMapping("/api/business-entities")
@Slf4j
@AllArgsConstructor
public class BusinessEntityController {

    /**
     * Starts the multi-step create and delete processes and returns their process ids.
     */
    private final BusinessEntityProcessApi businessEntityProcessApi;
    /**
     * Looks up the context of a started process by its id.
     */
    private final BusinessEntityProcessManager businessEntityProcessManager;
    /**
     * Handles direct reads and system-type creation, each scoped by organization id.
     */
    private final BusinessEntityService businessEntityService;
    /**
     * Supplies the caller's organization id and identity to every handler.
     */
    private final UserSearchService userSearchService;

    @GetMapping(path = "/agent/{agentId}/partner-profiles")
    public ResponseDto getPartnerProfilesData(@PathVariable String agentId) {
        log.debug("GET /api/business-entities/agent/{}/partner-profiles", agentId);

        BusinessEntitiesData businessEntitiesData = businessEntityService.getBusinessEntitiesData(
            agentId,
            Arrays.asList(TrackedObjectType.CLOUD_TRADING_PARTNER, TrackedObjectType.CLOUD_COMMUNICATION_PARTNER),
            userSearchService.retrieveOrganizationId()
        );

        return ResponseDto.create().data(businessEntitiesData);
    }

    @GetMapping(path = "/agent/{agentId}/company-and-subsidiaries")
    public ResponseDto getCompanyAndSubsidiariesData(@PathVariable String agentId) {
        log.debug("GET /api/business-entities/agent/{}/company-and-subsidiaries", agentId);

        BusinessEntitiesData businessEntitiesData = businessEntityService.getBusinessEntitiesData(
            agentId,
            Arrays.asList(TrackedObjectType.CLOUD_COMPANY_PROFILE, TrackedObjectType.CLOUD_SUBSIDIARY),
            userSearchService.retrieveOrganizationId()
        );

        return ResponseDto.create().data(businessEntitiesData);
    }

    @GetMapping(path = "/agent/{agentId}/system-types")
    public ResponseDto getSystemTypes(@PathVariable String agentId) {
        log.debug("GET /api/business-entities/agent/{}/system-types", agentId);

        List<SystemType> systemTypes = businessEntityService.getSystemTypes(agentId, userSearchService.retrieveOrganizationId());

        return ResponseDto.create().data(systemTypes);
    }

    @GetMapping(path = "/agent/{agentId}/type-system-versions/{typeSystem}")
    public ResponseDto getTypeSystemVersions(@PathVariable String agentId, @PathVariable String typeSystem) {
        log.debug("GET /api/business-entities/agent/{}/type-system-versions/{}", agentId, typeSystem);

        List<TypeSystemVersion> typeSystemVersions = businessEntityService.getTypeSystemVersions(agentId, typeSystem, userSearchService.retrieveOrganizationId());

        return ResponseDto.create().data(typeSystemVersions);
    }

    @PostMapping(path = "/communications")
    public ResponseDto getBusinessEntityCommunications(@RequestBody GetBusinessEntitiesCommunicationsRequest request) {
        log.debug("POST /api/business-entities/communications. Request body: {}", request);

        List<BusinessEntitySystemWithCommunications> response = businessEntityService.getBusinessEntityCommunications(request, userSearchService.retrieveOrganizationId());

        return ResponseDto.create().data(response);
    }

    @PostMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createBusinessEntity(@RequestBody CreateBusinessEntityWithComponentsRequest request) {
        log.debug("POST /api/business-entities. Request body: {}", request);

        // This must run before the process is started so the request already carries the caller's
        // identity and organization.
        attachCurrentUserInfo(request);
        String processId = businessEntityProcessApi.createBusinessEntity(request);

        return ResponseDto.create().data(processId).message("The creation process for Partner Profiles was successfully started.");
    }

    @DeleteMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto deleteTradingPartner(@RequestBody DeleteBusinessEntityRequest partnerProfileActionProcessRequest) {
        log.debug("DELETE /api/business-entities Request body: {}", partnerProfileActionProcessRequest);

        // As with creation, identity is attached before the process starts.
        attachCurrentUserInfo(partnerProfileActionProcessRequest);
        String processId = businessEntityProcessApi.deleteBusinessEntity(partnerProfileActionProcessRequest);

        return ResponseDto.create().data(processId).message("The deletion process for Partner Profiles was successfully started.");
    }

    @PostMapping(path = "/create-communications")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createNewCommunications(@RequestBody CreateCommunicationsBusinessEntityRequest request) {
        log.debug("POST /api/business-entities/create-communications. Request body: {}", request);

        attachCurrentUserInfo(request);
        String processId = businessEntityProcessApi.createCommunications(request);

        return ResponseDto.create().data(processId);
    }

    @PostMapping(path = "/system-type")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createSystemType(@RequestBody CreateSystemTypeRequest createSystemTypeRequest) {
        log.debug("POST /api/business-entities/system-type. Request body: {}", createSystemTypeRequest);

        // Unlike the process endpoints, this runs through BusinessEntityService directly and
        // returns the new system type's id at once.
        String systemTypeId = businessEntityService.createSystemType(createSystemTypeRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().data(systemTypeId).message("System Type created successfully");
    }

    @GetMapping(path = "/result/{processId}")
    public ResponseDto getBusinessEntityProcess(@PathVariable String processId) {
        log.debug("GET /api/business-entities/result/{}", processId);

        AbstractBusinessEntityProcessContext businessEntityProcessContext = businessEntityProcessManager.getBusinessEntityProcessContext(processId);
        return ResponseDto.create().data(businessEntityProcessContext);
    }

    /**
     * Overwrites the request's user name, technical id and organization id with the values of the
     * current caller. Any values the client put in those fields are replaced before the request
     * reaches the process API.
     */
    private void attachCurrentUserInfo(AbstractBusinessEntityRequest abstractBusinessEntityRequest) {
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        abstractBusinessEntityRequest.setCurrentUserName(currentUser.getName());
        abstractBusinessEntityRequest.setCurrentUserTechnicalId(currentUser.getTechnicalId());
        abstractBusinessEntityRequest.setOrganizationId(currentUser.getOrganizationId());
    }
}
