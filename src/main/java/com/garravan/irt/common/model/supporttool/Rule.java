/*
 * Entity for an alerting rule of a consumer, with its notification settings, its linked consumer
 * and external integrations, and extra options kept as a JSON string behind a lazily parsed
 * AdditionalData view. Nested enums give the e-mail content type with its MIME type, the webhook
 * attachment form, and the test XML kinds offered per platform.
 */
package com.garravan.irt.common.model.supporttool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An alerting rule of a consumer: which messages raise an alert (xpath over the alert XML) and
 * how notifications about them are built and sent.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Rule extends AbstractEntity {

    private String organizationId;
    private String consumerId;
    private String subject;
    private String message;
    private String xpath;
    private int stepNum;
    private int criticality;

    /**
     * The test XML is kept out of toString, along with the consumer, the integrations and the
     * parsed data.
     */
    @ToString.Exclude
    private String testXml;

    private AlertStatus initialStatus;
    private int muteSimilarNotificationsPeriod;
    private boolean doNotSendNotificationsAutomatically;
    private boolean doNotSendNotificationsForMessagesWithRetryStatusImmediately;
    private int periodAfterWhichMessageWithRetryStatusIsConsideredHandled;
    private Date creationDate;
    private String createdBy;
    private String additionalData;

    @ToString.Exclude
    private Consumer consumer;

    /**
     * Starts as an empty list, so it is not null on a new rule.
     */
    @ToString.Exclude
    private List<ExternalIntegration> externalIntegrations = new ArrayList<>();

    @JsonIgnore
    @ToString.Exclude
    private transient AdditionalData deserializedAdditionalData;

    public AdditionalData getDeserializedAdditionalData() {
        // Parsed once and reused: repeated calls return the same object, so edits made through it
        // add up until serializeAdditionalData writes them back.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = readJson(additionalData, AdditionalData.class, AdditionalData::new);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Dropping the cache before storing the new string stops the getter from returning options
        // parsed from the old one.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Must run after the parsed options are edited and before additionalData is read;
        // otherwise the edits exist only in the transient copy.
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData {

        /**
         * labels starts null while attachmentNames starts empty, so code reading labels must
         * handle null.
         */
        private Set<String> labels;
        private ContentType contentType;
        private WebHookAttachmentType webHookAttachmentType;
        private boolean sendAllAttachments;
        private List<String> attachmentNames = new ArrayList<>();
    }

    /**
     * How attachments travel in a webhook call: as multipart parts or Base64 text inside the JSON.
     */
    public enum WebHookAttachmentType {
        MULTIPART_FORM_DATA,
        BASE64_STRING
    }

    /**
     * Content type of the notification e-mail body.
     */
    @Getter
    @RequiredArgsConstructor
    public enum ContentType {
        HTML("text/html"),
        PLAIN_TEXT("text/plain");

        private final String mimeType;

        /**
         * A rule without a content type sends HTML.
         */
        public static String getMimeTypeWithDefaultIfNull(ContentType contentType) {
            return contentType == null ? HTML.getMimeType() : contentType.getMimeType();
        }
    }

    /**
     * Kinds of example alert XML a rule can be tested against; CUSTOM is written by the user.
     */
    public enum TestXmlType {
        PRO_MESSAGE_ALERT,
        PRO_SCENARIO_ALERT,
        CPI_MESSAGE_ALERT,
        CPI_SCENARIO_ALERT,
        CPI_METRIC_ALERT,
        API_MGMT_ALERT,
        CUSTOM;

        public static List<TestXmlType> getAvailableTestXmlTypes(Platform platform) {
            List<TestXmlType> testXmlTypes = new ArrayList<>();
            // A null platform makes the switch throw NullPointerException, and any platform
            // without a case gets only CUSTOM. For example, CPI gives CPI_MESSAGE_ALERT,
            // CPI_SCENARIO_ALERT, CPI_METRIC_ALERT, CUSTOM.
            switch (platform) {
                case PRO -> {
                    testXmlTypes.add(PRO_MESSAGE_ALERT);
                    testXmlTypes.add(PRO_SCENARIO_ALERT);
                }
                case CPI -> {
                    testXmlTypes.add(CPI_MESSAGE_ALERT);
                    testXmlTypes.add(CPI_SCENARIO_ALERT);
                    testXmlTypes.add(CPI_METRIC_ALERT);
                }
                case API_MANAGEMENT -> testXmlTypes.add(API_MGMT_ALERT);
                default -> {
                }
            }
            // CUSTOM is always added last, whatever the platform.
            testXmlTypes.add(CUSTOM);
            return testXmlTypes;
        }
    }
}
