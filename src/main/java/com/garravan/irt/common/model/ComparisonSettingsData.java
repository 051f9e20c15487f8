/*
 * Shared comparison configuration that ComparisonSettings rows point to by id. It lists the
 * messages, partners, integration objects and test cases it covers, and keeps its comparison
 * options in a JSON column that is parsed into AdditionalData on first access and cached.
 * AdditionalData also merges new ignore expressions into its ";"-separated expression strings.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * A shared comparison configuration that test cases and integration objects can use.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "deserializedAdditionalData")
public class ComparisonSettingsData extends AbstractEntity {
    private String organizationId;
    private String title;
    private Platform platform;
    private Date creationDate;
    /**
     * Lists start empty rather than null.
     */
    private List<String> messages = new ArrayList<>();
    private List<String> partners = new ArrayList<>();
    private List<IntegrationObjectShortInfo> integrationObjects = new ArrayList<>();
    private List<TestCaseShortInfo> testCases = new ArrayList<>();
    private String additionalData;

    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;

    /**
     * A new configuration gets its id at once: SharedConfigService links the settings rows to it
     * before the configuration row is inserted.
     */
    public ComparisonSettingsData() {
        // Every instance, including ones Jackson builds through this constructor, first gets a
        // random UUID; a stored id then replaces it through setId.
        setId(UUID.randomUUID().toString());
    }
    
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the (possibly changed) deserialized additional data back into the JSON column.
     */
    public void serializeAdditionalData() {
        // A null column is written as the JSON of an empty AdditionalData.
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String additionalData) {
        return readJson(additionalData, AdditionalData.class, AdditionalData::new);
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private CompareType comparisonStrategyType;
        private String ediFunctionalGroupCorrelationKey;
        private String ediMessageCorrelationKey;
        private String itemIgnoreExpressions;
        private String messagePropertiesIgnoreExpressions;
        private String orderExpressions;
        private boolean useExpectedMessageEncodingDuringComparison;
        private boolean useAlphaNumericOrderNumber;
        private boolean dontCalculateOrderNumberForSingleEntry;
        private boolean ignoreXmlAttributes;
        private boolean compareXmlAttributes;
        private boolean trimWhitespacesInXmlBeforeComparison;
        private boolean testWithMockData;
        private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>();
        private RunStepsSelectionStrategy runStepsSelectionStrategy;
        private Set<String> runStepsFilter = new LinkedHashSet<>();
        private boolean useOnlyFinishingRunSteps;
        private List<String> collectionItemIdentificationRules;
        private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending;
        private boolean validateReceiverIntegration;

        /**
         * Separator of the expressions in the expression strings.
         */
        private static final String EXPRESSIONS_SEPARATOR = ";";

        /**
         * @return the collection item identification rules as entered (never null)
         */
        @JsonIgnore
        public List<String> getCollectionItemIdentificationExpressionsStrings() {
            // A null list gives a new empty list that is not stored. Otherwise the field's own
            // list is returned, so changes to it change this object.
            return collectionItemIdentificationRules == null ? new ArrayList<>() : collectionItemIdentificationRules;
        }

        /**
         * Appends the given item and message property expressions to the ";"-separated ignore
         * expressions; blank ones and ones already present are skipped.
         */
        public void addToIgnoreList(List<String> newItemIgnoreExpressions, List<String> newMessagePropertiesIgnoreExpressions) {
            // The two strings are merged separately; each keeps its own order and duplicates are
            // removed within it.
            this.itemIgnoreExpressions = appendExpressions(itemIgnoreExpressions, newItemIgnoreExpressions);
            this.messagePropertiesIgnoreExpressions = appendExpressions(messagePropertiesIgnoreExpressions, newMessagePropertiesIgnoreExpressions);
        }

        private static String appendExpressions(String expressions, List<String> newExpressions) {
            // A null or empty list returns the old string as it is, without trimming or removing
            // duplicates.
            if (newExpressions == null || newExpressions.isEmpty()) {
                return expressions;
            }
            // The insertion-ordered set drops duplicates after trimming, keeping old expressions
            // first and new ones after them.
            Set<String> result = new LinkedHashSet<>();
            if (StringUtils.isNotBlank(expressions)) {
                // For old " a ; b;;" and new ["b", " c", ""], the set becomes a, b, c; blank
                // pieces of either source are skipped.
                for (String expression : expressions.split(EXPRESSIONS_SEPARATOR)) {
                    if (StringUtils.isNotBlank(expression)) {
                        result.add(expression.trim());
                    }
                }
            }
            for (String expression : newExpressions) {
                if (StringUtils.isNotBlank(expression)) {
                    result.add(expression.trim());
                }
            }
            // Pieces are joined with no spaces, giving "a;b;c" for the example above.
            return String.join(EXPRESSIONS_SEPARATOR, result);
        }
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class IntegrationObjectShortInfo implements Serializable {
        private String id;
        private String title;
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TestCaseShortInfo implements Serializable {
        private String id;
        private String title;
    }
}
