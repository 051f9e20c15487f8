/*
 * Filter body for searching recording requests, with getters and setters from Lombok. Calling
 * toRecordingRequestSearchCriteria joins these filters with an organization id supplied by the
 * caller, not by the request body.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.enumeration.RecordingStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString
@Schema(description = "If a field is null it will just not be added to the select request, so all objects with any value of that " +
        "field can be selected")
public class RecordingRequestsSearchRequestV1 {

    String integrationObjectId;

    List<String> testingTemplateIds;

    List<String> testRunIds;

    List<String> recordingRequestIds;

    List<RecordingStatus> recordingStatuses;

    /**
     * Primitive, so it is false when the body omits it; unlike the other filters it can never be
     * null.
     */
    boolean testRunIdNull;

    /**
     * Arguments are passed in the constructor's positional order, and the lists are handed over
     * without copying. Reordering fields here would silently swap the criteria.
     */
    public RecordingRequestSearchCriteria toRecordingRequestSearchCriteria(String organizationId) {
        return new RecordingRequestSearchCriteria(
                organizationId,
                integrationObjectId,
                testingTemplateIds,
                testRunIds,
                recordingRequestIds,
                recordingStatuses,
                testRunIdNull
        );
    }
}
