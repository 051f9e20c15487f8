/*
 * Ties a recording request to the shared entity polling state: it passes the RECORDING_REQUEST
 * type and the request's creation date to the parent and exposes the request as the owner entity
 * whose id updateIntegrationPollingRequest matches.
 */
package com.garravan.irt.testing.polling.model;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.EntityType;

import java.io.Serializable;

import lombok.Getter;

/**
 * Polling state of one recording request.
 */
@Getter
public class RecordingRequestPollingRequest extends AbstractEntityPollingRequest implements Serializable {

    private final RecordingRequest recordingRequest;

    public RecordingRequestPollingRequest(String ownerGlobalPoolingRequestId, RecordingRequest recordingRequest) {
        // recordingRequest must not be null, because its creation date is read before the field is
        // set.
        super(ownerGlobalPoolingRequestId, EntityType.RECORDING_REQUEST, recordingRequest.getCreationDate());
        this.recordingRequest = recordingRequest;
    }

    @Override
    public AbstractEntity getOwnerEntity() {
        return recordingRequest;
    }

    public String getEntityId() {
        return recordingRequest.getId();
    }
}
