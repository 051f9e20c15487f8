/*
 * Carries the recording settings of an integration object through the public v1 REST API as a
 * mutable bean. Lombok generates its getters, setters and toString, and Swagger Schema annotations
 * document each field. Jackson fills it from request JSON, and the three string-set filters go
 * through hand-written setters so that they arrive as sorted sets. Primitive fields that the
 * request leaves out default to 0 or false, while the boxed recording period and all object fields
 * stay null.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;
import java.util.SortedSet;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RecordingConfigurationV1 {

    @Schema(
        description = "Count of inbound messages to record"
    )
    private int messageCount;

    @Schema(
        description = "Enables 'per message/partner combination' strategy. " +
            "Configured amount of message groups will be recorded per each unique message/partner combination in specified recording period. " +
            "If recording uses historical lookup strategy, that historic lookup period will be used instead of" +
            "the recording period."
    )
    private boolean enablePerMessageAndPartnerCombinationStrategy;

    @Schema(
        description = "Recording period in hours. Used when 'per message/partner combination' strategy is enabled and future lookup strategy is used"
    )
    private Integer recordingPeriod;

    @Schema(
        description = "For XML message type you can place xPath expression, message part will be parsed using that expression, or use some constant value. " +
            "For other message types (non XML) you can define constant value only",
        example = "message_1"
    )
    private String messageExpression;

    @Schema(
        description = "For XML message type you can place xPath expression, message part will be parsed using that expression, or use some constant value. " +
            "For other message types (non XML) you can define constant value only",
        example = "/orders/order/receiver"
    )
    private String partnerExpression;

    @Schema(
        description = "Collection of message values"
    )
    private Set<String> messageFilter;

    @Schema(
        description = "Collection of partner values"
    )
    private Set<String> partnerFilter;

    @Schema(
        description = "Xpath expressions divided by semicolon. Applied to messages to determine their order. Required if some messages have identical interface metadata",
        example = "/message/id;//invoice/number"
    )
    private String orderExpressions;

    @Schema(
        description = "If enabled, order number will be calculated using alphanumeric strategy (default is digital)"
    )
    private boolean useAlphaNumericOrderNumber;

    @Schema(
        description = "If enabled, order number won't be calculated if message group has only one outbound message"
    )
    private boolean dontCalculateOrderNumberForSingleEntry;

    @Schema(
        description = "If enabled, synchronous service response will be (PRO agents only)"
    )
    private boolean record3rdStageMessage;

    @Schema(
        description = "Record payloads logged by the adapter if possible. Use only if you want to create a test case that should be migrated to CPI."
    )
    private boolean recordAdapterPayloadsIfPossible;

    @Schema(
        description = "Record BI caption instead of irtLogStage1 for inbound messages even though Sap Log Module is resolved for the integration object"
    )
    private boolean recordBiCaptionForInboundMessagesForcibly;

    @Schema(
        description = "Download MPL attachments, persisted messages and data store entries and treat them as messages (only for CPI)"
    )
    private boolean downloadMplAttachments;

    @Schema(
        description = "Include or exclude run steps from 'runStepsFilter' (only for CPI). Default value is EXCLUDE_RUN_STEPS."
    )
    private RunStepsSelectionStrategy runStepsSelectionStrategy;

    @Schema(
        description = "These steps are included or excluded depending on the value of 'runStepsSelectionStrategy' (only for CPI). " +
            "Default value is empty list. EXCLUDE_RUN_STEPS + empty list means record everything"
    )
    private Set<String> runStepsFilter;

    @Schema(
        description = "Record only finishing run steps (only for CPI). Default value is false. If true, all intermediate steps will be skipped. " +
            "If true, 'runStepsSelectionStrategy' and 'runStepsFilter' will be ignored"
    )
    private boolean useOnlyFinishingRunSteps;

    /**
     * Written by hand so the annotation can sit on it, since Lombok generates no setter when one
     * with that name already exists. Jackson then builds the value as a SortedSet, a TreeSet by
     * default, which gives ordered values without duplicates: for example, ["b","a","a"] becomes
     * [a, b].
     */
    @JsonDeserialize(as = SortedSet.class)
    public void setMessageFilter(final Set<String> messageFilter) {
        this.messageFilter = messageFilter;
    }

    @JsonDeserialize(as = SortedSet.class)
    public void setPartnerFilter(final Set<String> partnerFilter) {
        this.partnerFilter = partnerFilter;
    }

    @JsonDeserialize(as = SortedSet.class)
    public void setRunStepsFilter(final Set<String> runStepsFilter) {
        this.runStepsFilter = runStepsFilter;
    }

}
