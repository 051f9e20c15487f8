/*
 * Converts domain recording requests into public API v1 DTOs, either one at a time or as a list.
 * The single-object mapping copies the top-level fields directly. Four more values come from the
 * request's deserialized additional data, each read by its own private helper that returns null or
 * false when that data is absent. The recording configuration found there is converted field by
 * field, and its three filter sets are copied into new insertion-ordered sets. A null request,
 * list or configuration maps to null rather than throwing.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.HistoricLookupPeriod;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationV1;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RecordingRequestStructMapperV1Impl implements RecordingRequestStructMapperV1 {

    @Override
    public RecordingRequestV1 recordingRequestToRecordingRequestV1(RecordingRequest recordingRequest) {
        // A null element yields null here, so the list conversion keeps a null entry in the same
        // position instead of skipping it.
        if ( recordingRequest == null ) {
            return null;
        }

        RecordingRequestV1 recordingRequestV1 = new RecordingRequestV1();

        // Two steps are chained: the helper reads the configuration from the additional data, then
        // it is converted to the v1 type. If either link is missing, usedRecordingConfiguration
        // ends up null.
        recordingRequestV1.setUsedRecordingConfiguration( recordingConfigurationToRecordingConfigurationV1( recordingRequestDeserializedAdditionalDataUsedRecordingConfiguration( recordingRequest ) ) );
        // Each helper calls getDeserializedAdditionalData on its own, so that getter runs four
        // times for every mapped request.
        recordingRequestV1.setUpdateChannelsWithPassword( recordingRequestDeserializedAdditionalDataUpdateChannelsWithPassword( recordingRequest ) );
        recordingRequestV1.setFetchPolicy( recordingRequestDeserializedAdditionalDataFetchPolicy( recordingRequest ) );
        recordingRequestV1.setHistoricLookupPeriod( recordingRequestDeserializedAdditionalDataHistoricLookupPeriod( recordingRequest ) );
        recordingRequestV1.setId( recordingRequest.getId() );
        recordingRequestV1.setAgentObjectId( recordingRequest.getAgentObjectId() );
        recordingRequestV1.setTestingTemplateId( recordingRequest.getTestingTemplateId() );
        recordingRequestV1.setTestRunId( recordingRequest.getTestRunId() );
        recordingRequestV1.setCreationDate( recordingRequest.getCreationDate() );
        recordingRequestV1.setCreatedBy( recordingRequest.getCreatedBy() );
        recordingRequestV1.setMessageCount( recordingRequest.getMessageCount() );
        // The source state is always written, even when it is null, so the DTO's default of
        // STARTED never survives this mapping.
        recordingRequestV1.setState( recordingRequest.getState() );

        return recordingRequestV1;
    }

    @Override
    public List<RecordingRequestV1> recordingRequestListToRecordingRequestV1List(List<RecordingRequest> recordingRequests) {
        if ( recordingRequests == null ) {
            return null;
        }

        // The list is presized to the input size and filled in input order, so output index i
        // matches input index i.
        List<RecordingRequestV1> list = new ArrayList<>( recordingRequests.size() );
        for ( RecordingRequest recordingRequest : recordingRequests ) {
            list.add( recordingRequestToRecordingRequestV1( recordingRequest ) );
        }

        return list;
    }

    private IntegrationObject.RecordingConfiguration recordingRequestDeserializedAdditionalDataUsedRecordingConfiguration(RecordingRequest recordingRequest) {
        RecordingRequest.AdditionalData deserializedAdditionalData = recordingRequest.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getUsedRecordingConfiguration();
    }

    /**
     * Returns a new DTO, or null for null input. Every scalar and flag is copied one to one.
     */
    protected RecordingConfigurationV1 recordingConfigurationToRecordingConfigurationV1(IntegrationObject.RecordingConfiguration recordingConfiguration) {
        if ( recordingConfiguration == null ) {
            return null;
        }

        RecordingConfigurationV1 recordingConfigurationV1 = new RecordingConfigurationV1();

        // Each filter set is copied into a new LinkedHashSet, which keeps the source iteration
        // order and stops the DTO from sharing the source set. A null set is skipped, and the DTO
        // field keeps whatever value it had at construction.
        Set<String> set = recordingConfiguration.getMessageFilter();
        if ( set != null ) {
            recordingConfigurationV1.setMessageFilter( new LinkedHashSet<String>( set ) );
        }
        Set<String> set1 = recordingConfiguration.getPartnerFilter();
        if ( set1 != null ) {
            recordingConfigurationV1.setPartnerFilter( new LinkedHashSet<String>( set1 ) );
        }
        Set<String> set2 = recordingConfiguration.getRunStepsFilter();
        if ( set2 != null ) {
            recordingConfigurationV1.setRunStepsFilter( new LinkedHashSet<String>( set2 ) );
        }
        recordingConfigurationV1.setMessageCount( recordingConfiguration.getMessageCount() );
        recordingConfigurationV1.setEnablePerMessageAndPartnerCombinationStrategy( recordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy() );
        recordingConfigurationV1.setRecordingPeriod( recordingConfiguration.getRecordingPeriod() );
        recordingConfigurationV1.setMessageExpression( recordingConfiguration.getMessageExpression() );
        recordingConfigurationV1.setPartnerExpression( recordingConfiguration.getPartnerExpression() );
        // Unlike the three filter sets, orderExpressions is passed to the setter as is, with no
        // new collection made here.
        recordingConfigurationV1.setOrderExpressions( recordingConfiguration.getOrderExpressions() );
        recordingConfigurationV1.setUseAlphaNumericOrderNumber( recordingConfiguration.isUseAlphaNumericOrderNumber() );
        recordingConfigurationV1.setDontCalculateOrderNumberForSingleEntry( recordingConfiguration.isDontCalculateOrderNumberForSingleEntry() );
        recordingConfigurationV1.setRecord3rdStageMessage( recordingConfiguration.isRecord3rdStageMessage() );
        recordingConfigurationV1.setRecordAdapterPayloadsIfPossible( recordingConfiguration.isRecordAdapterPayloadsIfPossible() );
        recordingConfigurationV1.setRecordBiCaptionForInboundMessagesForcibly( recordingConfiguration.isRecordBiCaptionForInboundMessagesForcibly() );
        recordingConfigurationV1.setDownloadMplAttachments( recordingConfiguration.isDownloadMplAttachments() );
        recordingConfigurationV1.setRunStepsSelectionStrategy( recordingConfiguration.getRunStepsSelectionStrategy() );
        recordingConfigurationV1.setUseOnlyFinishingRunSteps( recordingConfiguration.isUseOnlyFinishingRunSteps() );

        return recordingConfigurationV1;
    }

    private boolean recordingRequestDeserializedAdditionalDataUpdateChannelsWithPassword(RecordingRequest recordingRequest) {
        RecordingRequest.AdditionalData deserializedAdditionalData = recordingRequest.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            // Missing additional data maps to false, so a DTO cannot tell "not recorded" apart
            // from an explicit false.
            return false;
        }
        return deserializedAdditionalData.isUpdateChannelsWithPassword();
    }

    private FetchPolicyType recordingRequestDeserializedAdditionalDataFetchPolicy(RecordingRequest recordingRequest) {
        RecordingRequest.AdditionalData deserializedAdditionalData = recordingRequest.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            // Missing additional data gives a null fetch policy. The historic lookup period below
            // follows the same rule.
            return null;
        }
        return deserializedAdditionalData.getFetchPolicy();
    }

    private HistoricLookupPeriod recordingRequestDeserializedAdditionalDataHistoricLookupPeriod(RecordingRequest recordingRequest) {
        RecordingRequest.AdditionalData deserializedAdditionalData = recordingRequest.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getHistoricLookupPeriod();
    }
}
