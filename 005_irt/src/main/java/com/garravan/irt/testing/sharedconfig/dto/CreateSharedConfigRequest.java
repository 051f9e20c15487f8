/*
 * Carries the settings for creating a shared test configuration: the platform and title; the
 * messages, partners, test cases and integration objects to include; how messages are compared and
 * ordered; and which run steps are chosen. Lombok generates the accessors, but the five list
 * fields have hand-written getters that turn a null list into an empty ArrayList kept in the
 * field. Callers can therefore read from or add to those lists without checking for null.
 */
package com.garravan.irt.testing.sharedconfig.dto;

import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateSharedConfigRequest {
    private Platform platform;
    private String title;
    private List<String> messages;
    private List<String> partners;
    private List<String> testCaseIds;
    private List<String> integrationObjectIds;
    private CompareType comparisonStrategyType;
    private String ediFunctionalGroupCorrelationKey;
    private String ediMessageCorrelationKey;
    private String itemIgnoreExpressions;
    private String messagePropertiesIgnoreExpressions;
    private String orderExpressions;
    private String collectionItemIdentificationExpressions;
    private boolean useExpectedMessageEncodingDuringComparison;
    private boolean useAlphaNumericOrderNumber;
    private boolean dontCalculateOrderNumberForSingleEntry;
    private boolean ignoreXmlAttributes;
    private boolean compareXmlAttributes;
    private boolean trimWhitespacesInXmlBeforeComparison;
    private boolean testWithMockData;
    private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage;
    private RunStepsSelectionStrategy runStepsSelectionStrategy;
    /**
     * runStepsFilter is a Set and has no such getter, so its Lombok getter returns null when the
     * field was never set.
     */
    private Set<String> runStepsFilter;
    private boolean useOnlyFinishingRunSteps;
    private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending;
    private boolean validateReceiverIntegration;

    public List<String> getMessages() {
        if (messages == null) {
            this.messages = new ArrayList<>();
        }
        return messages;
    }

    public List<String> getPartners() {
        if (partners == null) {
            this.partners = new ArrayList<>();
        }
        return partners;
    }

    public List<String> getTestCaseIds() {
        if (testCaseIds == null) {
            this.testCaseIds = new ArrayList<>();
        }
        return testCaseIds;
    }

    public List<String> getIntegrationObjectIds() {
        if (integrationObjectIds == null) {
            this.integrationObjectIds = new ArrayList<>();
        }
        return integrationObjectIds;
    }

    public List<DynamicProperty> getAdditionalMessagePropertiesToSendWithTestMessage() {
        if (additionalMessagePropertiesToSendWithTestMessage == null) {
            this.additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>();
        }
        return additionalMessagePropertiesToSendWithTestMessage;
    }
}
