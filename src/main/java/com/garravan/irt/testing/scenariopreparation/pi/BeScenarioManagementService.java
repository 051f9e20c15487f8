/*
 * Collects the new BE channel definitions across all given integration objects, keyed by channel
 * id. It skips channel ids already queued or already present in the directory. When at least one
 * is new, it creates a single change list, saves all queued channels into it and activates it.
 * Directory failures are rethrown as ApplicationException with the system id in the message.
 */
package com.garravan.irt.testing.scenariopreparation.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static java.lang.String.format;

/**
 * Creates the GarravanIRT BE channels for best-effort ICOs whose receivers must not be reached
 * during a test: for every receiver channel of the ICO a channel of the same adapter in the same
 * receiver component, named irt.testing.pro.be-channel-prefix + channel name, carrying the IRT
 * module in BE mode (the module answers the synchronous call itself instead of the receiver).
 * Channels that already exist are kept; new ones are created and activated in one change list.
 */
@Slf4j
@Service
public class BeScenarioManagementService {

    private final CommunicationChannelClient communicationChannelClient;
    private final ChangeListClient changeListClient;
    private final PiModuleManagementService piModuleManagementService;
    /**
     * Comes from irt.testing.pro.be-channel-prefix and defaults to GarravanIRT_BE_ when the
     * property is unset.
     */
    private final String beChannelPrefix;

    public BeScenarioManagementService(
        CommunicationChannelClient communicationChannelClient,
        ChangeListClient changeListClient,
        PiModuleManagementService piModuleManagementService,
        @Value("${irt.testing.pro.be-channel-prefix:GarravanIRT_BE_}") String beChannelPrefix
    ) {
        this.communicationChannelClient = communicationChannelClient;
        this.changeListClient = changeListClient;
        this.piModuleManagementService = piModuleManagementService;
        this.beChannelPrefix = beChannelPrefix;
    }

    public void createGarravanIrtBeChannels(List<IntegrationObject> integrationObjects, Agent testSystemAgent, boolean batchMode) {
        log.debug("#createGarravanIrtBeChannels: agent={}, objects={}, batchMode={}", testSystemAgent.getSystemId(), integrationObjects.size(), batchMode);
        // Built once from the agent and reused for every query, save and activation below.
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(testSystemAgent);
        String irtModuleName = piModuleManagementService.getModuleName(IntegrationConstants.ModuleType.IRT_MODULE);
        // Keyed by the BE id's string form, so two objects sharing one receiver channel yield a
        // single BE channel. LinkedHashMap keeps the order in which channels were found.
        Map<String, CommunicationChannel> channelsToCreate = new LinkedHashMap<>();
        try {
            for (IntegrationObject integrationObject : integrationObjects) {
                // The receiver-only flag is passed, yet the direction check below still skips any
                // non-receiver channel the read returns.
                for (CommunicationChannel receiverChannel : piModuleManagementService.readScenarioChannels(testSystemAgent, integrationObject, true)) {
                    if (receiverChannel.getDirection() != CommunicationChannelDirection.RECEIVER) {
                        continue;
                    }
                    CommunicationChannelID originalId = receiverChannel.getCommunicationChannelID();
                    // Party and component are copied and only the channel name gets the prefix.
                    // For example, with the default prefix, channel "Orders" in component C
                    // becomes "GarravanIRT_BE_Orders" in C.
                    CommunicationChannelID beChannelId = new CommunicationChannelID();
                    beChannelId.setPartyID(originalId.getPartyID());
                    beChannelId.setComponentID(originalId.getComponentID());
                    beChannelId.setChannelID(beChannelPrefix + originalId.getChannelID());
                    // The local map is checked before querying the directory. A channel id found
                    // in either place is skipped, so existing BE channels are never modified.
                    if (channelsToCreate.containsKey(beChannelId.toString())
                        || !communicationChannelClient.query(connectionProperties, beChannelId).isEmpty()) {
                        continue;
                    }
                    // The channel object that was read is itself turned into the new channel. Its
                    // administrative data is cleared because it describes the original channel.
                    receiverChannel.setCommunicationChannelID(beChannelId);
                    receiverChannel.setAdministrativeData(null);
                    Map<String, String> parameters = new LinkedHashMap<>();
                    parameters.put("integrationObjectId", integrationObject.getId());
                    parameters.put("beMode", "true");
                    // removeModule is called before addModule, so the channel ends with the module
                    // added here, with these BE parameters.
                    piModuleManagementService.removeModule(receiverChannel, irtModuleName);
                    piModuleManagementService.addModule(receiverChannel, irtModuleName, parameters);
                    channelsToCreate.put(beChannelId.toString(), receiverChannel);
                }
            }
            // When every BE channel already exists, no change list is created.
            if (channelsToCreate.isEmpty()) {
                return;
            }
            // One change list holds all new channels. Its description counts integration objects,
            // not channels; for example, 3 objects producing 5 channels read "for 3 objects".
            ChangeListID changeListID = changeListClient.create(connectionProperties, "Garravan IRT BE channels",
                format("GarravanIRT BE channels for %d objects", integrationObjects.size()));
            communicationChannelClient.saveOrUpdate(connectionProperties, new ArrayList<>(channelsToCreate.values()), changeListID, true);
            // Activation runs only after the save into the same change list has succeeded.
            changeListClient.activate(connectionProperties, changeListID);
        } catch (DirectoryOperationException ex) {
            // The original exception is kept as the cause of the ApplicationException.
            throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex,
                format("Error occurred while creating GarravanIRT BE channels on %s:", testSystemAgent.getSystemId())), ex);
        }
    }
}
