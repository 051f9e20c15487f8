/*
 * Shared base for controllers that create and stop recording requests, delegating each call to the
 * recording request service with the current user's organization id.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationResponseV1;
import com.garravan.irt.testing.testcase.recording.RecordingRequestService;

import java.util.List;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Class contains methods that are concerned with recording requests
 */
@AllArgsConstructor
public abstract class AbstractRecordingRequestController {

    protected final RecordingRequestService recordingRequestService;
    protected final UserSearchService userSearchService;

    /**
     * The service returns a pair of id lists, and left and right are passed in that order to the
     * response constructor, so swapping them would swap the two lists in the response.
     */
    public RecordingRequestCreationResponseV1 doCreateRecordingRequests(RecordingRequestCreationRequestV1 recordingRequestCreationRequestV1) {
        Pair<List<String>, List<String>> pair = recordingRequestService.createRecordingRequests(recordingRequestCreationRequestV1, userSearchService.retrieveOrganizationId());
        return new RecordingRequestCreationResponseV1(pair.getLeft(), pair.getRight());
    }

    /**
     * The ids are passed through unchecked; the service limits the stop to the caller's
     * organization.
     */
    public void doStopRecordingRequests(List<String> recordingRequestIds) {
        recordingRequestService.stopRecording(recordingRequestIds, userSearchService.retrieveOrganizationId());
    }
}
