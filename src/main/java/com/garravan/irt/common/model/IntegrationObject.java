/*
 * Models a recordable, testable object together with the links loaded around it: its agent,
 * platform data, test and recording settings and sender scenario. Stored ids sit beside the loaded
 * objects, and getPlatform and getEntityTitle prefer a loaded object and fall back to the stored
 * value. The typed getters over objectData return null when the loaded data belongs to another
 * platform, so the CPI checks need CPI data loaded first. TestConfiguration copies its comparison
 * fields to and from ComparisonSettingsData and rewrites that data's JSON string;
 * RecordingConfiguration only holds values.
 */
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
    /**
     * Number of test cases created for this object; filled by IntegrationObjectDao.setCountersForIntegrationObjects.
     */
    private int numberOfTestCases;
    /**
     * Number of recording requests of this object; filled by IntegrationObjectDao.setCountersForIntegrationObjects.
     */
    private int numberOfRecordingRequests;

    // Loaded links filled by callers (fillAgent sets agent). They are left out of toString, so
    // printing an object does not print its agent, data, configurations or its sender scenario,
    // which is itself an IntegrationObject.
    private Agent agent;
    private IntegrationObjectData objectData;
    private TestConfiguration testConfiguration;
    private RecordingConfiguration recordingConfiguration;
    /**
     * The object whose sender scenario is used when testing this one on the sender side.
     */
    private IntegrationObject senderScenario;

    // Builds a bare reference that holds only the id; every loaded link is null and both counters
    // are zero.
    public IntegrationObject(String id) {
        setId(id);
    }

    // Returns objectData cast to the requested class, or null when the data is of another class or
    // not loaded, since isInstance(null) is false. The unchecked cast runs only after the
    // isInstance check, so it cannot throw ClassCastException; e.g. an object holding
    // ProIntegrationObjectData gives null from getCpiIntegrationObjectData.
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
        // A loaded agent decides alone. Otherwise PRO is checked before CPI, so an object with
        // both a proObjectDataId and CPI data reports PRO. With agent and ids null and
        // CpiIntegrationObjectData loaded, the result is CPI; with no agent, no ids and no data,
        // it is null.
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
        // Null whenever the agent is not loaded, even if agentId is set.
        return agent == null ? null : agent.getSystemId();
    }

    /**
     * @return the title of the loaded object data, or the stored title
     */
    @JsonIgnore
    public String getEntityTitle() {
        // Loaded data wins only when its title is non-null. CPI data already falls back from
        // displayed to technical name, so displayedName null with technicalName "Orders_In" gives
        // "Orders_In"; with both null, the stored title is used.
        return objectData != null && objectData.getTitle() != null ? objectData.getTitle() : title;
    }

    /**
     * @return true when the object is a PI/PO one (its PI/PO data is the primary data)
     */
    public boolean checkIfProObjectIsPrimary() {
        // Looks only at the stored id, not at loaded data. An object whose PI/PO data is loaded
        // but whose proObjectDataId is null gives false here, while getPlatform reports PRO.
        return proObjectDataId != null;
    }

    public void throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain() {
        // Needs CPI data loaded. For other or missing data, getCpiIntegrationObjectData returns
        // null and this line throws NullPointerException before any check.
        CpiIntegrationObjectData.AdditionalData data = getCpiIntegrationObjectData().getDeserializedAdditionalData();
        // A chain counts as complete only with a sender iFlow and at least one chained iFlow; a
        // null chained list and an empty one both count as missing.
        if (data.getSenderIFlow() == null || CollectionUtils.isEmpty(data.getChainedIFlows())) {
            throw new ApplicationModelException(String.format("Sender or chained IFlows are missed in IFlow chain %s", getEntityTitle()));
        }
    }

    public void throwExceptionIfQueuesAreMissedInEventMeshIntegration() {
        CpiIntegrationObjectData.AdditionalData data = getCpiIntegrationObjectData().getDeserializedAdditionalData();
        // Same CPI data precondition as the chain check. Both subscription lists must be
        // non-empty, null counts as empty, and the message names the object by getEntityTitle.
        if (CollectionUtils.isEmpty(data.getSubscriptionsMetadataForInput()) || CollectionUtils.isEmpty(data.getSubscriptionsMetadataForOutput())) {
            throw new ApplicationModelException(String.format("Input or output queues are missed in Event Mesh integration %s", getEntityTitle()));
        }
    }

    /**
     * Sets on each integration object the agent with its agent id, when present in the list.
     */
    public static void fillAgent(List<IntegrationObject> integrationObjects, List<Agent> agents) {
        // Indexes agents by id; when ids repeat, the later agent in the list wins.
        Map<String, Agent> idToAgent = new HashMap<>();
        agents.forEach(agent -> idToAgent.put(agent.getId(), agent));
        // Every object's agent is overwritten, so an object whose agentId is not among the agents
        // ends up with a null agent even if one was loaded before.
        integrationObjects.forEach(integrationObject -> integrationObject.setAgent(idToAgent.get(integrationObject.getAgentId())));
    }

    // Static helpers that turn a TestConfiguration into JSON text and back; parsing passes
    // TestConfiguration::new as the supplier to readJson.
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
        /**
         * Builder.Default makes the builder start these collections empty instead of null, because
         * the builder ignores plain field initializers.
         */
        @Builder.Default
        private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>();
        private boolean validateReceiverIntegration;
        private boolean defineHeadersFromInboundMessageToSendForcibly;
        private RunStepsSelectionStrategy runStepsSelectionStrategy;
        /**
         * A LinkedHashSet keeps run step names in the order they were added and drops duplicates.
         */
        @Builder.Default
        private Set<String> runStepsFilter = new LinkedHashSet<>();
        private boolean useOnlyFinishingRunSteps;
        private List<String> collectionItemIdentificationRules;
        private List<String> headersToSendForcibly;
        /**
         * Warning about the configuration found when it was last checked (e.g. run steps of the
         * filter that no longer exist).
         */
        private String warning;

        /**
         * JsonIgnore keeps this derived flag out of the JSON. It is true for any non-null
         * settings, even ones whose two fields are both null.
         */
        @JsonIgnore
        public boolean isHasAggregationSettings() {
            return aggregationSettings != null;
        }

        /**
         * Copies the comparison part of this configuration into the additional data of the given
         * comparison settings (and serializes it).
         */
        public void copyToComparisonSettings(ComparisonSettingsData comparisonSettingsData) {
            // Works on the cached parsed data of the settings, so the serialize call at the end is
            // what writes these values into the settings' JSON string; without that call the
            // string keeps the old values.
            ComparisonSettingsData.AdditionalData data = comparisonSettingsData.getDeserializedAdditionalData();
            // Only comparison and sending fields are copied. Notification delay, sender scenario
            // fields, module and stage flags, aggregation settings, forced headers and warning
            // stay out of the settings.
            data.setItemIgnoreExpressions(itemIgnoreExpressions);
            data.setMessagePropertiesIgnoreExpressions(messagePropertiesIgnoreExpressions);
            data.setOrderExpressions(orderExpressions);
            data.setUseExpectedMessageEncodingDuringComparison(useExpectedMessageEncodingDuringComparison);
            data.setUseAlphaNumericOrderNumber(useAlphaNumericOrderNumber);
            data.setDontCalculateOrderNumberForSingleEntry(dontCalculateOrderNumberForSingleEntry);
            data.setComparisonStrategyType(comparisonStrategyType);
            data.setEdiFunctionalGroupCorrelationKey(ediFunctionalGroupCorrelationKey);
            data.setEdiMessageCorrelationKey(ediMessageCorrelationKey);
            data.setIgnoreXmlAttributes(ignoreXmlAttributes);
            data.setCompareXmlAttributes(compareXmlAttributes);
            data.setTrimWhitespacesInXmlBeforeComparison(trimWhitespacesInXmlBeforeComparison);
            data.setTestWithMockData(testWithMockData);
            // Copied into a new list so later edits of this configuration do not reach the
            // settings; a null list becomes an empty one.
            data.setAdditionalMessagePropertiesToSendWithTestMessage(new ArrayList<>(nullToEmpty(additionalMessagePropertiesToSendWithTestMessage)));
            data.setRunStepsSelectionStrategy(runStepsSelectionStrategy);
            // A null filter becomes an empty set; a non-null one becomes a new LinkedHashSet with
            // the same order.
            data.setRunStepsFilter(runStepsFilter == null ? new LinkedHashSet<>() : new LinkedHashSet<>(runStepsFilter));
            data.setUseOnlyFinishingRunSteps(useOnlyFinishingRunSteps);
            // Unlike the other collections, null stays null here, so an unset rule list stays
            // unset in the copy.
            data.setCollectionItemIdentificationRules(collectionItemIdentificationRules == null ? null : new ArrayList<>(collectionItemIdentificationRules));
            data.setDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending(dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending);
            data.setValidateReceiverIntegration(validateReceiverIntegration);
            comparisonSettingsData.serializeAdditionalData();
        }

        /**
         * Takes the comparison part of this configuration from the additional data of the given
         * comparison settings.
         */
        public void copyFromComparisonSettings(ComparisonSettingsData comparisonSettingsData) {
            // Mirrors copyToComparisonSettings over the same fields. It only reads the settings,
            // so nothing is serialized, and fields outside the comparison part keep their current
            // values.
            ComparisonSettingsData.AdditionalData data = comparisonSettingsData.getDeserializedAdditionalData();
            itemIgnoreExpressions = data.getItemIgnoreExpressions();
            messagePropertiesIgnoreExpressions = data.getMessagePropertiesIgnoreExpressions();
            orderExpressions = data.getOrderExpressions();
            useExpectedMessageEncodingDuringComparison = data.isUseExpectedMessageEncodingDuringComparison();
            useAlphaNumericOrderNumber = data.isUseAlphaNumericOrderNumber();
            dontCalculateOrderNumberForSingleEntry = data.isDontCalculateOrderNumberForSingleEntry();
            comparisonStrategyType = data.getComparisonStrategyType();
            ediFunctionalGroupCorrelationKey = data.getEdiFunctionalGroupCorrelationKey();
            ediMessageCorrelationKey = data.getEdiMessageCorrelationKey();
            ignoreXmlAttributes = data.isIgnoreXmlAttributes();
            compareXmlAttributes = data.isCompareXmlAttributes();
            trimWhitespacesInXmlBeforeComparison = data.isTrimWhitespacesInXmlBeforeComparison();
            testWithMockData = data.isTestWithMockData();
            // New collections again, so this configuration and the settings never share a list or
            // set; null properties become an empty list and a null filter an empty set.
            additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>(nullToEmpty(data.getAdditionalMessagePropertiesToSendWithTestMessage()));
            runStepsSelectionStrategy = data.getRunStepsSelectionStrategy();
            runStepsFilter = data.getRunStepsFilter() == null ? new LinkedHashSet<>() : new LinkedHashSet<>(data.getRunStepsFilter());
            useOnlyFinishingRunSteps = data.isUseOnlyFinishingRunSteps();
            collectionItemIdentificationRules = data.getCollectionItemIdentificationRules() == null ? null : new ArrayList<>(data.getCollectionItemIdentificationRules());
            dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending = data.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending();
            validateReceiverIntegration = data.isValidateReceiverIntegration();
        }

        /**
         * Returns the same list when it is non-null, so callers wrap the result in a new ArrayList
         * to get a copy.
         */
        private static <T> List<T> nullToEmpty(List<T> list) {
            return list == null ? new ArrayList<>() : list;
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
            /**
             * Format (String.format, one %s for the correlation id) of the text injected into the
             * inbound message; empty means the bare correlation id.
             */
            private String inboundMessageCorrelationIdTemplate;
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
        /**
         * Insertion-ordered sets, empty on a new instance, so filters keep the order their entries
         * were added in and hold no duplicates.
         */
        private Set<String> messageFilter = new LinkedHashSet<>();
        private Set<String> partnerFilter = new LinkedHashSet<>();
        private int messageCount;
        private boolean enablePerMessageAndPartnerCombinationStrategy;
        /**
         * An Integer, unlike the int counters, so it can be left unset as null rather than zero.
         */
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
        /**
         * Warning about the configuration found when it was last checked.
         */
        private String warning;
    }
}
