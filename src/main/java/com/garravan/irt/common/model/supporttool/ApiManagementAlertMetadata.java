/*
 * Alert metadata for API management alerts: the failed message's request and timing, the API proxy
 * involved, and the error in raw, simplified and hashed form, on top of the shared fields.
 */
package com.garravan.irt.common.model.supporttool;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class ApiManagementAlertMetadata extends AlertMetadata {

    private String messageId;
    private Date currentSystemTime;
    private Date clientReceivedStartTime;
    /**
     * This field and errorStatusCode are primitive ints, so they read 0 when unset and are never
     * null.
     */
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
    private int errorStatusCode;
    private String errorHash;
}
