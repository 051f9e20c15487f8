/*
 * Data holder for exporting one alert as JSON, adding error details and two optional nested
 * metadata blocks to what AlertDto carries. Jackson reads the Lombok-generated getters and
 * setters, writes properties in the listed order, and includes each nested block only under its
 * own serialization view.
 */
package com.garravan.irt.common.model.supporttool.dto.export;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The order list also names properties this class does not declare, such as agentSystemId and
 * alertTime, so inherited fields come out first and this class's own fields follow; toString
 * likewise prints the superclass part first.
 */
@Getter
@Setter
@ToString(callSuper = true)
@JsonPropertyOrder({
    "agentSystemId",
    "platform",
    "alertType",
    "possibleAlertTypes",
    "alertId",
    "groupId",
    "ruleId",
    "consumerId",
    "alertTime",
    "dayOfWeek",
    "supportsReprocessing",
    "rule",
    "notificationMessage",
    "piRuleId",
    "errorCategory",
    "errorCode",
    "errorLabel",
    "errorMessage",
    "simplifiedErrorMessage",
    "errorHash",
    "scenarioMetadata",
    "messageMetadata"
})
public class ProAlert extends AlertDto {

    private String piRuleId;
    private String errorCategory;
    private String errorCode;
    private String errorLabel;
    private String errorMessage;
    private String simplifiedErrorMessage;
    private String errorHash;
    // When a serialization view is active, this block is written only if that view is this class
    // or a subclass of it, so an export can leave out the scenario details.
    @JsonView(AlertSerializer.SerializationViews.AlertWithScenarioMetadata.class)
    private ScenarioMetadata scenarioMetadata;
    // Same rule as above, tied to the message metadata view.
    @JsonView(AlertSerializer.SerializationViews.AlertWithMessageMetadata.class)
    private MessageMetadata messageMetadata;

    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder({
        "messageId",
        "referenceId",
        "parentId",
        "messageKey",
        "direction",
        "qualityOfService",
        "startTime",
        "status",
        "monitoringUrl",
        "timesFailed",
        "fromParty",
        "fromService",
        "interfaceName",
        "interfaceNamespace",
        "toParty",
        "toService",
        "restartable",
        "cancelable",
        "payloadAttachmentId"
    })
    public static class MessageMetadata {

        private String messageId;
        private String referenceId;
        private String parentId;
        private String messageKey;
        private String direction;
        private String qualityOfService;
        private Date startTime;
        private String status;
        private String monitoringUrl;
        // Primitive, so an unset count is written as 0 rather than null; the two flags below
        // likewise default to false.
        private int timesFailed;
        private String fromParty;
        private String fromService;
        private String interfaceName;
        private String interfaceNamespace;
        private String toParty;
        private String toService;
        private boolean restartable;
        private boolean cancelable;
        private String payloadAttachmentId;
    }

    // Unlike ProAlert, the generated toString here covers only these fields, since no superclass
    // part is requested.
    @Getter
    @Setter
    @ToString
    @JsonPropertyOrder({
        "scenarioId",
        "channelParty",
        "channelService",
        "channelName",
        "adapterType",
        "adapterNamespace",
        "relatedIntegrationObjectType",
        "relatedIntegrationObjectName",
        "relatedIntegrationObjectId"
    })
    public static class ScenarioMetadata {

        private String scenarioId;
        private String channelParty;
        private String channelService;
        private String channelName;
        private String adapterType;
        private String adapterNamespace;
        private String relatedIntegrationObjectType;
        private String relatedIntegrationObjectName;
        private String relatedIntegrationObjectId;
    }
}
