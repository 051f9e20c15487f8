/*
 * Copies an update request, field by field, into a new recording configuration through its
 * setters. The message filter, partner filter and run-steps filter are each copied into a new
 * LinkedHashSet. That keeps the source iteration order and stops later edits to the request sets
 * from reaching the configuration. Every other value is handed to its setter exactly as the getter
 * returns it. The mapper holds no state, so one instance can serve any number of calls.
 */
package com.garravan.irt.testing.rest.dto.mapper;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.testing.integrationobject.dto.UpdateRecordingConfigurationRequest;

import java.util.LinkedHashSet;
import java.util.Set;

public class RecordingConfigurationDtoMapperImpl implements RecordingConfigurationDtoMapper {

    @Override
    public IntegrationObject.RecordingConfiguration updateRecordingConfigurationRequestToRecordingConfiguration(UpdateRecordingConfigurationRequest updateRecordingConfigurationRequest) {
        // A null request yields null rather than an empty configuration, so callers must check the
        // result before using it.
        if ( updateRecordingConfigurationRequest == null ) {
            return null;
        }

        IntegrationObject.RecordingConfiguration recordingConfiguration = new IntegrationObject.RecordingConfiguration();

        // A null message filter is skipped, so the setter is never called and the field keeps the
        // value the new configuration started with. A non-null set such as {"A","B"} becomes a
        // separate set that still iterates A, then B.
        Set<String> set = updateRecordingConfigurationRequest.getMessageFilter();
        if ( set != null ) {
            recordingConfiguration.setMessageFilter( new LinkedHashSet<String>( set ) );
        }
        Set<String> set1 = updateRecordingConfigurationRequest.getPartnerFilter();
        if ( set1 != null ) {
            recordingConfiguration.setPartnerFilter( new LinkedHashSet<String>( set1 ) );
        }
        // From here the values are assigned with no null check, unlike the three sets. A null from
        // a reference-typed getter therefore reaches the configuration as null.
        recordingConfiguration.setMessageCount( updateRecordingConfigurationRequest.getMessageCount() );
        recordingConfiguration.setEnablePerMessageAndPartnerCombinationStrategy( updateRecordingConfigurationRequest.isEnablePerMessageAndPartnerCombinationStrategy() );
        recordingConfiguration.setRecordingPeriod( updateRecordingConfigurationRequest.getRecordingPeriod() );
        recordingConfiguration.setMessageExpression( updateRecordingConfigurationRequest.getMessageExpression() );
        recordingConfiguration.setPartnerExpression( updateRecordingConfigurationRequest.getPartnerExpression() );
        // The order expressions are passed on as the getter returns them, with no copy made in
        // this method.
        recordingConfiguration.setOrderExpressions( updateRecordingConfigurationRequest.getOrderExpressions() );
        recordingConfiguration.setUseAlphaNumericOrderNumber( updateRecordingConfigurationRequest.isUseAlphaNumericOrderNumber() );
        recordingConfiguration.setDontCalculateOrderNumberForSingleEntry( updateRecordingConfigurationRequest.isDontCalculateOrderNumberForSingleEntry() );
        recordingConfiguration.setSplitterModeEnabled( updateRecordingConfigurationRequest.isSplitterModeEnabled() );
        recordingConfiguration.setSplitterId( updateRecordingConfigurationRequest.getSplitterId() );
        recordingConfiguration.setSplitterModeSide( updateRecordingConfigurationRequest.getSplitterModeSide() );
        recordingConfiguration.setRecord3rdStageMessage( updateRecordingConfigurationRequest.isRecord3rdStageMessage() );
        recordingConfiguration.setRecordAdapterPayloadsIfPossible( updateRecordingConfigurationRequest.isRecordAdapterPayloadsIfPossible() );
        recordingConfiguration.setRecordBiCaptionForInboundMessagesForcibly( updateRecordingConfigurationRequest.isRecordBiCaptionForInboundMessagesForcibly() );
        recordingConfiguration.setDownloadMplAttachments( updateRecordingConfigurationRequest.isDownloadMplAttachments() );
        recordingConfiguration.setRunStepsSelectionStrategy( updateRecordingConfigurationRequest.getRunStepsSelectionStrategy() );
        // The run-steps filter follows the same rule as the other two sets: it is skipped when
        // null and copied into a LinkedHashSet otherwise.
        Set<String> set2 = updateRecordingConfigurationRequest.getRunStepsFilter();
        if ( set2 != null ) {
            recordingConfiguration.setRunStepsFilter( new LinkedHashSet<String>( set2 ) );
        }
        recordingConfiguration.setUseOnlyFinishingRunSteps( updateRecordingConfigurationRequest.isUseOnlyFinishingRunSteps() );

        return recordingConfiguration;
    }
}
