/*
 * Holds the filters for a recording request search within one organization. These are an
 * integration object id and id list; testing template, test run and recording request id lists;
 * recording statuses; and a flag for requests without a test run. It is built from either
 * constructor plus setters, and copyRecordingRequestSearchCriteria clones every field onto a new
 * instance.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.RecordingStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RecordingRequestSearchCriteria extends AbstractEntitySearchCriteria {

    private String integrationObjectId;
    private List<String> testingTemplateIds;
    private List<String> testRunIds;
    private List<String> recordingRequestIds;
    private List<RecordingStatus> recordingStatuses;
    /**
     * Primitive, so it is false unless set.
     */
    private boolean testRunIdNull;
    private List<String> integrationObjectIds;

    public RecordingRequestSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Sets every field except integrationObjectIds, which stays null here and is filled only
     * through its setter.
     */
    public RecordingRequestSearchCriteria(
            String organizationId,
            String integrationObjectId,
            List<String> testingTemplateIds,
            List<String> testRunIds,
            List<String> recordingRequestIds,
            List<RecordingStatus> recordingStatuses,
            boolean testRunIdNull
    ) {
        super(organizationId);
        this.integrationObjectId = integrationObjectId;
        this.testingTemplateIds = testingTemplateIds;
        this.testRunIds = testRunIds;
        this.recordingRequestIds = recordingRequestIds;
        this.recordingStatuses = recordingStatuses;
        this.testRunIdNull = testRunIdNull;
    }

    /**
     * Shallow copy: lists and dates are shared with the original, so callers replace a list
     * on the copy through its setter rather than changing it in place.
     */
    public static RecordingRequestSearchCriteria copyRecordingRequestSearchCriteria(RecordingRequestSearchCriteria oldRecordingRequestSearchCriteria) {
        // Starts from the one-argument constructor and copies all seven fields through setters,
        // including integrationObjectIds, which the full constructor does not take. A field added
        // to the class needs a line here, or the copy leaves it at its default.
        RecordingRequestSearchCriteria newRecordingRequestSearchCriteria = new RecordingRequestSearchCriteria(oldRecordingRequestSearchCriteria.getOrganizationId());
        newRecordingRequestSearchCriteria.setIntegrationObjectId(oldRecordingRequestSearchCriteria.getIntegrationObjectId());
        newRecordingRequestSearchCriteria.setTestingTemplateIds(oldRecordingRequestSearchCriteria.getTestingTemplateIds());
        newRecordingRequestSearchCriteria.setTestRunIds(oldRecordingRequestSearchCriteria.getTestRunIds());
        newRecordingRequestSearchCriteria.setRecordingRequestIds(oldRecordingRequestSearchCriteria.getRecordingRequestIds());
        newRecordingRequestSearchCriteria.setRecordingStatuses(oldRecordingRequestSearchCriteria.getRecordingStatuses());
        newRecordingRequestSearchCriteria.setTestRunIdNull(oldRecordingRequestSearchCriteria.isTestRunIdNull());
        newRecordingRequestSearchCriteria.setIntegrationObjectIds(oldRecordingRequestSearchCriteria.getIntegrationObjectIds());
        return newRecordingRequestSearchCriteria;
    }
}
