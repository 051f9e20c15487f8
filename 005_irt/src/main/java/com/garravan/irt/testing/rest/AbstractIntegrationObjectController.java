/*
 * Shared base for REST controllers that act on integration objects in the current user's
 * organization. Removing all modules searches the agent's non-deleted objects and builds a remove
 * request for each primary PRO object. It sends the batch to the scenario preparation Camel route
 * and returns a generated request id for following that work. Recording and test configuration
 * updates go to the integration object service, scoped by the organization id that each call
 * fetches fresh from the user search service.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequestList;
import com.garravan.irt.testing.api.scenariopreparation.pi.RemoveProModuleRequest;
import com.garravan.irt.testing.api.scenariopreparation.pi.ScenarioPreparationRequest;
import com.garravan.irt.testing.integrationobject.IntegrationObjectService;
import com.garravan.irt.testing.integrationobject.TestConfigurationUtils;
import com.garravan.irt.testing.integrationobject.cpi.CpiRunStepsFilterService;
import com.garravan.irt.testing.integrationobject.dto.UpdateTestConfigurationRequest;
import com.garravan.irt.testing.rest.dto.mapper.TestConfigurationDtoMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Class contains methods that are concerned with integration objects (modules).
 */
@RequiredArgsConstructor
public abstract class AbstractIntegrationObjectController {

    /**
     * These five dependencies come through the Lombok-generated constructor, which takes them in
     * declaration order.
     */
    protected final IntegrationObjectService integrationObjectService;
    protected final CpiRunStepsFilterService cpiRunStepsFilterService;
    protected final UserSearchService userSearchService;
    protected final ProducerTemplate producerTemplate;
    protected final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * If the agent has no primary PRO objects, the request list stays empty and the send helper's
     * non-empty assertion throws IllegalArgumentException, so no id is returned.
     */
    protected String doRemoveAllModules(String agentId) {
        //get all non-deleted integration objects for given agentId, only primary PRO objects are removed below
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(userSearchService.retrieveOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agentId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);

        ScenarioUpdateRequestList scenarioUpdateRequests = new ScenarioUpdateRequestList();
        for (IntegrationObject integrationObject : integrationObjects) {
            // The concrete PRO data is read only after this check passes, so objects that fail it
            // are never cast to ProIntegrationObjectData.
            if (integrationObject.checkIfProObjectIsPrimary()) {
                ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);

                ProIntegrationObjectData.AdditionalData proDeserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();

                RemoveProModuleRequest removeModuleRequest = new RemoveProModuleRequest();
                removeModuleRequest.setAgentId(agentId);
                // Every remove request asks for its change list to be activated and carries the
                // object's own channel password update setting, taken from its deserialized
                // additional data.
                removeModuleRequest.setActivateChangeList(true);
                removeModuleRequest.setIntegrationObjectId(integrationObject.getId());
                removeModuleRequest.setUpdateChannelsWithPassword(proDeserializedAdditionalData.getUpdateChannelsWithPassword());

                scenarioUpdateRequests.add(removeModuleRequest);
            }
        }

        return sendRequestToIntegrationScenarioPreparationRouteAndReturnRequestId(scenarioUpdateRequests);
    }

    /**
     * The organization id passed with the update limits it to the caller's organization.
     */
    protected void doUpdateRecordingConfiguration(String integrationObjectId,
                                                  IntegrationObject.RecordingConfiguration recordingConfiguration) {
        integrationObjectService.updateRecordingConfiguration(
            integrationObjectId,
            recordingConfiguration,
            userSearchService.retrieveOrganizationId()
        );
    }

    /**
     * The mapped configuration has its identification rules and forced headers overwritten from
     * the request's expression strings by TestConfigurationUtils, so those two values come from
     * the utilities, not from the mapper.
     */
    protected void doUpdateTestConfiguration(String integrationObjectId,
                                             UpdateTestConfigurationRequest updateTestConfigurationRequest) {
        IntegrationObject.TestConfiguration testConfiguration = TestConfigurationDtoMapper.INSTANCE.updateTestConfigurationRequestToTestConfiguration(updateTestConfigurationRequest);
        testConfiguration.setCollectionItemIdentificationRules(TestConfigurationUtils.createCollectionItemIdentificationRules(updateTestConfigurationRequest.getCollectionItemIdentificationExpressions()));
        testConfiguration.setHeadersToSendForcibly(TestConfigurationUtils.splitExpressions(updateTestConfigurationRequest.getHeadersToSendForciblyExpressions()));
        integrationObjectService.updateTestConfiguration(
            integrationObjectId,
            testConfiguration,
            userSearchService.retrieveOrganizationId()
        );
    }


    /**
     * Validates the batch, then tags it with a fresh random UUID as request id. The organization,
     * the executing user and the manual and batch flags go in as Camel headers. The list is
     * wrapped in a ScenarioPreparationRequest and sent to the direct route. With InOut on a direct
     * endpoint the send runs the route on the calling thread, so the id is returned only after the
     * route returns, and an exception in the route reaches the caller instead.
     */
    protected String sendRequestToIntegrationScenarioPreparationRouteAndReturnRequestId(@RequestBody ScenarioUpdateRequestList scenarioUpdateRequests) {
        // A null or empty list fails here with IllegalArgumentException before any header is built
        // or any message is sent.
        Assert.notNull(scenarioUpdateRequests, "Request must be not null!");
        Assert.isTrue(
            CollectionUtils.isNotEmpty(scenarioUpdateRequests),
                "Request entries must be not empty!"
        );

        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", userSearchService.retrieveOrganizationId());
        headers.put("executedBy", userSearchService.retrieveCurrentUserTechnicalId(false));
        // These values are fixed, so every request sent through this helper is marked manual and
        // not in batch mode.
        headers.put("manualRequest", true);
        headers.put("batchMode", false);

        ScenarioPreparationRequest scenarioPreparationRequest = new ScenarioPreparationRequest();
        scenarioPreparationRequest.setRequests(scenarioUpdateRequests);

        // The route's reply body is ignored; callers get only the generated id.
        producerTemplate.sendBodyAndHeaders("direct:integrationScenarioPreparationRoute", ExchangePattern.InOut, scenarioPreparationRequest, headers);
        return requestId;
    }
}
