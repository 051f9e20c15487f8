/*
 * Alert metadata for PRO alerts: the error details in code, label, raw, simplified and hashed
 * form. Two nested parts hold the scenario (channel, adapter, integration object) and the failed
 * message (ids, parties, interface, status).
 */
package com.garravan.irt.common.model.supporttool;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class ProAlertMetadata extends AlertMetadata {

    private String piRuleId;
    private String errorCategory;
    private String errorCode;
    private String errorLabel;
    private String errorMessage;
    private String simplifiedErrorMessage;
    private String errorHash;
    /**
     * Both nested parts start null and must be checked before use.
     */
    private ScenarioMetadata scenarioMetadata;
    private MessageMetadata messageMetadata;

    @Getter
    @Setter
    @ToString
    public static class ScenarioMetadata implements Serializable {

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

    @Getter
    @Setter
    @ToString
    public static class MessageMetadata implements Serializable {

        private String messageId;
        private String referenceId;
        private String parentId;
        private String messageKey;
        private String direction;
        private String qualityOfService;
        private Date startTime;
        private String status;
        private String monitoringUrl;
        /**
         * The primitive int and boolean fields here read 0 or false when unset.
         */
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
}
