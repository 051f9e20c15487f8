/*
 * Abstract export form of an alert, written to and read from XML or JSON. fromAlert picks a mapper
 * overload by alert type and casts the concrete metadata to match. The serializer methods pass the
 * instance to AlertSerializer, along with flags that select JSON views. Those views tag the
 * notification message and the attachment file details, so each call can include or leave them
 * out. Nested enums translate agent and model enums by constant name, and nested classes hold rule
 * and attachment details.
 */
package com.garravan.irt.common.model.supporttool.dto.export;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.common.model.supporttool.dto.export.mapper.AlertExportMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JacksonXmlRootElement(localName = "alert")
@Getter
@Setter
@ToString
public abstract class AlertDto {

    protected String agentSystemId;
    protected Platform platform;
    protected Type alertType;

    /**
     * In XML, each type is written as a <type> element inside a <possibleAlertTypes> wrapper;
     * attachments below follow the same pattern.
     */
    @JacksonXmlProperty(localName = "type")
    @JacksonXmlElementWrapper(localName = "possibleAlertTypes")
    protected List<Type> possibleAlertTypes;

    protected String alertId;
    protected String groupId;
    protected String ruleId;
    protected String consumerId;
    protected Date alertTime;
    protected int dayOfWeek;
    protected boolean supportsReprocessing;

    protected RuleMetadata rule;

    @JsonView(AlertSerializer.SerializationViews.AlertWithNotificationMessage.class)
    protected String notificationMessage;

    @JacksonXmlProperty(localName = "attachment")
    @JacksonXmlElementWrapper(localName = "attachments")
    protected List<Attachment> attachments;

    /**
     * Creates and stores an empty list on first access, so callers can add attachments without a
     * null check. Later calls return that same list.
     */
    public List<Attachment> getAttachments() {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        return attachments;
    }

    /**
     * Scenario and message variants of PRO and CPI share one overload each. The cast relies on the
     * concrete metadata matching the reported type. Any other type raises
     * IllegalArgumentException, and a null type fails at the switch.
     */
    public static AlertDto fromAlert(Alert alertModel) {
        AlertExportMapper alertExportMapper = AlertExportMapper.INSTANCE;
        switch (alertModel.getAlertType()) {
            case PRO_SCENARIO_ALERT:
            case PRO_MESSAGE_ALERT:
                return alertExportMapper.prepareAlertForExport((ProAlertMetadata) alertModel.getConcreteAlertMetadata());
            case CPI_SCENARIO_ALERT:
            case CPI_MESSAGE_ALERT:
                return alertExportMapper.prepareAlertForExport((CpiAlertMetadata) alertModel.getConcreteAlertMetadata());
            case API_MGMT_ALERT:
                return alertExportMapper.prepareAlertForExport((ApiManagementAlertMetadata) alertModel.getConcreteAlertMetadata());
            case CPI_METRIC_ALERT:
                return alertExportMapper.prepareAlertForExport((MetricAlertMetadata) alertModel.getConcreteAlertMetadata());
            default:
                throw new IllegalArgumentException("Unexpected alert type: " + alertModel.getAlertType());
        }
    }

    public static AlertDto fromXmlDoc(String xmlDoc) throws IOException {
        return AlertSerializer.fromXmlDoc(xmlDoc);
    }

    /**
     * The notification-message flag is fixed to false here, whereas toJsonDoc forwards the
     * caller's choice.
     */
    public String toXmlDoc(boolean withAttachmentsPayload) throws JsonProcessingException {
        return AlertSerializer.toXmlDoc(this, withAttachmentsPayload, false);
    }

    public String toJsonDoc(boolean withAttachmentsPayload, boolean withNotificationMessage) throws JsonProcessingException {
        return AlertSerializer.toJsonDoc(this, withAttachmentsPayload, withNotificationMessage);
    }

    public enum Platform {
        PRO,
        CPI,
        API_MANAGEMENT,
        API_HUB;

        /**
         * Matches by constant name, so every agent platform needs a same-named constant here.
         * valueOf throws IllegalArgumentException for any name other than PRO, CPI, API_MANAGEMENT
         * or API_HUB.
         */
        public static Platform fromAgentPlatform(com.garravan.irt.common.model.enumeration.Platform agentPlatform) {
            return valueOf(agentPlatform.name());
        }
    }

    public enum Type {
        PRO_MESSAGE_ALERT,
        PRO_SCENARIO_ALERT,
        CPI_MESSAGE_ALERT,
        CPI_METRIC_ALERT,
        CPI_SCENARIO_ALERT,
        API_MGMT_ALERT;

        /**
         * Null maps to null. Otherwise the type is matched by name, and an AlertType with no
         * same-named Type makes valueOf throw.
         */
        public static Type fromAlertType(AlertType alertType) {
            if (alertType == null) {
                return null;
            }
            return valueOf(alertType.name());
        }

        /**
         * A null list gives null. Otherwise a new list is built in the same order, and null
         * entries stay null.
         */
        public static List<Type> fromAlertTypes(List<AlertType> alertTypes) {
            if (alertTypes == null) {
                return null;
            }
            List<Type> transformed = new ArrayList<>();
            alertTypes.forEach(alertTypeToTransform -> transformed.add(fromAlertType(alertTypeToTransform)));
            return transformed;
        }
    }

    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder({"id", "title", "labels", "criticality"})
    public static class RuleMetadata {
        private String id;
        private String title;

        @JacksonXmlProperty(localName = "label")
        @JacksonXmlElementWrapper(localName = "labels")
        private List<String> labels;

        private int criticality;
    }

    @Getter
    @Setter
    @ToString
    public static class Attachment {
        private String id;
        private String name;

        /**
         * The file name, extension and payload carry the attachment-payload view, which callers
         * request through withAttachmentsPayload.
         */
        @JsonView(AlertSerializer.SerializationViews.AlertWithAttachmentPayloads.class)
        private String fileNameWithExtension;

        @JsonView(AlertSerializer.SerializationViews.AlertWithAttachmentPayloads.class)
        private String extension;

        /**
         * Left out of toString, so the payload text never enters the generated string.
         */
        @ToString.Exclude
        @JsonView(AlertSerializer.SerializationViews.AlertWithAttachmentPayloads.class)
        private String payload;

        /**
         * The raw bytes are kept out of toString and are never read or written by Jackson.
         */
        @ToString.Exclude
        @JsonIgnore
        private byte[] originalPayload;
    }
}
