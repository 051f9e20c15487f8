/*
 * Edits the module processes of PI/PO communication channels and records the outcome of each
 * scenario preparation item. readScenarioChannels resolves the integrated configuration from the
 * object's header and reads its sender and receiver channels. addModule and removeModule change a
 * channel only in memory, and collectChangedChannel sorts it into the request by whether it holds
 * password-like properties. updateChangedChannelsAndResultEntry later saves those lists, so a
 * collecting step must fill the same request first. Every write to the shared
 * ScenarioPreparationResult happens under a Hazelcast lock on the preparation's request id, and
 * inside that lock getOrCreateChangeList keeps one change list per agent.
 */
package com.garravan.irt.testing.scenariopreparation.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.GenericProperty;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.testing.api.scenariopreparation.pi.AddOrRemoveProModuleRequest;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.MINUTES;

/**
 * Reads the channels of PI/PO scenarios, adds or removes the IRT and SAP log adapter modules in
 * their module processes and saves changed channels into the request's change list of the agent.
 */
@Slf4j
@Service("piModuleManagementService")
public class PiModuleManagementService {

    /**
     * Name of the Hazelcast map that holds one ScenarioPreparationResult per preparation request
     * id; UpdateLoggingConfigurationService uses the same map.
     */
    static final String SCENARIO_PREPARATION_RESULT_MAP = "scenarioPreparationResultMap";
    /**
     * Module type given to every step that addModule inserts.
     */
    private static final String MODULE_TYPE_LOCAL_ENTERPRISE_BEAN = "L";

    private final IntegratedConfigurationClient integratedConfigurationClient;
    private final IntegratedConfiguration750Client integratedConfiguration750Client;
    private final CommunicationChannelClient communicationChannelClient;
    private final ChangeListClient changeListClient;
    private final HazelcastInstance hazelcastInstance;
    /**
     * Configured module names; getModuleName chooses between them, and both have defaults in the
     * constructor's property placeholders.
     */
    private final String irtModuleName;
    private final String sapLogModuleName;

    public PiModuleManagementService(
        IntegratedConfigurationClient integratedConfigurationClient,
        IntegratedConfiguration750Client integratedConfiguration750Client,
        CommunicationChannelClient communicationChannelClient,
        ChangeListClient changeListClient,
        HazelcastInstance hazelcastInstance,
        @Value("${irt.testing.pro.irt-module-name:GarravanIrtModule}") String irtModuleName,
        @Value("${irt.testing.pro.sap-log-module-name:AF_Modules/MessageLoggerBean}") String sapLogModuleName
    ) {
        this.integratedConfigurationClient = integratedConfigurationClient;
        this.integratedConfiguration750Client = integratedConfiguration750Client;
        this.communicationChannelClient = communicationChannelClient;
        this.changeListClient = changeListClient;
        this.hazelcastInstance = hazelcastInstance;
        this.irtModuleName = irtModuleName;
        this.sapLogModuleName = sapLogModuleName;
    }

    /**
     * Saves the channels the add/remove step collected. Channels holding password properties are
     * only saved when the request allows it, because a directory read never returns passwords.
     * Marks the item successful and the agent for post synchronization.
     */
    public ScenarioPreparationResult.ScenarioUpdateResultItem updateChangedChannelsAndResultEntry(@Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem) {
        log.debug("#updateChangedChannelsAndResultEntry: {}", scenarioUpdateResultItem);
        AddOrRemoveProModuleRequest request = scenarioUpdateResultItem.getConcreteRequestEntry(AddOrRemoveProModuleRequest.class);
        // The check runs before the lock is taken and rejects the whole item, so a refused item
        // saves no channels at all, not even those without password properties.
        if (!request.getChannelsToUpdateWithPasswordProperties().isEmpty() && !request.isUpdateChannelsWithPassword()) {
            throw new ModuleWithPwdChangeException(format(
                "Channels %s of %s hold password properties, their modules can be changed only when updating channels with password is allowed",
                StringUtils.join(request.getChannelsToUpdateWithPasswordProperties().stream().map(CommunicationChannel::getCommunicationChannelID).toList(), ", "),
                request.getIntegrationObject() == null ? request.getIntegrationObjectId() : request.getIntegrationObject().getTitle()
            ));
        }
        // The channels without password properties come first in the saved list, followed by those
        // that passed the check above.
        List<CommunicationChannel> channelsToSave = new ArrayList<>(request.getChannelsToUpdateWithoutPasswordProperties());
        channelsToSave.addAll(request.getChannelsToUpdateWithPasswordProperties());
        Agent agent = request.getAgent();
        // The lock is keyed by the owning preparation request id, so items of one preparation
        // update their shared result one at a time, waiting at most 5 minutes.
        IMap<String, ScenarioPreparationResult> resultMap = hazelcastInstance.getMap(SCENARIO_PREPARATION_RESULT_MAP);
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            resultMap, scenarioUpdateResultItem.getOwnerRequestId(),
            (scenarioPreparationResult, synchronizedMap) -> {
                // When nothing changed, no change list is created and no post synchronization is
                // requested, but the item is still marked successful.
                if (!channelsToSave.isEmpty()) {
                    // Called inside the lock, as getOrCreateChangeList requires, so two items of
                    // the same agent cannot both create a change list.
                    ChangeListID changeListID = getOrCreateChangeList(scenarioPreparationResult, agent, request.isActivateChangeList());
                    try {
                        // A directory failure is rethrown as ApplicationException; the result is
                        // then not marked successful or put back.
                        communicationChannelClient.saveOrUpdate(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent), channelsToSave, changeListID, false);
                    } catch (DirectoryOperationException ex) {
                        throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while changing communication channels:"), ex);
                    }
                    // Records that this agent's directory content changed in this preparation and
                    // must be synchronized afterwards.
                    scenarioPreparationResult.getAgentIdToNeedToPerformPostSynchronization().put(agent.getId(), true);
                }
                markSuccessful(scenarioPreparationResult, scenarioUpdateResultItem);
                // The changed result is put back under its request id so that the stored entry
                // holds the new change list, flags and success state for the next item that takes
                // the lock.
                synchronizedMap.put(scenarioPreparationResult.getRequestId(), scenarioPreparationResult);
            },
            5, MINUTES,
            format("Couldn't acquire a lock for ScenarioPreparationResult %s while updating channels. Time elapsed.", scenarioUpdateResultItem.getOwnerRequestId()),
            format("Interrupted exception occurred while updating channels. Scenario preparation request id: %s.", scenarioUpdateResultItem.getOwnerRequestId())
        );
        return scenarioUpdateResultItem;
    }

    /**
     * Marks the item successful and its integration object (and the additional objects) as updated.
     */
    void markSuccessful(ScenarioPreparationResult scenarioPreparationResult, ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem) {
        // The error message is cleared so that an error from an earlier attempt at this item does
        // not stay attached to a successful result.
        scenarioUpdateResultItem.setSuccessful(true);
        scenarioUpdateResultItem.setErrorMessage(null);
        // The main object id is recorded first, then the id of each additional object; a null
        // additional list is skipped.
        scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().add(scenarioUpdateResultItem.getRequestEntry().getIntegrationObjectId());
        if (scenarioUpdateResultItem.getRequestEntry().getAdditionalIntegrationObjects() != null) {
            scenarioUpdateResultItem.getRequestEntry().getAdditionalIntegrationObjects()
                .forEach(additionalObject -> scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().add(additionalObject.getId()));
        }
        scenarioPreparationResult.updateResultItemInTheList(scenarioUpdateResultItem);
    }

    /**
     * The change list of the agent in this preparation; created on first use. Must run under the
     * lock of the result entry.
     */
    ChangeListID getOrCreateChangeList(ScenarioPreparationResult scenarioPreparationResult, Agent agent, boolean activateChangeList) {
        // Change list ids are kept per agent id inside the preparation result, so all items of one
        // preparation for the same agent share one change list.
        String changeListId = scenarioPreparationResult.getAgentIdToChangeListId().get(agent.getId());
        if (changeListId == null) {
            // On first use a change list is created on the agent's directory; later items reuse
            // the stored id and make no directory call.
            try {
                ChangeListID created = changeListClient.create(
                    IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent),
                    "Garravan IRT scenario preparation",
                    format("Scenario preparation %s", scenarioPreparationResult.getRequestId())
                );
                changeListId = created.getChangeListID();
            } catch (DirectoryOperationException ex) {
                throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while creating change list:"), ex);
            }
            // Stored in the result only after creation succeeded, so a failed creation leaves no
            // id behind and the next item tries again.
            scenarioPreparationResult.getAgentIdToChangeListId().put(agent.getId(), changeListId);
        }
        // Only ever set to true here, so once any item of the agent asks for activation the flag
        // stays set for the whole preparation.
        if (activateChangeList) {
            scenarioPreparationResult.getAgentIdToActivateChangeList().put(agent.getId(), true);
        }
        // A fresh ChangeListID is built from the stored string id because the result map keeps
        // only the string.
        ChangeListID changeListID = new ChangeListID();
        changeListID.setChangeListID(changeListId);
        return changeListID;
    }

    /**
     * Reads the channels of the PI scenario: the sender channel (unless only the receiver side is
     * wanted) and the receiver channels of the integrated configuration.
     */
    List<CommunicationChannel> readScenarioChannels(Agent agent, IntegrationObject integrationObject, boolean receiverSideOnly) {
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        MessageHeaderID messageHeaderID = buildMessageHeaderID(integrationObject);
        // Keyed by the channel id's string form so that a channel used by several receivers is
        // read only once, while the LinkedHashMap keeps the sender channel ahead of the receivers.
        Map<String, CommunicationChannelID> channelIds = new LinkedHashMap<>();
        try {
            InboundProcessing inboundProcessing;
            List<OutboundProcessing> outboundProcessings;
            // The 7.5 service is used when the system offers it; otherwise the older integrated
            // configuration service is read. Both give the same inbound and outbound processing.
            if (integratedConfiguration750Client.isServiceAvailable(connectionProperties)) {
                List<IntegratedConfiguration750> icos = integratedConfiguration750Client.read(connectionProperties, List.of(messageHeaderID));
                if (CollectionUtils.isEmpty(icos)) {
                    throw new ApplicationException(format("Integrated configuration %s wasn't found on %s", messageHeaderID, agent.getSystemId()));
                }
                // Only the first returned ICO is used; the read asks for the single header built
                // above.
                inboundProcessing = icos.get(0).getInboundProcessing();
                outboundProcessings = icos.get(0).getOutboundProcessing();
            } else {
                List<IntegratedConfiguration> icos = integratedConfigurationClient.read(connectionProperties, List.of(messageHeaderID));
                if (CollectionUtils.isEmpty(icos)) {
                    throw new ApplicationException(format("Integrated configuration %s wasn't found on %s", messageHeaderID, agent.getSystemId()));
                }
                inboundProcessing = icos.get(0).getInboundProcessing();
                outboundProcessings = icos.get(0).getOutboundProcessing();
            }
            // The sender channel comes from inbound processing and is skipped when only the
            // receiver side is wanted or when no channel is set.
            if (!receiverSideOnly && inboundProcessing != null && inboundProcessing.getCommunicationChannel() != null) {
                channelIds.put(inboundProcessing.getCommunicationChannel().toString(), inboundProcessing.getCommunicationChannel());
            }
            // Every outbound processing with a channel adds a receiver channel; duplicates
            // collapse onto the same key.
            for (OutboundProcessing outboundProcessing : outboundProcessings) {
                if (outboundProcessing.getCommunicationChannel() != null) {
                    channelIds.put(outboundProcessing.getCommunicationChannel().toString(), outboundProcessing.getCommunicationChannel());
                }
            }
            // With no channel ids the directory is not called and an empty list is returned.
            if (channelIds.isEmpty()) {
                return new ArrayList<>();
            }
            // Full channel objects are read in one call, in the order of the collected ids.
            return communicationChannelClient.read(connectionProperties, new ArrayList<>(channelIds.values()));
        } catch (DirectoryOperationException ex) {
            throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while reading scenario channels:"), ex);
        }
    }

    /**
     * Only integrated configurations carry their channels; classic scenarios are not supported.
     */
    static MessageHeaderID buildMessageHeaderID(IntegrationObject integrationObject) {
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        // A missing header, or missing PI data, means the object is not an integrated
        // configuration, and every caller fails here before any directory call.
        MessageHeaderID header = proIntegrationObjectData == null ? null : proIntegrationObjectData.getHeader();
        if (header == null) {
            throw new ApplicationException(format("Integration object %s is not an integrated configuration of PI/PO", integrationObject.getTitle()));
        }
        // Returns a new instance built from the six header fields rather than the object's own
        // header.
        return new MessageHeaderID(
            header.getSenderPartyID(),
            header.getSenderComponentID(),
            header.getInterfaceName(),
            header.getInterfaceNamespace(),
            header.getReceiverPartyID(),
            header.getReceiverComponentID()
        );
    }

    /**
     * Every module type other than SAP_LOG_MODULE maps to the IRT module name.
     */
    String getModuleName(IntegrationConstants.ModuleType moduleType) {
        return moduleType == IntegrationConstants.ModuleType.SAP_LOG_MODULE ? sapLogModuleName : irtModuleName;
    }

    boolean hasModule(CommunicationChannel channel, String moduleName) {
        ModuleProcess moduleProcess = channel.getModuleProcess();
        // A channel without a module process has no modules; steps match only on the exact module
        // name.
        return moduleProcess != null && moduleProcess.getProcessStep().stream().anyMatch(step -> Objects.equals(step.getModuleName(), moduleName));
    }

    /**
     * Adds the module as the first step of the channel's module process, with its own parameter
     * group holding the given parameters. Returns whether the channel changed.
     */
    boolean addModule(CommunicationChannel channel, String moduleName, Map<String, String> parameters) {
        // Already present means unchanged, so repeated adds neither duplicate the step nor mark
        // the channel for saving.
        if (hasModule(channel, moduleName)) {
            return false;
        }
        if (channel.getModuleProcess() == null) {
            channel.setModuleProcess(new ModuleProcess());
        }
        // The group id is the part after the last slash, lower-cased, plus "_irt":
        // "AF_Modules/MessageLoggerBean" gives "messageloggerbean_irt", and "GarravanIrtModule"
        // (no slash, lastIndexOf gives -1, so the substring starts at 0) gives
        // "garravanirtmodule_irt".
        String parameterGroupId = moduleName.substring(moduleName.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT) + "_irt";
        ProcessStep processStep = new ProcessStep();
        processStep.setModuleName(moduleName);
        processStep.setModuleType(MODULE_TYPE_LOCAL_ENTERPRISE_BEAN);
        processStep.setParameterGroupID(parameterGroupId);
        // Index 0 puts the new step ahead of all existing steps, so it runs first in the module
        // chain.
        channel.getModuleProcess().getProcessStep().add(0, processStep);
        ParameterGroup parameterGroup = new ParameterGroup();
        parameterGroup.setParameterGroupID(parameterGroupId);
        // Each map entry becomes one parameter, in the map's iteration order; an empty map gives
        // an empty group.
        parameters.forEach((name, value) -> {
            RestrictedGenericProperty property = new RestrictedGenericProperty();
            property.setName(name);
            property.setValue(value);
            parameterGroup.getParameter().add(property);
        });
        channel.getModuleProcess().getParameterGroup().add(parameterGroup);
        return true;
    }

    /**
     * Removes every step of the module and the parameter groups only those steps used. Returns
     * whether the channel changed.
     */
    boolean removeModule(CommunicationChannel channel, String moduleName) {
        if (!hasModule(channel, moduleName)) {
            return false;
        }
        ModuleProcess moduleProcess = channel.getModuleProcess();
        // The group ids are collected before the steps are removed, because afterwards they can no
        // longer be found.
        List<String> removedGroupIds = moduleProcess.getProcessStep().stream()
            .filter(step -> Objects.equals(step.getModuleName(), moduleName))
            .map(ProcessStep::getParameterGroupID)
            .toList();
        moduleProcess.getProcessStep().removeIf(step -> Objects.equals(step.getModuleName(), moduleName));
        List<String> stillUsedGroupIds = moduleProcess.getProcessStep().stream().map(ProcessStep::getParameterGroupID).toList();
        // A group is dropped only if a removed step used it and no remaining step does. Example:
        // steps X(g1), M(g2), Y(g2) with M removed keep g2 because Y still refers to it, while
        // M(g3) alone would drop g3.
        moduleProcess.getParameterGroup().removeIf(group -> removedGroupIds.contains(group.getParameterGroupID()) && !stillUsedGroupIds.contains(group.getParameterGroupID()));
        return true;
    }

    /**
     * A channel holds password properties when an adapter attribute's name marks it as a password.
     */
    boolean hasPasswordProperties(CommunicationChannel channel) {
        for (GenericProperty property : channel.getAdapterSpecificAttribute()) {
            // StringUtils.lowerCase returns null for a null name, and such a property is skipped
            // by the check below.
            String name = StringUtils.lowerCase(property.getName());
            // The match is on substrings of the lower-cased name: "SMTP_Pwd" becomes "smtp_pwd"
            // and counts, while the property's value is never looked at.
            if (name != null && (name.contains("password") || name.contains("pwd") || name.contains("secret"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts a changed channel into the request's with/without password lists.
     */
    void collectChangedChannel(AddOrRemoveProModuleRequest request, CommunicationChannel channel) {
        // The two lists live in the request, which updateChangedChannelsAndResultEntry reads
        // later; a channel added here twice would be saved twice.
        if (hasPasswordProperties(channel)) {
            request.getChannelsToUpdateWithPasswordProperties().add(channel);
        } else {
            request.getChannelsToUpdateWithoutPasswordProperties().add(channel);
        }
    }
}
