/*
 * Pairs one recording request with the integration objects to record for it. The recording service
 * sends one web-service request per object, copying this request's message count and id into each.
 */
package com.garravan.irt.testing.testcase.recording.dto;

import com.garravan.commons.Utils;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
public class StartRecordingRequestEntryItem {

    private RecordingRequest recordingRequest;
    private List<IntegrationObject> integrationObjectsToRecord;

    public StartRecordingRequestEntryItem(RecordingRequest recordingRequest) {
        this.recordingRequest = recordingRequest;
    }

    /**
     * Lazily creates the list, so the service's loop over it sees an empty list instead of null
     * when nothing was added.
     */
    public List<IntegrationObject> getIntegrationObjectsToRecord() {
        if (integrationObjectsToRecord == null) {
            integrationObjectsToRecord = new LinkedList<>();
        }
        return integrationObjectsToRecord;
    }

    @Override
    public String toString() {
        // Prints only the request id and the ids of the objects, not the full entities.
        return "StartRecordingRequestEntryItem{" +
                "recordingRequestId=" + recordingRequest.getId() +
                ", integrationObjectsToRecord=[" + Utils.getValuesList(integrationObjectsToRecord, AbstractEntity::getId) + "]" +
                '}';
    }
}
