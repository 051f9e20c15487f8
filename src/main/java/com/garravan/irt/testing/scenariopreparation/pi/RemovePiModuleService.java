/*
 * Removes one module type from all channels of a PI/PO scenario without saving anything. It reads
 * the sender and receiver channels, strips the configured module name from each, and collects only
 * the channels that really changed into the request, sorted by password properties, for the later
 * save step.
 */
package com.garravan.irt.testing.scenariopreparation.pi;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.irt.testing.api.scenariopreparation.pi.RemoveProModuleRequest;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.springframework.stereotype.Service;

/**
 * Removes the IRT module or the SAP log module from all channels of a PI/PO scenario. The changed
 * channels are collected in the request; piModuleManagementService saves them.
 */
@Slf4j
@Service("removePiModuleService")
@RequiredArgsConstructor
public class RemovePiModuleService {

    private final PiModuleManagementService piModuleManagementService;

    public ScenarioPreparationResult.ScenarioUpdateResultItem removeModule(@Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem) {
        log.debug("#removeModule: {}", scenarioUpdateResultItem);
        RemoveProModuleRequest request = scenarioUpdateResultItem.getConcreteRequestEntry(RemoveProModuleRequest.class);
        String moduleName = piModuleManagementService.getModuleName(request.getModuleType());
        // false includes the sender channel as well as the receivers, so the module is removed on
        // both sides.
        for (CommunicationChannel channel : piModuleManagementService.readScenarioChannels(request.getAgent(), request.getIntegrationObject(), false)) {
            if (piModuleManagementService.removeModule(channel, moduleName)) {
                piModuleManagementService.collectChangedChannel(request, channel);
            }
        }
        return scenarioUpdateResultItem;
    }
}
