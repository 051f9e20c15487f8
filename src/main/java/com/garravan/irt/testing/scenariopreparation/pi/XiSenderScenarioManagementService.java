/*
 * Maintains the XI sender channels through which test messages are sent into the tested scenario.
 * The common check only queries the directory for channels with the configured name and fails with
 * ApplicationException when that query fails. The special check derives the channel id from the
 * test object's sender party and component, builds the wanted module chain from the agent object's
 * sender modules and/or the transmission number module, and compares it with the stored channel.
 * Only a new channel or one whose chain differs is saved, each time in a newly created change list
 * that is activated at once.
 */
package com.garravan.irt.testing.scenariopreparation.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.testing.scenariopreparation.pi.dto.UpdateSpecialTestingScenarioResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static java.lang.String.format;

/**
 * Keeps the XI sender channels ("migration helper scenarios") that ProTestMessageSender sends test
 * messages through: one channel named irt.testing.pro.xi-sender-channel-name in the sender
 * component of the tested scenario, carrying the agent object's sender modules when the test runs
 * with them. New or changed channels are saved and activated in their own change list.
 */
@Slf4j
@Service
public class XiSenderScenarioManagementService {

    /**
     * Adapter metadata and protocols given to a newly created XI sender channel.
     */
    private static final String XI_TRANSPORT_PROTOCOL = "HTTP";
    private static final String XI_MESSAGE_PROTOCOL = "XI";
    private static final String XI_ADAPTER_NAME = "XI";
    private static final String XI_ADAPTER_NAMESPACE = "http://sap.com/xi/XI/System";
    /**
     * Module added to the channel when transmission numbers are tested; addModule derives its
     * parameter group id "garravantransmissionnumbermodule_irt" from this name.
     */
    private static final String TRANSMISSION_NUMBER_MODULE_NAME = "GarravanTransmissionNumberModule";

    private final CommunicationChannelClient communicationChannelClient;
    private final ChangeListClient changeListClient;
    private final PiModuleManagementService piModuleManagementService;
    /**
     * Channel name shared by all XI sender channels; it is set from a property with a default.
     */
    private final String xiSenderChannelName;

    public XiSenderScenarioManagementService(
        CommunicationChannelClient communicationChannelClient,
        ChangeListClient changeListClient,
        PiModuleManagementService piModuleManagementService,
        @Value("${irt.testing.pro.xi-sender-channel-name:GarravanIRT_XI_Sender}") String xiSenderChannelName
    ) {
        this.communicationChannelClient = communicationChannelClient;
        this.changeListClient = changeListClient;
        this.piModuleManagementService = piModuleManagementService;
        this.xiSenderChannelName = xiSenderChannelName;
    }

    /**
     * Checks that the Integration Directory of the test system answers for the XI sender channels
     * of the agent, so that a test run fails early instead of per message.
     */
    public void checkAndUpdateIfNeedsCommonMigrationHelperScenarios(Agent testSystemAgent, Set<ProMessagesRetrievingWay> proMessagesRetrievingWays) {
        log.debug("#checkAndUpdateIfNeedsCommonMigrationHelperScenarios: agent={}, ways={}", testSystemAgent.getSystemId(), proMessagesRetrievingWays);
        // The filter sets only the channel id, so channels of that name in every party and
        // component match.
        CommunicationChannelID channelFilter = new CommunicationChannelID();
        channelFilter.setChannelID(xiSenderChannelName);
        try {
            List<CommunicationChannelID> existing = communicationChannelClient.query(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(testSystemAgent), channelFilter);
            // The result is only logged, with a null result counted as 0; the method either
            // returns normally or throws, and the retrieving ways are used only in the log.
            log.debug("{} XI sender channels {} exist on {}", existing == null ? 0 : existing.size(), xiSenderChannelName, testSystemAgent.getSystemId());
        } catch (DirectoryOperationException ex) {
            throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex,
                format("Error occurred while checking XI sender channels on %s:", testSystemAgent.getSystemId())), ex);
        }
    }

    /**
     * Creates or updates the XI sender channel in the sender component of the test object, with the
     * sender modules of the agent object and/or the transmission number module.
     */
    public UpdateSpecialTestingScenarioResult checkAndUpdateIfNeedsSpecialMigrationHelperScenario(Agent testSystem,
                                                                                               IntegrationObject testIntegrationObject,
                                                                                               IntegrationObject agentIntegrationObject,
                                                                                               boolean testWithSenderModules,
                                                                                               boolean testWithTransmissionNumberModule) {
        log.debug("#checkAndUpdateIfNeedsSpecialMigrationHelperScenario: test object={}, agent object={}", testIntegrationObject.getTitle(), agentIntegrationObject.getTitle());
        MessageHeaderID header = PiModuleManagementService.buildMessageHeaderID(testIntegrationObject);
        CommunicationChannelID channelId = new CommunicationChannelID();
        // Example: a test object whose sender is party P and component C gives the channel id P /
        // C / the configured channel name.
        channelId.setPartyID(header.getSenderPartyID());
        channelId.setComponentID(header.getSenderComponentID());
        channelId.setChannelID(xiSenderChannelName);

        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(testSystem);
        try {
            List<CommunicationChannel> existing = communicationChannelClient.read(connectionProperties, List.of(channelId));
            // An empty or null read means the channel does not exist yet and is built from
            // scratch.
            boolean create = CollectionUtils.isEmpty(existing);
            CommunicationChannel channel = create ? newXiSenderChannel(channelId) : existing.get(0);
            ModuleProcess wantedModuleProcess = buildModuleProcess(agentIntegrationObject, testWithSenderModules, testWithTransmissionNumberModule, testIntegrationObject);
            // An existing channel with the same step list is left as it is, and no change list is
            // created.
            if (!create && sameModules(channel.getModuleProcess(), wantedModuleProcess)) {
                return new UpdateSpecialTestingScenarioResult(channelId, false);
            }
            // The whole module process is replaced, so steps of the stored channel that are not
            // wanted here are dropped.
            channel.setModuleProcess(wantedModuleProcess);
            // Each update gets its own change list and activates it right away, independent of the
            // change lists of scenario preparation.
            ChangeListID changeListID = changeListClient.create(connectionProperties, "Garravan IRT XI sender channel",
                format("XI sender channel for %s", testIntegrationObject.getTitle()));
            // The create flag tells the client whether the channel is new or an update of the one
            // just read.
            communicationChannelClient.saveOrUpdate(connectionProperties, List.of(channel), changeListID, create);
            changeListClient.activate(connectionProperties, changeListID);
            return new UpdateSpecialTestingScenarioResult(channelId, true);
        } catch (DirectoryOperationException ex) {
            throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex,
                format("Error occurred while updating XI sender channel %s:", channelId)), ex);
        }
    }

    /**
     * Only the id, direction, adapter and protocols are set; the module process is set afterwards
     * by the caller.
     */
    private CommunicationChannel newXiSenderChannel(CommunicationChannelID channelId) {
        CommunicationChannel channel = new CommunicationChannel();
        channel.setCommunicationChannelID(channelId);
        channel.setDirection(CommunicationChannelDirection.SENDER);
        com.garravan.integration.directory.dto.DesignObjectID adapterMetadata = new com.garravan.integration.directory.dto.DesignObjectID();
        adapterMetadata.setName(XI_ADAPTER_NAME);
        adapterMetadata.setNamespace(XI_ADAPTER_NAMESPACE);
        channel.setAdapterMetadata(adapterMetadata);
        channel.setTransportProtocol(XI_TRANSPORT_PROTOCOL);
        channel.setMessageProtocol(XI_MESSAGE_PROTOCOL);
        return channel;
    }

    /**
     * Starts from an empty process on every call, so the result depends only on the flags and the
     * two objects.
     */
    private ModuleProcess buildModuleProcess(IntegrationObject agentIntegrationObject, boolean testWithSenderModules,
                                             boolean testWithTransmissionNumberModule, IntegrationObject testIntegrationObject) {
        ModuleProcess moduleProcess = new ModuleProcess();
        ProIntegrationObjectData agentObjectData = agentIntegrationObject.getProIntegrationObjectData();
        if (testWithSenderModules && agentObjectData != null && agentObjectData.getSenderModuleProcess() != null) {
            // The agent object's steps and groups are appended as the same objects, not copies,
            // and only when sender modules are wanted and the agent object has a sender module
            // process.
            moduleProcess.getProcessStep().addAll(agentObjectData.getSenderModuleProcess().getProcessStep());
            moduleProcess.getParameterGroup().addAll(agentObjectData.getSenderModuleProcess().getParameterGroup());
        }
        if (testWithTransmissionNumberModule) {
            // addModule works on a channel, so a throwaway channel wraps the process. Its
            // hasModule check also prevents a second step when the sender modules already contain
            // this module.
            CommunicationChannel holder = new CommunicationChannel();
            holder.setModuleProcess(moduleProcess);
            Map<String, String> parameters = new LinkedHashMap<>();
            // The only parameter is the test object's id; the step is inserted at index 0, ahead
            // of the sender modules.
            parameters.put("integrationObjectId", testIntegrationObject.getId());
            piModuleManagementService.addModule(holder, TRANSMISSION_NUMBER_MODULE_NAME, parameters);
        }
        return moduleProcess;
    }

    /**
     * Compares the ordered steps by module name and parameter group id only, so parameter values,
     * module types and group contents are ignored; a null current process counts as no steps.
     */
    private boolean sameModules(ModuleProcess current, ModuleProcess wanted) {
        List<String> currentModules = current == null ? List.of() : current.getProcessStep().stream().map(step -> step.getModuleName() + "|" + step.getParameterGroupID()).toList();
        // Example: current [A|g1] against wanted
        // [GarravanTransmissionNumberModule|garravantransmissionnumbermodule_irt, A|g1] differ, so
        // the channel is saved; an empty wanted list matches a channel without a process.
        List<String> wantedModules = wanted.getProcessStep().stream().map(step -> step.getModuleName() + "|" + step.getParameterGroupID()).toList();
        return Objects.equals(currentModules, wantedModules);
    }
}
