/*
 * Shapes a cloud integration alert for Jackson export to JSON or XML, adding error text, an error
 * hash and two nested metadata blocks to the shared alert fields. Each metadata block is gated by
 * its own @JsonView, so the view the serializer runs with decides which blocks appear, while
 * custom headers nest inside the message block.
 */
package com.garravan.irt.common.model.supporttool.dto.export;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@JsonPropertyOrder(value = {
    "agentSystemId", "platform", "alertType", "possibleAlertTypes", "alertId", "groupId", "ruleId", "consumerId",
    "alertTime", "dayOfWeek", "supportsReprocessing", "rule", "notificationMessage", "errorMessage", "simplifiedErrorMessage",
    "errorHash", "scenarioMetadata", "messageMetadata"
})
public class CpiAlert extends AlertDto {

    private String errorMessage;

    private String simplifiedErrorMessage;

    private String errorHash;

    // Under default Jackson settings this is written when no view is active, or when this view
    // class or a subclass of it is active; the message block below is gated the same way by its
    // own view.
    @JsonView(AlertSerializer.SerializationViews.AlertWithScenarioMetadata.class)
    private ScenarioMetadata scenarioMetadata;

    @JsonView(AlertSerializer.SerializationViews.AlertWithMessageMetadata.class)
    private MessageMetadata messageMetadata;

    @JsonPropertyOrder(value = {
        "integrationFlowName", "integrationFlowDisplayedName", "integrationFlowVersion", "integrationPackageName",
        "integrationPackageDisplayedName", "relatedIntegrationObjectId"
    })
    @Getter
    @Setter
    @ToString
    public static class ScenarioMetadata {

        private String integrationFlowName;

        private String integrationFlowDisplayedName;

        private String integrationFlowVersion;

        private String integrationPackageName;

        private String integrationPackageDisplayedName;

        private String relatedIntegrationObjectId;
    }

    // The order omits restartable, restartPayloadAttachmentId and customHeaders, so Jackson writes
    // those unlisted properties after the listed ones.
    @JsonPropertyOrder(value = {
        "messageId", "lastErrorModelStepId", "status", "customStatus", "logLevel", "logStart", "logEnd", "applicationMessageId",
        "applicationMessageType", "sender", "receiver", "alternateWebLink", "firstLoggedPayloadAttachmentId"
    })
    @Getter
    @Setter
    @ToString
    public static class MessageMetadata {

        private String messageId;

        private String lastErrorModelStepId;

        private String status;

        private String customStatus;

        private String logLevel;

        private Date logStart;

        private Date logEnd;

        private String applicationMessageId;

        private String applicationMessageType;

        private String sender;

        private String receiver;

        private String alternateWebLink;

        private boolean restartable;

        private String restartPayloadAttachmentId;

        private String firstLoggedPayloadAttachmentId;

        // In XML the list is written as one customHeaders wrapper element holding one customHeader
        // element per entry.
        @JacksonXmlProperty(localName = "customHeader")
        @JacksonXmlElementWrapper(localName = "customHeaders")
        private List<CpiCustomHeaderDto> customHeaders;
    }

    @Getter
    @Setter
    @ToString
    public static class CpiCustomHeaderDto {

        /**
         * In XML the name becomes an attribute and the value becomes the element text, so a header
         * with name X and value Y is written as <customHeader name="X">Y</customHeader> inside the
         * wrapper above.
         */
        @JacksonXmlProperty(isAttribute = true)
        private String name;

        @JacksonXmlText
        private String value;
    }
}
