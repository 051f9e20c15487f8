/*
 * Mutable request body that carries each field of a test configuration as a plain property. Lombok
 * generates getters, setters and a toString over all fields, so logging the request prints every
 * value. Primitive flags and the int stay false and 0 when never set, while strings, enums, lists
 * and the set stay null.
 */
package com.garravan.irt.testing.integrationobject.dto;

import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * New test configuration of an integration object as sent by the UI. Expression lists arrive as
 * one string each (expressions separated by ";").
 */
@Getter
@Setter
@ToString
public class UpdateTestConfigurationRequest {
    private String itemIgnoreExpressions;
    private String messagePropertiesIgnoreExpressions;
    private String orderExpressions;
    /**
     * Same ";"-separated format that
     * TestConfigurationUtils.createCollectionItemIdentificationRules splits into rules.
     */
    private String collectionItemIdentificationExpressions;
    private String headersToSendForciblyExpressions;
    private boolean useExpectedMessageEncodingDuringComparison;
    private boolean useAlphaNumericOrderNumber;
    private boolean dontCalculateOrderNumberForSingleEntry;
    private CompareType comparisonStrategyType;
    private String ediFunctionalGroupCorrelationKey;
    private String ediMessageCorrelationKey;
    private int resultNotificationDelay;
    /**
     * Independent flags; nothing in this class checks them against each other.
     */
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
    private IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings;
    private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage;
    private boolean validateReceiverIntegration;
    private boolean defineHeadersFromInboundMessageToSendForcibly;
    /**
     * Together with the two fields below it, these are the arguments
     * TestConfigurationUtils.validateRunStepsSelectionStrategy takes: the strategy must be
     * non-null and the filter must have no blank names.
     */
    private RunStepsSelectionStrategy runStepsSelectionStrategy;
    /**
     * A set, so duplicate run step names collapse to one.
     */
    private Set<String> runStepsFilter;
    private boolean useOnlyFinishingRunSteps;
}
