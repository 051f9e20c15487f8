/*
 * Export model for an API management alert, adding request, proxy and error details to the
 * AlertDto fields. Lombok generates the accessors and the no-argument constructor, which Jackson
 * uses to bind documents when AlertSerializer reads API_MGMT_ALERT.
 */
package com.garravan.irt.common.model.supporttool.dto.export;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Listed names are written first, in this order. Names not declared in this class come from the
 * superclass, and any unlisted properties follow afterwards.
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
        "messageId",
        "currentSystemTime",
        "clientReceivedStartTime",
        "timePassedAfterClientReceivedStartTime",
        "messageQueryString",
        "requestUri",
        "apiProxyName",
        "apiProxyRevision",
        "apiProxyTrackedObjectGroupId",
        "faultName",
        "errorContent",
        "errorMessage",
        "simplifiedErrorMessage",
        "errorStatusCode",
        "errorHash"
})
@NoArgsConstructor
public class ApiManagementAlert extends AlertDto {

    private String messageId;
    private Date currentSystemTime;
    private Date clientReceivedStartTime;
    // A primitive int stays 0 when the element is absent, so a missing value cannot be told apart
    // from zero.
    private int timePassedAfterClientReceivedStartTime;
    private String messageQueryString;
    private String requestUri;
    private String apiProxyName;
    private String apiProxyRevision;
    private String apiProxyTrackedObjectGroupId;
    private String faultName;
    private String errorContent;
    private String errorMessage;
    private String simplifiedErrorMessage;
    // Also defaults to 0 when the document omits it.
    private int errorStatusCode;
    private String errorHash;
}
