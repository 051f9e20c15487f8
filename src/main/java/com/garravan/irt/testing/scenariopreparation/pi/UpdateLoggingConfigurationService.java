/*
 * Turns on BI and AM message logging for a PI/PO integrated configuration in two steps that share
 * one request object. updateLoggingConfiguration reads the ICO through the 7.5 API, switches to
 * the wildcard-receiver ICO when the object's model has no logging configuration of its own, sets
 * the two stages in memory and collects each ICO with the object's tracked id.
 * updateChangedIntegrationScenarioAndResultEntry then takes the ICOs out of the request and, under
 * the Hazelcast lock of the preparation result, saves them into the agent's change list and marks
 * the item successful.
 */
package com.garravan.irt.testing.scenariopreparation.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.dto.AdvancedSettings;
import com.garravan.integration.directory.dto.GenericProperty;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.testing.api.scenariopreparation.pi.UpdateLoggingConfigurationRequest;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.MINUTES;

/**
 * Enables BI and AM logging (PI message log) in the integrated configuration of a PI/PO scenario,
 * or in the related wildcard-receiver ICO that carries the logging configuration, and saves the
 * changed ICOs into the agent's change list of the preparation.
 */
@Slf4j
@Service("updateLoggingConfigurationService")
@RequiredArgsConstructor
public class UpdateLoggingConfigurationService {

    /**
     * Stands for any receiver party and any receiver component in the header of the ICO that holds
     * the logging configuration.
     */
    private static final String WILDCARD = "*";

    private final IntegratedConfiguration750Client integratedConfiguration750Client;
    private final PiModuleManagementService piModuleManagementService;
    private final HazelcastInstance hazelcastInstance;

    /**
     * Reads the ICO (7.5 API only: logging configuration exists per ICO since 7.5) whose logging
     * configuration is to be enabled and collects it in the request.
     */
    public ScenarioPreparationResult.ScenarioUpdateResultItem updateLoggingConfiguration(@Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem) {
        log.debug("#updateLoggingConfiguration: {}", scenarioUpdateResultItem);
        UpdateLoggingConfigurationRequest request = scenarioUpdateResultItem.getConcreteRequestEntry(UpdateLoggingConfigurationRequest.class);
        Agent agent = request.getAgent();
        IntegrationObject integrationObject = request.getIntegrationObject();
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        // Without the 7.5 service there is no fallback here: the item fails before anything is
        // read.
        if (!integratedConfiguration750Client.isServiceAvailable(connectionProperties)) {
            throw new ApplicationException(format("Logging configuration of ICOs can't be changed on %s: the IntegratedConfiguration750 service is not available", agent.getSystemId()));
        }
        // This throws when the object has no PI data or header, so proIntegrationObjectData below
        // is known to be non-null.
        MessageHeaderID header = PiModuleManagementService.buildMessageHeaderID(integrationObject);
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        if (!proIntegrationObjectData.isLoggingConfigurationPresentedInModel()) {
            // the logging configuration comes from the ICO of the same sender and interface with the wildcard receiver
            header = new MessageHeaderID(header.getSenderPartyID(), header.getSenderComponentID(), header.getInterfaceName(), header.getInterfaceNamespace(), WILDCARD, WILDCARD);
        }
        List<IntegratedConfiguration750> icos;
        try {
            icos = integratedConfiguration750Client.read(connectionProperties, List.of(header));
        } catch (DirectoryOperationException ex) {
            throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while reading integrated configuration:"), ex);
        }
        if (CollectionUtils.isEmpty(icos)) {
            throw new ApplicationException(format("Integrated configuration %s wasn't found on %s", header, agent.getSystemId()));
        }
        // Every returned ICO is changed and collected; each carries the tracked object id of the
        // requested object, even when it is the wildcard ICO.
        for (IntegratedConfiguration750 ico : icos) {
            enableBiAndAmLogging(ico);
            request.getIntegratedConfigurationsToUpdate().add(
                new UpdateLoggingConfigurationRequest.IntegratedConfigurationWithTrackedObjectId(proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId(), ico)
            );
        }
        return scenarioUpdateResultItem;
    }

    /**
     * Saves the collected ICOs into the agent's change list and marks the item successful.
     */
    public ScenarioPreparationResult.ScenarioUpdateResultItem updateChangedIntegrationScenarioAndResultEntry(@Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem) {
        log.debug("#updateChangedIntegrationScenarioAndResultEntry: {}", scenarioUpdateResultItem);
        UpdateLoggingConfigurationRequest request = scenarioUpdateResultItem.getConcreteRequestEntry(UpdateLoggingConfigurationRequest.class);
        Agent agent = request.getAgent();
        // The ICOs are copied out before the list is cleared, because the lock callback below
        // saves this copy.
        List<IntegratedConfiguration750> icos = new ArrayList<>();
        request.getIntegratedConfigurationsToUpdate().forEach(entry -> icos.add(entry.getIntegratedConfiguration()));
        // the collected pairs are not serializable: the request goes back into the result map without them
        request.getIntegratedConfigurationsToUpdate().clear();
        IMap<String, ScenarioPreparationResult> resultMap = hazelcastInstance.getMap(PiModuleManagementService.SCENARIO_PREPARATION_RESULT_MAP);
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            resultMap, scenarioUpdateResultItem.getOwnerRequestId(),
            (scenarioPreparationResult, synchronizedMap) -> {
                // Without ICOs no change list is created and no post synchronization is requested,
                // but the item is still marked successful.
                if (!icos.isEmpty()) {
                    try {
                        integratedConfiguration750Client.saveOrUpdate(
                            IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
                            icos,
                            piModuleManagementService.getOrCreateChangeList(scenarioPreparationResult, agent, request.isActivateChangeList()),
                            false
                        );
                    } catch (DirectoryOperationException ex) {
                        throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while changing integrated configurations:"), ex);
                    }
                    // Tells the later synchronization that this agent's directory content changed.
                    scenarioPreparationResult.getAgentIdToNeedToPerformPostSynchronization().put(agent.getId(), true);
                }
                piModuleManagementService.markSuccessful(scenarioPreparationResult, scenarioUpdateResultItem);
                // The changed result is put back under its request id so the next item that takes
                // the lock sees the change list and the success state.
                synchronizedMap.put(scenarioPreparationResult.getRequestId(), scenarioPreparationResult);
            },
            5, MINUTES,
            format("Couldn't acquire a lock for ScenarioPreparationResult %s while updating logging configuration. Time elapsed.", scenarioUpdateResultItem.getOwnerRequestId()),
            format("Interrupted exception occurred while updating logging configuration. Scenario preparation request id: %s.", scenarioUpdateResultItem.getOwnerRequestId())
        );
        return scenarioUpdateResultItem;
    }

    /**
     * Logs the message versions before inbound processing (BI) and after mapping (AM) of the ICO,
     * keeping its other logging stages.
     */
    private void enableBiAndAmLogging(IntegratedConfiguration750 ico) {
        // An ICO without advanced settings gets an empty one so the logging list can be filled.
        if (ico.getAdvancedSettings() == null) {
            ico.setAdvancedSettings(new AdvancedSettings());
        }
        List<GenericProperty> logging = ico.getAdvancedSettings().getLogging();
        for (String stage : List.of("BI", "AM")) {
            // An existing BI or AM entry is reused and overwritten; a missing one is appended.
            // Entries of other stages are left untouched.
            GenericProperty stageLogging = logging.stream().filter(property -> stage.equals(property.getName())).findFirst().orElseGet(() -> {
                GenericProperty property = new GenericProperty();
                property.setName(stage);
                logging.add(property);
                return property;
            });
            // Both stages end with the value "1", whatever they held before.
            stageLogging.setValue("1");
        }
    }
}
