package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingSide;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

/**
 * An object of a connected system that can be recorded and tested: a CPI iFlow, iFlow chain,
 * Event Mesh integration or B2B scenario, or a PI/PO scenario object. The platform specific data
 * is loaded into {@link #objectData}.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"agent", "objectData", "testConfiguration", "recordingConfiguration", "senderScenario"})
public class IntegrationObject extends AbstractEntity {

    private String organizationId;
    private String agentId;
    private String title;
    private IntegrationObjectType objectType;
    private String hash;
    private Date lastSynchronizationDate;
    /**
     * Id of the CPI object data, when the object lives on a CPI tenant.
     */
    private String hcpObjectDataId;
    /**
     * Id of the PI/PO object data, when the object lives on a PI/PO system.
     */
    private String proObjectDataId;
    private String testConfigurationId;
    private String recordingConfigurationId;

    private Agent agent;
    private IntegrationObjectData objectData;
    private TestConfiguration testConfiguration;
    private RecordingConfiguration recordingConfiguration;
    /**
     * The object whose sender scenario is used when testing this one on the sender side.
     */
    private IntegrationObject senderScenario;

    public IntegrationObject(String id) {
        setId(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends IntegrationObjectData> T getConcreteObjectData(Class<T> objectDataClass) {
        return objectDataClass.isInstance(objectData) ? (T) objectData : null;
    }

    @JsonIgnore
    public CpiIntegrationObjectData getCpiIntegrationObjectData() {
        return getConcreteObjectData(CpiIntegrationObjectData.class);
    }

    @JsonIgnore
    public ProIntegrationObjectData getProIntegrationObjectData() {
        return getConcreteObjectData(ProIntegrationObjectData.class);
    }

    /**
     * @return the platform of the agent when loaded, otherwise the one implied by the loaded object data
     */
    public Platform getPlatform() {
        if (agent != null) {
            return agent.getPlatform();
        }
        if (proObjectDataId != null || objectData instanceof ProIntegrationObjectData) {
            return Platform.PRO;
        }
        if (hcpObjectDataId != null || objectData instanceof CpiIntegrationObjectData) {
            return Platform.CPI;
        }
        return null;
    }

    @JsonIgnore
    public String getAgentSystemId() {
        return agent == null ? null : agent.getSystemId();
    }

    /**
     * @return the title of the loaded object data, or the stored title
     */
    @JsonIgnore
    public String getEntityTitle() {
        return objectData != null && objectData.getTitle() != null ? objectData.getTitle() : title;
    }

    /**
     * @return true when the object is a PI/PO one (its PI/PO data is the primary data)
     */
    public boolean checkIfProObjectIsPrimary() {
        return proObjectDataId != null;
    }

    public void throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain() {
        CpiIntegrationObjectData.AdditionalData data = getCpiIntegrationObjectData().getDeserializedAdditionalData();
        if (data.getSenderIFlow() == null || CollectionUtils.isEmpty(data.getChainedIFlows())) {
            throw new ApplicationModelException(String.format("Sender or chained IFlows are missed in IFlow chain %s", getEntityTitle()));
        }
    }

    public void throwExceptionIfQueuesAreMissedInEventMeshIntegration() {
        CpiIntegrationObjectData.AdditionalData data = getCpiIntegrationObjectData().getDeserializedAdditionalData();
        if (CollectionUtils.isEmpty(data.getSubscriptionsMetadataForInput()) || CollectionUtils.isEmpty(data.getSubscriptionsMetadataForOutput())) {
            throw new ApplicationModelException(String.format("Input or output queues are missed in Event Mesh integration %s", getEntityTitle()));
        }
    }

    /**
     * Sets on each integration object the agent with its agent id, when present in the list.
     */
    public static void fillAgent(List<IntegrationObject> integrationObjects, List<Agent> agents) {
        Map<String, Agent> idToAgent = new HashMap<>();
        agents.forEach(agent -> idToAgent.put(agent.getId(), agent));
        integrationObjects.forEach(integrationObject -> integrationObject.setAgent(idToAgent.get(integrationObject.getAgentId())));
    }

    public static String serializeTestConfiguration(TestConfiguration testConfiguration) {
        return writeJson(testConfiguration);
    }

    public static TestConfiguration deserializeTestConfiguration(String testConfiguration) {
        return readJson(testConfiguration, TestConfiguration.class, TestConfiguration::new);
    }

    /**
     * How recorded messages of this object are compared and how test messages are sent.
     */
    @Getter
    @Setter
    @ToString
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TestConfiguration implements Serializable {
        private String itemIgnoreExpressions;
        private String messagePropertiesIgnoreExpressions;
        private String orderExpressions;
        private boolean useExpectedMessageEncodingDuringComparison;
        private boolean useAlphaNumericOrderNumber;
        private boolean dontCalculateOrderNumberForSingleEntry;
        private CompareType comparisonStrategyType;
        private String ediFunctionalGroupCorrelationKey;
        private String ediMessageCorrelationKey;
        private int resultNotificationDelay;
        private boolean ignoreXmlAttributes;
        private boolean compareXmlAttributes;
        private boolean trimWhitespacesInXmlBeforeComparison;
        private boolean runOnSenderScenario;
        private String senderScenarioId;
        private String captionLabelOfMessageEntryToLookupTestIdentifiers;
        private boolean testWithMockData;
        private boolean testWithOrWithoutModulesAutomatically;
        private boolean testWithAgentSenderModules;
        private boolean testWithTransmissionNumberModule;
        private boolean stopMessageWhenProcessingIsFinished;
        private boolean test3rdStageMessageInBaselineTestCases;
        private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending;
        private AggregationSettings aggregationSettings;
        @Builder.Default
        private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>();
        private boolean validateReceiverIntegration;
        private boolean defineHeadersFromInboundMessageToSendForcibly;
        private RunStepsSelectionStrategy runStepsSelectionStrategy;
        @Builder.Default
        private Set<String> runStepsFilter = new LinkedHashSet<>();
        private boolean useOnlyFinishingRunSteps;
        private List<String> collectionItemIdentificationRules;

        @JsonIgnore
        public boolean isHasAggregationSettings() {
            return aggregationSettings != null;
        }

        /**
         * How test messages of an aggregating scenario are correlated.
         */
        @Getter
        @Setter
        @ToString
        @NoArgsConstructor
        public static class AggregationSettings implements Serializable {
            private String inboundMessageCorrelationIdRegex;
        }
    }

    /**
     * Which messages are recorded for this object and how they are ordered.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class RecordingConfiguration implements Serializable {
        private Set<String> messageFilter = new LinkedHashSet<>();
        private Set<String> partnerFilter = new LinkedHashSet<>();
        private int messageCount;
        private boolean enablePerMessageAndPartnerCombinationStrategy;
        private Integer recordingPeriod;
        private String messageExpression;
        private String partnerExpression;
        private String orderExpressions;
        private boolean useAlphaNumericOrderNumber;
        private boolean dontCalculateOrderNumberForSingleEntry;
        private boolean splitterModeEnabled;
        private String splitterId;
        private ProcessingSide splitterModeSide;
        private boolean record3rdStageMessage;
        private boolean recordAdapterPayloadsIfPossible;
        private boolean recordBiCaptionForInboundMessagesForcibly;
        private boolean downloadMplAttachments;
        private RunStepsSelectionStrategy runStepsSelectionStrategy;
        private Set<String> runStepsFilter = new LinkedHashSet<>();
        private boolean useOnlyFinishingRunSteps;
    }
}
