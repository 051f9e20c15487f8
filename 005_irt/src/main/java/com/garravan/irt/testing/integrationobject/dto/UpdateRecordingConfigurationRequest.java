/*
 * Mutable request carrying recording settings: message count, filters and expressions,
 * order-number options, splitter mode, extra recording flags and run-step selection. It has no
 * validate method, so any field left unset keeps its initial value.
 */
package com.garravan.irt.testing.integrationobject.dto;

import com.garravan.irt.common.model.enumeration.ProcessingSide;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class UpdateRecordingConfigurationRequest {

    /**
     * Starts at 3 unless set, while recordingPeriod has no initializer and so starts at 0.
     */
    private int messageCount = 3;

    private boolean enablePerMessageAndPartnerCombinationStrategy = false;
    private int recordingPeriod;
    private String messageExpression;
    private String partnerExpression;
    private Set<String> messageFilter;
    private Set<String> partnerFilter;
    private String orderExpressions;
    private boolean useAlphaNumericOrderNumber;
    private boolean dontCalculateOrderNumberForSingleEntry = false;

    /**
     * splitterId and splitterModeSide stay null unless set, whatever this flag holds.
     */
    private boolean splitterModeEnabled = false;
    private String splitterId;
    private ProcessingSide splitterModeSide;

    private boolean record3rdStageMessage = false;
    private boolean recordAdapterPayloadsIfPossible = false;
    private boolean recordBiCaptionForInboundMessagesForcibly = false;
    private boolean downloadMplAttachments = false;

    /**
     * Defaults to EXCLUDE_RUN_STEPS, while runStepsFilter stays null until set.
     */
    private RunStepsSelectionStrategy runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
    private Set<String> runStepsFilter;
    private boolean useOnlyFinishingRunSteps = false;

}
