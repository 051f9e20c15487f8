/*
 * Runs as a Camel bean step. It casts the item's entry to an add-module request, resolves the
 * module name once, and reads the scenario's channels (optionally the receiver side only). It then
 * adds the module to each channel with its own parameter map and collects only the channels for
 * which addModule returned true.
 */
package com.garravan.irt.testing.scenariopreparation.pi;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.testing.api.scenariopreparation.pi.AddProModuleRequest;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.springframework.stereotype.Service;

/**
 * Adds the IRT module or the SAP log module to the channels of a PI/PO scenario. The changed
 * channels are collected in the request; piModuleManagementService saves them.
 */
@Slf4j
@Service("addPiModuleService")
@RequiredArgsConstructor
public class AddPiModuleService {

    private final PiModuleManagementService piModuleManagementService;

    public ScenarioPreparationResult.ScenarioUpdateResultItem addModule(@Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem) {
        log.debug("#addModule: {}", scenarioUpdateResultItem);
        // The cast fails with ClassCastException if this route gets an entry of another request
        // type.
        AddProModuleRequest request = scenarioUpdateResultItem.getConcreteRequestEntry(AddProModuleRequest.class);
        String moduleName = piModuleManagementService.getModuleName(request.getModuleType());
        List<CommunicationChannel> channels = piModuleManagementService.readScenarioChannels(
            request.getAgent(), request.getIntegrationObject(), request.isUpdateReceiverSideOnly()
        );
        for (CommunicationChannel channel : channels) {
            // A fresh map for each channel keeps the receiver-only parameter from reaching sender
            // channels.
            Map<String, String> parameters = new LinkedHashMap<>();
            parameters.put("integrationObjectId", request.getIntegrationObjectId());
            if (channel.getDirection() == CommunicationChannelDirection.RECEIVER) {
                // the 3rd stage is the message after the receiver adapter (the response)
                parameters.put("record3rdStageMessage", String.valueOf(request.isAdd3rdStageModule()));
            }
            // A channel is collected only when addModule returns true.
            if (piModuleManagementService.addModule(channel, moduleName, parameters)) {
                piModuleManagementService.collectChangedChannel(request, channel);
            }
        }
        // The item's successful flag and error message are left untouched here.
        return scenarioUpdateResultItem;
    }
}
