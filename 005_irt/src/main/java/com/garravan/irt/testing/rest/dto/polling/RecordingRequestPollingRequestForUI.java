/*
 * Read-only UI view of one recording request polling result, built through the Lombok builder
 * generated from its constructor.
 */
package com.garravan.irt.testing.rest.dto.polling;

import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.testing.polling.model.PollingStatistics;
import com.garravan.irt.testing.polling.model.WsPollingStatus;

import java.util.Date;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

@Getter
class RecordingRequestPollingRequestForUI extends AbstractEntityPollingRequestForUI {

    /**
     * Short id-and-title reference to the recording request whose results were polled; the
     * transformer fills it from that request's id and entity title.
     */
    private GeneralShortInfo recordingRequest;

    /**
     * Lombok generates a builder over these parameters, so each builder setter name matches a
     * parameter name here.
     */
    @Builder
    public RecordingRequestPollingRequestForUI(
        WsPollingStatus status,
        boolean ignoreMessagesCache,
        String reason,
        boolean finished,
        String errorMessage,
        String entityType,
        String entityId,
        String ownerGlobalPoolingRequestId,
        Date entityCreationDate,
        int countOfRequiredForPollingMessagesOrGroups,
        int countOfPolledMessagesOrGroups,
        int messageEntryPollingRequestsSize,
        PollingStatistics pollingStatistics,
        Set<String> notFoundRunStepIds,
        GeneralShortInfo recordingRequest
    ) {
        // The first fourteen parameters go to the parent in this exact order, so they must stay
        // aligned with the parent constructor's signature.
        super(
            status,
            ignoreMessagesCache,
            reason,
            finished,
            errorMessage,
            entityType,
            entityId,
            ownerGlobalPoolingRequestId,
            entityCreationDate,
            countOfRequiredForPollingMessagesOrGroups,
            countOfPolledMessagesOrGroups,
            messageEntryPollingRequestsSize,
            pollingStatistics,
            notFoundRunStepIds
        );
        this.recordingRequest = recordingRequest;
    }

}
