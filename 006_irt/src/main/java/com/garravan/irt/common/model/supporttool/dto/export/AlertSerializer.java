/*
 * Converts alert objects to and from indented XML or JSON text using two shared Jackson mappers
 * that are configured once, when the class loads. Reading XML is a two-step process. A regex first
 * pulls out the alertType element, and that type then decides which concrete alert class the whole
 * document is bound to. Writing picks a Jackson view from the alert's type and two flags. A
 * property tagged with a view is written only when the active view is that view or extends it, so
 * a combined view pulls in every narrower view it inherits.
 */
package com.garravan.irt.common.model.supporttool.dto.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class AlertSerializer {

    protected static final transient XmlMapper docXmlMapper = new XmlMapper();

    static {
        docXmlMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Dates are written as ISO-8601 text rather than epoch numbers, with a colon in the
        // offset, such as +01:00 instead of +0100.
        docXmlMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        docXmlMapper.setDateFormat(new StdDateFormat().withColonInTimeZone(true));
        // Unknown elements are skipped, so documents carrying extra fields still bind; empty
        // objects serialize instead of failing.
        docXmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        docXmlMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    /**
     * Configured exactly like the XML mapper, so both formats share the same date and failure
     * behaviour.
     */
    protected static final transient ObjectMapper docJsonMapper = new ObjectMapper();

    static {
        docJsonMapper.enable(SerializationFeature.INDENT_OUTPUT);
        docJsonMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        docJsonMapper.setDateFormat(new StdDateFormat().withColonInTimeZone(true));
        docJsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        docJsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    public static AlertDto fromXmlDoc(String xmlDoc) throws IOException {

        // Only word characters are captured, e.g. <alertType>CPI_METRIC_ALERT</alertType> yields
        // CPI_METRIC_ALERT. Because . does not cross line breaks, the start tag, value and end tag
        // must sit on one line.
        Pattern alertTypePattern = Pattern.compile(".*<alertType>([\\w]+)</alertType>.*");
        AlertDto.Type alertType = null;
        try {
            String alertTypeFromXml = null;
            Matcher matcher = alertTypePattern.matcher(xmlDoc);
            if (matcher.find()) {
                alertTypeFromXml = matcher.group(1);
            }
            // With no match the group stays null, and isBlank treats null the same as empty.
            if (StringUtils.isBlank(alertTypeFromXml)) {
                throw new IllegalArgumentException("Couldn't find alertType element");
            }
            // valueOf is case-sensitive and throws for any name that is not an enum constant.
            alertType = AlertDto.Type.valueOf(alertTypeFromXml);
        } catch (Exception ex) {
            // Each failure here, including a missing element or an unknown name, surfaces as
            // IllegalArgumentException. The root-cause text is appended and the original exception
            // is kept as the cause.
            throw new IllegalArgumentException("Couldn't fetch alert type from provided document: " + ExceptionUtils.getRootCauseMessage(ex), ex);
        }

        // The scenario and message variants of the same product share one class. The whole
        // document is parsed again into that class.
        switch (alertType) {
            case PRO_SCENARIO_ALERT:
            case PRO_MESSAGE_ALERT:
                return docXmlMapper.readValue(xmlDoc, ProAlert.class);
            case CPI_SCENARIO_ALERT:
            case CPI_MESSAGE_ALERT:
                return docXmlMapper.readValue(xmlDoc, CpiAlert.class);
            case CPI_METRIC_ALERT:
                return docXmlMapper.readValue(xmlDoc, MetricAlert.class);
            case API_MGMT_ALERT:
                return docXmlMapper.readValue(xmlDoc, ApiManagementAlert.class);
            default:
                throw new IllegalArgumentException("Unexpected alert type:" + alertType);
        }
    }

    public static String toXmlDoc(AlertDto alertToSerialize, boolean withAttachmentsPayload, boolean withNotificationMessage) throws JsonProcessingException {
        return toDoc(alertToSerialize, docXmlMapper, withAttachmentsPayload, withNotificationMessage);
    }

    public static String toJsonDoc(AlertDto alertToSerialize, boolean withAttachmentsPayload, boolean withNotificationMessage) throws JsonProcessingException {
        return toDoc(alertToSerialize, docJsonMapper, withAttachmentsPayload, withNotificationMessage);
    }

    private static String toDoc(AlertDto alertToSerialize, ObjectMapper docMapper, boolean withAttachmentsPayload, boolean withNotificationMessage)
            throws JsonProcessingException {
        // The alert type must not be null, because switching on a null enum throws
        // NullPointerException.
        switch (alertToSerialize.getAlertType()) {
            case PRO_SCENARIO_ALERT:
            case CPI_SCENARIO_ALERT: {
                Class<?> serializationView = SerializationViews.AlertWithScenarioMetadata.class;
                // The two-flag test must come first; otherwise the else-if chain would stop at a
                // single-flag view. For example, attachments true and notification false yields
                // AlertWithScenarioMetadataAndAttachmentPayloads, which also includes
                // AlertWithScenarioMetadata and Included properties.
                if (withAttachmentsPayload && withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithScenarioMetadataAndAttachmentPayloadsAndNotificationMessage.class;
                } else if (withAttachmentsPayload) {
                    serializationView = SerializationViews.AlertWithScenarioMetadataAndAttachmentPayloads.class;
                } else if (withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithScenarioMetadataAndNotificationMessage.class;
                }
                return docMapper
                        .writerWithView(serializationView)
                        .writeValueAsString(alertToSerialize);
            }
            case PRO_MESSAGE_ALERT:
            case CPI_MESSAGE_ALERT:
            case CPI_METRIC_ALERT: {
                // AlertWithMessageMetadata extends AlertWithScenarioMetadata, so message and
                // metric alerts also get the scenario-metadata properties.
                Class<?> serializationView = SerializationViews.AlertWithMessageMetadata.class;
                if (withAttachmentsPayload && withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithMessageMetadataAndAttachmentPayloadsAndNotificationMessage.class;
                } else if (withAttachmentsPayload) {
                    serializationView = SerializationViews.AlertWithMessageMetadataAndAttachmentPayloads.class;
                } else if (withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithMessageMetadataAndNotificationMessage.class;
                }
                return docMapper
                        .writerWithView(serializationView)
                        .writeValueAsString(alertToSerialize);
            }
            default: {
                // Types not listed above, API_MGMT_ALERT among them, start from Included, so
                // neither metadata view's properties are written.
                Class<?> serializationView = SerializationViews.Included.class;
                if (withAttachmentsPayload && withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithAttachmentPayloadsAndNotificationMessage.class;
                } else if (withAttachmentsPayload) {
                    serializationView = SerializationViews.AlertWithAttachmentPayloads.class;
                } else if (withNotificationMessage) {
                    serializationView = SerializationViews.AlertWithNotificationMessage.class;
                }
                return docMapper
                        .writerWithView(serializationView)
                        .writeValueAsString(alertToSerialize);
            }
        }
    }

    /**
     * Marker interfaces whose inheritance decides inclusion. No view here extends Ignored, so
     * properties tagged Ignored are never written by these writers.
     */
    public static class SerializationViews {
        public interface Ignored {
        }

        public interface Included {
        }

        public interface AlertWithAttachmentPayloads extends Included {
        }

        public interface AlertWithNotificationMessage extends Included {
        }

        public interface AlertWithScenarioMetadata extends Included {
        }

        public interface AlertWithMessageMetadata extends AlertWithScenarioMetadata {
        }

        public interface AlertWithAttachmentPayloadsAndNotificationMessage extends AlertWithAttachmentPayloads, AlertWithNotificationMessage {
        }

        public interface AlertWithScenarioMetadataAndAttachmentPayloads extends AlertWithAttachmentPayloads, AlertWithScenarioMetadata {
        }

        public interface AlertWithScenarioMetadataAndNotificationMessage extends AlertWithNotificationMessage, AlertWithScenarioMetadata {
        }

        public interface AlertWithScenarioMetadataAndAttachmentPayloadsAndNotificationMessage
                extends AlertWithAttachmentPayloads, AlertWithScenarioMetadata, AlertWithNotificationMessage {
        }

        /**
         * Each combined message view extends the matching scenario combination plus
         * AlertWithMessageMetadata, keeping the message views a superset of the scenario views.
         */
        public interface AlertWithMessageMetadataAndAttachmentPayloads extends AlertWithScenarioMetadataAndAttachmentPayloads, AlertWithMessageMetadata {
        }

        public interface AlertWithMessageMetadataAndNotificationMessage extends AlertWithScenarioMetadataAndNotificationMessage, AlertWithMessageMetadata {
        }

        public interface AlertWithMessageMetadataAndAttachmentPayloadsAndNotificationMessage extends AlertWithScenarioMetadataAndAttachmentPayloads,
                AlertWithMessageMetadata, AlertWithNotificationMessage {
        }
    }
}
