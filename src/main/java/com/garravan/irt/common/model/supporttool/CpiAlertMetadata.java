/*
 * Alert metadata for CPI alerts: the error text, a simplified form and its hash, plus two nested
 * parts. One part describes the integration flow and package involved, the other the failed
 * message with its logged custom headers.
 */
package com.garravan.irt.common.model.supporttool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class CpiAlertMetadata extends AlertMetadata {

    private String errorMessage;
    private String simplifiedErrorMessage;
    private String errorHash;
    /**
     * Both nested parts start null, so callers must check each before use.
     */
    private ScenarioMetadata scenarioMetadata;
    private MessageMetadata messageMetadata;

    @Getter
    @Setter
    @ToString
    public static class ScenarioMetadata implements Serializable {

        private String integrationFlowName;
        private String integrationFlowDisplayedName;
        private String integrationFlowVersion;
        private String integrationPackageName;
        private String integrationPackageDisplayedName;
        private String relatedIntegrationObjectId;
    }

    @Getter
    @Setter
    @ToString
    public static class MessageMetadata implements Serializable {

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
        /**
         * Starts as an empty list, so it is never null unless a caller sets null.
         */
        private List<CpiCustomHeader> customHeaders = new ArrayList<>();
    }
}
