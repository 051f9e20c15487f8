/*
 * Exposes REST endpoints under /api/integration-suite-migration that read and change migration
 * data for the calling user's organization. Each handler logs its input and takes the organization
 * id from UserSearchService rather than from the request. It then delegates to the migration
 * service, the tracked-object search service or the iFlow configuration facade, and wraps the
 * result in a ResponseDto. Of the handlers here, only the custom-mapping update carries a @Secured
 * role check.
 */
package com.garravan.irt.devops.integrationsuitemigration.rest;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.integrationsuitemigration.IntegrationSuiteMigrationService;
import com.garravan.irt.devops.integrationsuitemigration.dto.CustomMappingData;
import com.garravan.irt.devops.integrationsuitemigration.dto.GetCustomMappingDataListRequest;
import com.garravan.irt.devops.integrationsuitemigration.dto.GetMigrationOverviewRequest;
import com.garravan.irt.devops.integrationsuitemigration.dto.IntegrationSuiteMigrationEntity;
import com.garravan.irt.devops.integrationsuitemigration.dto.SuggestAncestorsRequest;
import com.garravan.irt.devops.integrationsuitemigration.dto.UpdateCustomMappingsRequest;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Every route below extends the base path given here. All four collaborators are final fields set
 * once in the constructor, so handlers share no mutable state.
 */
@Slf4j
@RestController
@RequestMapping(value = "/api/integration-suite-migration")
public class IntegrationSuiteMigrationController {

    /**
     * Backs the overview, custom-mapping read and custom-mapping update endpoints.
     */
    private final IntegrationSuiteMigrationService integrationSuiteMigrationService;

    /**
     * Used directly by the ancestor suggestion search and by the iFlow lookup for external
     * configurations.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Reads the external configurations stored for an iFlow's configuration object.
     */
    private final IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade;

    /**
     * Supplies the organization id that scopes every query and update issued by this controller.
     */
    private final UserSearchService userSearchService;

    public IntegrationSuiteMigrationController(
        IntegrationSuiteMigrationService integrationSuiteMigrationService,
        TrackedObjectSearchService trackedObjectSearchService,
        IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade,
        UserSearchService userSearchService
    ) {
        this.integrationSuiteMigrationService = integrationSuiteMigrationService;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.iFlowConfigurationRetrieverFacade = iFlowConfigurationRetrieverFacade;
        this.userSearchService = userSearchService;
    }

    /**
     * A read that uses POST so the migration and target composite landscape ids can travel in a
     * JSON body. The organization comes from the current user, so the body cannot pick another
     * one.
     */
    @PostMapping(value = "/overview", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public ResponseDto getOverview(
        @RequestBody GetMigrationOverviewRequest getMigrationOverviewRequest
    ) {
        log.debug("POST /api/integration-suite-migration/overview. Request body: {}", getMigrationOverviewRequest);
        // Arguments go in this order: migration landscape id, target landscape id, organization
        // id. The returned list is sent back unchanged as the response data.
        List<IntegrationSuiteMigrationEntity> integrationSuiteMigrationEntities = integrationSuiteMigrationService.getIntegrationSuiteMigrationEntities(
            getMigrationOverviewRequest.getMigrationCompositeLandscapeId(),
            getMigrationOverviewRequest.getTargetCompositeLandscapeId(),
            userSearchService.retrieveOrganizationId()
        );

        return ResponseDto.create().data(integrationSuiteMigrationEntities);
    }

    /**
     * Returns custom mapping data only for the tracked object ids listed in the body, within the
     * given migration composite landscape.
     */
    @PostMapping(value = "/custom-mapping-data", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public ResponseDto getCustomMappingDataList(
        @RequestBody GetCustomMappingDataListRequest getCustomMappingDataListRequest
    ) {
        log.debug("POST /api/integration-suite-migration/custom-mapping-data. Request body: {}", getCustomMappingDataListRequest);

        List<CustomMappingData> customMappingDataList = integrationSuiteMigrationService.getCustomMappingDataList(
            getCustomMappingDataListRequest.getMigrationCompositeLandscapeId(),
            getCustomMappingDataListRequest.getTrackedObjectIds(),
            userSearchService.retrieveOrganizationId()
        );

        return ResponseDto.create().data(customMappingDataList);
    }

    /**
     * Only ROLE_IRTAdmin and ROLE_IRTLandscapeManager may call this. On success the response
     * carries only a message and no data.
     */
    @PutMapping(value = "/update-custom-mappings", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(OK)
    public ResponseDto updateCustomMappings(
        @RequestBody UpdateCustomMappingsRequest updateCustomMappingsRequest
    ) {
        log.debug("PUT /api/integration-suite-migration/update-custom-mappings. Request body: {}", updateCustomMappingsRequest);
        // The whole request object is handed to the service. Any exception it throws skips the
        // success message below.
        integrationSuiteMigrationService.updateCustomMappings(
            updateCustomMappingsRequest,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create()
            .message("Custom mappings were successfully updated");
    }

    /**
     * Finds existing iFlows whose names match the submitted tracked object names, as candidates
     * for ancestors.
     */
    @PostMapping(value = "/suggest-ancestors", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public ResponseDto searchSuggestedAncestors(
        @RequestBody SuggestAncestorsRequest suggestAncestorsRequest
    ) {
        log.debug("POST /api/integration-suite-migration/suggest-ancestors. Request body: {}", suggestAncestorsRequest);

        // The criteria object is created for the caller's organization, so results never cross
        // into other organizations.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(userSearchService.retrieveOrganizationId());
        trackedObjectSearchCriteria.setObjectNames(suggestAncestorsRequest.getTrackedObjectNames());
        // Restricts matches to the CPI_IFLOW type, so same-named objects of other types are not
        // suggested.
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        // The criteria must be complete before searchByCriteria runs, because the search is built
        // from this object at call time.
        trackedObjectSearchCriteria.useAliveActualVersion();

        // Both boolean flags are passed as false. The found objects are returned as they are, with
        // no paging or filtering here.
        List<TrackedObject> trackedObjects = trackedObjectSearchService.searchByCriteria(
            trackedObjectSearchCriteria,
            false,
            false
        );

        return ResponseDto.create().data(trackedObjects);
    }

    /**
     * Looks up an iFlow by the id in the path and returns the external configurations stored for
     * its configuration object.
     */
    @GetMapping(value = "/cpi-external-configurations/{iflowId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(OK)
    public ResponseDto getCpiExternalConfigurations(
        @PathVariable("iflowId") String iflowId
    ) {
        log.debug("GET /api/integration-suite-migration/cpi-external-configurations/{}", iflowId);
        // One fixed batchMode value is used for all three lookups below.
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId();

        // Each lookup feeds the next: the iFlow found for this organization gives its
        // configuration tracked object, and that object is read for its external configurations.
        TrackedObject iFlowTrackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(iflowId, organizationId, batchMode);
        TrackedObject iFlowConfigurationTrackedObject = trackedObjectSearchService.getIFlowConfigurationTrackedObject(iFlowTrackedObject, batchMode);
        List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetrieverFacade.getIFlowExternalConfigurationsFromDB(iFlowConfigurationTrackedObject, batchMode);

        // A null result is turned into an empty list, so clients always get an array.
        return ResponseDto
            .create()
            .data(cpiExternalConfigurations != null ? cpiExternalConfigurations : Collections.emptyList());
    }
}
