/*
 * Implements both directions of RecordingConfigurationStructMapperV1 by copying each property
 * through getters and setters. A null source yields null. Otherwise a fresh target is built, the
 * three string-set filters are wrapped in new LinkedHashSet instances, and the remaining values
 * are assigned directly. The two directions are not fully symmetric: toward the model a null
 * recording period is skipped, while toward the DTO it is copied as is.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds no fields, so one instance serves every call made through INSTANCE.
 */
public class RecordingConfigurationStructMapperV1Impl implements RecordingConfigurationStructMapperV1 {

    @Override
    public IntegrationObject.RecordingConfiguration recordingConfigurationV1ToRecordingConfiguration(RecordingConfigurationV1 recordingConfiguration) {
        // Null in gives null out, so callers can map an absent configuration without a check.
        if (recordingConfiguration == null) {
            return null;
        }

        IntegrationObject.RecordingConfiguration recordingConfiguration1 = new IntegrationObject.RecordingConfiguration();

        // Each filter set is copied into a new LinkedHashSet, so later changes to the source set
        // don't reach the target and the source's iteration order is kept. A null set is skipped,
        // leaving whatever the new target holds by default.
        Set<String> set = recordingConfiguration.getMessageFilter();
        if (set != null) {
            recordingConfiguration1.setMessageFilter(new LinkedHashSet<String>(set));
        }
        Set<String> set1 = recordingConfiguration.getPartnerFilter();
        if (set1 != null) {
            recordingConfiguration1.setPartnerFilter(new LinkedHashSet<String>(set1));
        }
        recordingConfiguration1.setMessageCount(recordingConfiguration.getMessageCount());
        recordingConfiguration1.setEnablePerMessageAndPartnerCombinationStrategy(recordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy());
        // Unlike the other values, a null recording period is not written, so the model keeps the
        // period that new RecordingConfiguration() gave it.
        if (recordingConfiguration.getRecordingPeriod() != null) {
            recordingConfiguration1.setRecordingPeriod(recordingConfiguration.getRecordingPeriod());
        }
        recordingConfiguration1.setMessageExpression(recordingConfiguration.getMessageExpression());
        recordingConfiguration1.setPartnerExpression(recordingConfiguration.getPartnerExpression());
        // Assigned straight from the getter; no new collection is built here, unlike for the three
        // filters.
        recordingConfiguration1.setOrderExpressions(recordingConfiguration.getOrderExpressions());
        recordingConfiguration1.setUseAlphaNumericOrderNumber(recordingConfiguration.isUseAlphaNumericOrderNumber());
        recordingConfiguration1.setDontCalculateOrderNumberForSingleEntry(recordingConfiguration.isDontCalculateOrderNumberForSingleEntry());
        recordingConfiguration1.setRecord3rdStageMessage(recordingConfiguration.isRecord3rdStageMessage());
        recordingConfiguration1.setRecordAdapterPayloadsIfPossible(recordingConfiguration.isRecordAdapterPayloadsIfPossible());
        recordingConfiguration1.setRecordBiCaptionForInboundMessagesForcibly(recordingConfiguration.isRecordBiCaptionForInboundMessagesForcibly());
        recordingConfiguration1.setDownloadMplAttachments(recordingConfiguration.isDownloadMplAttachments());
        recordingConfiguration1.setRunStepsSelectionStrategy(recordingConfiguration.getRunStepsSelectionStrategy());
        // Follows the same copy-or-skip rule as the other two filters.
        Set<String> set2 = recordingConfiguration.getRunStepsFilter();
        if (set2 != null) {
            recordingConfiguration1.setRunStepsFilter(new LinkedHashSet<String>(set2));
        }
        recordingConfiguration1.setUseOnlyFinishingRunSteps(recordingConfiguration.isUseOnlyFinishingRunSteps());

        return recordingConfiguration1;
    }

    @Override
    public RecordingConfigurationV1 recordingConfigurationToRecordingConfigurationV1(IntegrationObject.RecordingConfiguration recordingConfiguration) {
        // Uses the same null handling as the forward direction.
        if (recordingConfiguration == null) {
            return null;
        }

        RecordingConfigurationV1 recordingConfigurationV1 = new RecordingConfigurationV1();

        Set<String> set = recordingConfiguration.getMessageFilter();
        if (set != null) {
            recordingConfigurationV1.setMessageFilter(new LinkedHashSet<String>(set));
        }
        Set<String> set1 = recordingConfiguration.getPartnerFilter();
        if (set1 != null) {
            recordingConfigurationV1.setPartnerFilter(new LinkedHashSet<String>(set1));
        }
        // All three filters are copied before the scalar values here. As in the other direction, a
        // null set is left unset rather than replaced with an empty one.
        Set<String> set2 = recordingConfiguration.getRunStepsFilter();
        if (set2 != null) {
            recordingConfigurationV1.setRunStepsFilter(new LinkedHashSet<String>(set2));
        }
        recordingConfigurationV1.setMessageCount(recordingConfiguration.getMessageCount());
        recordingConfigurationV1.setEnablePerMessageAndPartnerCombinationStrategy(recordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy());
        // Copied even when null, so a model without a period makes the DTO's period null, whatever
        // the DTO started with. This is the reverse of the forward direction's skip.
        recordingConfigurationV1.setRecordingPeriod(recordingConfiguration.getRecordingPeriod());
        recordingConfigurationV1.setMessageExpression(recordingConfiguration.getMessageExpression());
        recordingConfigurationV1.setPartnerExpression(recordingConfiguration.getPartnerExpression());
        // Assigned from the getter without building a new collection, as in the forward direction.
        recordingConfigurationV1.setOrderExpressions(recordingConfiguration.getOrderExpressions());
        recordingConfigurationV1.setUseAlphaNumericOrderNumber(recordingConfiguration.isUseAlphaNumericOrderNumber());
        recordingConfigurationV1.setDontCalculateOrderNumberForSingleEntry(recordingConfiguration.isDontCalculateOrderNumberForSingleEntry());
        recordingConfigurationV1.setRecord3rdStageMessage(recordingConfiguration.isRecord3rdStageMessage());
        recordingConfigurationV1.setRecordAdapterPayloadsIfPossible(recordingConfiguration.isRecordAdapterPayloadsIfPossible());
        recordingConfigurationV1.setRecordBiCaptionForInboundMessagesForcibly(recordingConfiguration.isRecordBiCaptionForInboundMessagesForcibly());
        recordingConfigurationV1.setDownloadMplAttachments(recordingConfiguration.isDownloadMplAttachments());
        recordingConfigurationV1.setRunStepsSelectionStrategy(recordingConfiguration.getRunStepsSelectionStrategy());
        recordingConfigurationV1.setUseOnlyFinishingRunSteps(recordingConfiguration.isUseOnlyFinishingRunSteps());

        return recordingConfigurationV1;
    }
}
