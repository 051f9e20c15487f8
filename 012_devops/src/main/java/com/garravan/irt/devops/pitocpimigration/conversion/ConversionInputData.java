/*
 * Holds the inputs for converting one integrated configuration: the configuration, four lookup
 * maps fixed at construction, and per-branch routing details such as receiver, receiver and
 * interface rules, flow label and parent vertex. The with methods set a field on the same instance
 * and return it for chaining. The copy constructor makes a new holder whose fields point to the
 * same objects as the source, so later with calls on the copy leave the source unchanged, while
 * changes inside shared maps, lists or option objects show in both. Several getters create and
 * keep an empty default on first read. calculateRoutingInfo turns the receiver and interface rule
 * into a routing branch id.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ConversionInputData {

    @Getter
    private final IntegratedConfiguration750 integratedConfiguration;
    @Getter
    private final Map<CommunicationChannelID, ChannelData> channelsMap;
    @Getter
    private final Map<XsltKey, XsltData> xsltMap;
    @Getter
    private final Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap;
    @Getter
    private final Map<DesignObjectID, OperationEntity> operationEntityMap;
    /**
     * Has no lazy default: stays null unless set through withMigrationLogData or copied from a
     * holder that had it.
     */
    @Getter
    private MigrationLogData migrationLogData;
    /**
     * Read through getMigrationOptions, which replaces null with a new default; the five fields
     * below and swcIdsMapping follow the same lazy pattern.
     */
    private MigrationOptions migrationOptions;
    private IFlowParameters iflowParameters;
    private ICOParameters icoParameters;
    private List<ModuleReplacement> moduleReplacements;
    private Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap;
    private Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap;
    @Getter
    private CPIFlowComponent parentVertex;
    @Getter
    private ReceiverDeterminationRule receiverDeterminationRule;
    @Getter
    private IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule;
    @Getter
    private CommunicationComponentID receiver;
    @Getter
    private DesignObjectID receiverInterface;
    @Getter
    private String flowLabel;
    private Map<String, LinkedHashSet<String>> swcIdsMapping;
    @Getter
    private String locationId;
    @Getter
    private String runtimeProfile;

    /**
     * Starts the four lookup maps as empty HashMaps; every other field stays null until a with
     * method sets it.
     */
    @Deprecated
    public ConversionInputData(IntegratedConfiguration750 integratedConfiguration) {
        this.integratedConfiguration = integratedConfiguration;
        this.channelsMap = new HashMap<>();
        this.xsltMap = new HashMap<>();
        this.operationMappingEntityMap = new HashMap<>();
        this.operationEntityMap = new HashMap<>();
    }

    /**
     * Keeps the given maps as passed, so later changes the caller makes to them are visible here.
     */
    public ConversionInputData(IntegratedConfiguration750 integratedConfiguration,
                               Map<CommunicationChannelID, ChannelData> channelsMap,
                               Map<XsltKey, XsltData> xsltMap,
                               Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap,
                               Map<DesignObjectID, OperationEntity> operationEntityMap) {
        this.integratedConfiguration = integratedConfiguration;
        this.channelsMap = channelsMap;
        this.xsltMap = xsltMap;
        this.operationMappingEntityMap = operationMappingEntityMap;
        this.operationEntityMap = operationEntityMap;
    }

    /**
     * Reads the source through its getters, so the source's lazy getters first create and store
     * their defaults there and the copy then holds those same objects. Only references are copied;
     * maps, lists and option objects are shared by both holders.
     */
    public ConversionInputData(ConversionInputData o) {
        this.integratedConfiguration = o.getIntegratedConfiguration();
        this.parentVertex = o.getParentVertex();
        this.receiverDeterminationRule = o.getReceiverDeterminationRule();
        this.receiverInterfaceRule = o.getReceiverInterfaceRule();
        this.receiver = o.getReceiver();
        this.receiverInterface = o.getReceiverInterface();
        this.channelsMap = o.getChannelsMap();
        this.xsltMap = o.getXsltMap();
        this.operationMappingEntityMap = o.getOperationMappingEntityMap();
        this.flowLabel = o.getFlowLabel();
        this.operationEntityMap = o.getOperationEntityMap();
        this.migrationLogData = o.getMigrationLogData();
        this.migrationOptions = o.getMigrationOptions();
        this.iflowParameters = o.getIflowParameters();
        this.icoParameters = o.getIcoParameters();
        this.moduleReplacements = o.getModuleReplacements();
        this.archiveProgramNameToCpiScriptResourceMap = o.getArchiveProgramNameToCpiScriptResourceMap();
        this.messageMappingNameToB2BMessageMappingDataMap = o.getMessageMappingNameToB2BMessageMappingDataMap();
        this.swcIdsMapping = o.getSwcIdsMapping();
        this.locationId = o.getLocationId();
        this.runtimeProfile = o.getRuntimeProfile();
    }

    /**
     * Changes and returns this instance instead of a new one; every with method below works the
     * same way.
     */
    public ConversionInputData withParentVertex(CPIFlowComponent parentEdge) {
        this.parentVertex = parentEdge;
        return this;
    }

    public ConversionInputData withReceiverRule(ReceiverDeterminationRule receiverRule) {
        this.receiverDeterminationRule = receiverRule;
        return this;
    }

    public ConversionInputData withReceiverInterfaceRule(IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule) {
        this.receiverInterfaceRule = receiverInterfaceRule;
        return this;
    }

    public ConversionInputData withReceiver(CommunicationComponentID receiver) {
        this.receiver = receiver;
        return this;
    }

    public ConversionInputData withReceiverInterface(DesignObjectID receiverInterface) {
        this.receiverInterface = receiverInterface;
        return this;
    }

    public ConversionInputData withFlowLabel(String flowLabel) {
        this.flowLabel = flowLabel;
        return this;
    }

    public ConversionInputData withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    public ConversionInputData withMigrationOptions(MigrationOptions migrationOptions) {
        this.migrationOptions = migrationOptions;
        return this;
    }

    public ConversionInputData withIflowParameters(IFlowParameters iflowParameters) {
        this.iflowParameters = iflowParameters;
        return this;
    }

    public ConversionInputData withIcoParameters(ICOParameters icoParameters) {
        this.icoParameters = icoParameters;
        return this;
    }

    public ConversionInputData withModuleReplacements(List<ModuleReplacement> moduleReplacements) {
        this.moduleReplacements = moduleReplacements;
        return this;
    }

    public ConversionInputData withArchiveProgramNameToCpiScriptResourceMap(Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap) {
        this.archiveProgramNameToCpiScriptResourceMap = archiveProgramNameToCpiScriptResourceMap;
        return this;
    }

    public ConversionInputData withMessageMappingNameToB2BMessageMappingDataMap(Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingParametersMap) {
        this.messageMappingNameToB2BMessageMappingDataMap = messageMappingNameToB2BMessageMappingParametersMap;
        return this;
    }

    public ConversionInputData withSwcIdsMapping(Map<String, LinkedHashSet<String>> swcIdsMapping) {
        this.swcIdsMapping = swcIdsMapping;
        return this;
    }

    public ConversionInputData withLocationId(String locationId) {
        this.locationId = locationId;
        return this;
    }

    public ConversionInputData withRuntimeProfile(String runtimeProfile) {
        this.runtimeProfile = runtimeProfile;
        return this;
    }

    /**
     * Never returns null: a missing value is replaced by a new default that is kept, so changes
     * made to the returned object persist in this holder.
     */
    public MigrationOptions getMigrationOptions() {
        if (migrationOptions == null) {
            this.migrationOptions = new MigrationOptions();
        }
        return migrationOptions;
    }

    public IFlowParameters getIflowParameters() {
        if (iflowParameters == null) {
            this.iflowParameters = new IFlowParameters();
        }
        return iflowParameters;
    }

    public ICOParameters getIcoParameters() {
        if (icoParameters == null) {
            this.icoParameters = new ICOParameters();
        }
        return icoParameters;
    }

    /**
     * Same effect as withIflowParameters, but returns nothing and so cannot be chained.
     */
    public void setIflowParameters(final IFlowParameters iflowParameters) {
        this.iflowParameters = iflowParameters;
    }

    /**
     * The list created here is stored, so entries callers add to it remain.
     */
    public List<ModuleReplacement> getModuleReplacements() {
        if (moduleReplacements == null) {
            this.moduleReplacements = new ArrayList<>();
        }
        return moduleReplacements;
    }

    public Map<String, CpiScriptResource> getArchiveProgramNameToCpiScriptResourceMap() {
        if (archiveProgramNameToCpiScriptResourceMap == null) {
            this.archiveProgramNameToCpiScriptResourceMap = new HashMap<>();
        }
        return archiveProgramNameToCpiScriptResourceMap;
    }

    public Map<String, B2BMessageMappingData> getMessageMappingNameToB2BMessageMappingDataMap() {
        if (messageMappingNameToB2BMessageMappingDataMap == null) {
            this.messageMappingNameToB2BMessageMappingDataMap = new HashMap<>();
        }
        return messageMappingNameToB2BMessageMappingDataMap;
    }

    /**
     * The default is a plain HashMap, so key order is not kept, while each value set keeps
     * insertion order.
     */
    public Map<String, LinkedHashSet<String>> getSwcIdsMapping() {
        if (swcIdsMapping == null) {
            this.swcIdsMapping = new HashMap<>();
        }
        return swcIdsMapping;
    }

    /**
     * The branch id is the receiver name, then "|" and the mapping name when either the mapping or
     * the interface name is non-empty, then "|" and the interface name when that one is non-empty.
     * Examples: receiver "R" with mapping "M" and no interface gives "R|M"; "R" with interface "I"
     * and no mapping gives "R||I"; neither gives "R"; no receiver with mapping "M" gives "|M".
     */
    public RoutingInfo calculateRoutingInfo() {
        String receiverName = getReceiverName();
        String operationMappingName = getOperationMappingName();
        String receiverInterfaceName = getReceiverInterfaceName();
        StringBuilder routingBranchIdBuilder = new StringBuilder(receiverName);
        // The mapping name is appended even when it is empty, which keeps the interface name in
        // third position.
        if (StringUtils.isNotEmpty(operationMappingName) || StringUtils.isNotEmpty(receiverInterfaceName)) {
            routingBranchIdBuilder.append("|");
            routingBranchIdBuilder.append(operationMappingName);
            if (StringUtils.isNotEmpty(receiverInterfaceName)) {
                routingBranchIdBuilder.append("|");
                routingBranchIdBuilder.append(receiverInterfaceName);
            }
        }
        // The receiver name is passed separately as well as inside the branch id.
        return new RoutingInfo(routingBranchIdBuilder.toString(), receiverName);
    }

    /**
     * Returns null when there is no interface rule or the rule has no mapping.
     */
    public DesignObjectID getOperationMapping() {
        if (receiverInterfaceRule != null && receiverInterfaceRule.getMapping() != null) {
            return receiverInterfaceRule.getMapping();
        }
        return null;
    }

    /**
     * Gives "" for a missing receiver, the bare component id when the party id is null or empty,
     * and otherwise the receiver's toString form.
     */
    private String getReceiverName() {
        if (receiver == null) {
            return "";
        } else if (StringUtils.isEmpty(receiver.getPartyID())) {
            return receiver.getComponentID();
        }
        return receiver.toString();
    }

    private String getOperationMappingName() {
        if (receiverInterfaceRule != null && receiverInterfaceRule.getMapping() != null) {
            return receiverInterfaceRule.getMapping().getName();
        }
        return "";
    }

    private String getReceiverInterfaceName() {
        // Only the first interface in the rule's list supplies the name; a null or empty list
        // gives "".
        if (receiverInterfaceRule != null && !CollectionUtils.isEmpty(receiverInterfaceRule.getInterface())) {
            return receiverInterfaceRule.getInterface().get(0).getName();
        }
        return "";
    }

}
