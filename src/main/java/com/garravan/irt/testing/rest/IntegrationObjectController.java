/*
 * REST endpoints under /api/integration-object for scenario preparation, removing all modules of
 * an agent, and updating the recording and test configuration of an integration object. Every
 * handler is open to the same four roles, logs its input at debug level and hands the work to an
 * inherited do or send method, wrapping the outcome in a ResponseDto. The class holds no state of
 * its own; the constructor only passes the collaborators to AbstractIntegrationObjectController,
 * which keeps them.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequestList;
import com.garravan.irt.testing.integrationobject.IntegrationObjectService;
import com.garravan.irt.testing.integrationobject.cpi.CpiRunStepsFilterService;
import com.garravan.irt.testing.integrationobject.dto.UpdateTestConfigurationRequest;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.RemoveAllModulesResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Integration object (module) endpoints backed by {@link AbstractIntegrationObjectController}:
 * scenario preparation requests (add/remove PRO modules, logging) and recording/test configuration.
 */
@Slf4j
@RestController
@RequestMapping("/api/integration-object")
public class IntegrationObjectController extends AbstractIntegrationObjectController {

    public IntegrationObjectController(IntegrationObjectService integrationObjectService, CpiRunStepsFilterService cpiRunStepsFilterService,
                                       UserSearchService userSearchService, ProducerTemplate producerTemplate,
                                       IntegrationObjectSearchService integrationObjectSearchService) {
        // No field is set here, so any new collaborator has to be accepted by the superclass
        // constructor too.
        super(integrationObjectService, cpiRunStepsFilterService, userSearchService, producerTemplate, integrationObjectSearchService);
    }

    @PostMapping(value = "/scenario-preparation", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    public ResponseDto prepareScenarios(@RequestBody ScenarioUpdateRequestList scenarioUpdateRequests) {
        log.debug("POST /api/integration-object/scenario-preparation Request body: {}", scenarioUpdateRequests);
        // The response data is the id returned by the inherited helper after it sends the list to
        // the preparation route, not a preparation outcome; the preparation service keeps its
        // progress in a Hazelcast map under a request id.
        return ResponseDto.create().data(sendRequestToIntegrationScenarioPreparationRouteAndReturnRequestId(scenarioUpdateRequests));
    }

    /**
     * Takes no request body, so no consumes type is declared; the agent comes only from the path.
     */
    @PostMapping(value = "/agent/{agentId}/remove-all-modules", produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    public ResponseDto removeAllModules(@PathVariable String agentId) {
        log.debug("POST /api/integration-object/agent/{}/remove-all-modules", agentId);
        // Whatever doRemoveAllModules returns is wrapped in RemoveAllModulesResponse before it
        // becomes the response data.
        return ResponseDto.create().data(new RemoveAllModulesResponse(doRemoveAllModules(agentId)));
    }

    @PutMapping(value = "/{integrationObjectId}/recording-configuration", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    public ResponseDto updateRecordingConfiguration(@PathVariable String integrationObjectId,
                                                    @RequestBody IntegrationObject.RecordingConfiguration recordingConfiguration) {
        log.debug("PUT /api/integration-object/{}/recording-configuration Request body: {}", integrationObjectId, recordingConfiguration);
        // If the update throws, the success message below is never built, so a message in the
        // response means the update returned normally.
        doUpdateRecordingConfiguration(integrationObjectId, recordingConfiguration);
        return ResponseDto.create().message("Recording configuration is successfully updated");
    }

    @PutMapping(value = "/{integrationObjectId}/test-configuration", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager", "ROLE_IRTConfigurator"})
    public ResponseDto updateTestConfiguration(@PathVariable String integrationObjectId,
                                               @RequestBody UpdateTestConfigurationRequest updateTestConfigurationRequest) {
        log.debug("PUT /api/integration-object/{}/test-configuration Request body: {}", integrationObjectId, updateTestConfigurationRequest);
        // Same order as the recording endpoint: only a normal return from the update reaches the
        // fixed success message.
        doUpdateTestConfiguration(integrationObjectId, updateTestConfigurationRequest);
        return ResponseDto.create().message("Test configuration is successfully updated");
    }
}
