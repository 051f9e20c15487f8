/*
 * Progress and outcome of one creation request, stored in a Hazelcast map. The background task
 * adds to the final lists in place and stores the whole object again after each step. A reader
 * sees a copy as of the last put.
 */
package com.garravan.irt.devops.transport.creationprocess.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of an asynchronous transport creation, kept in the "createTransportResultMap".
 */
@Getter
@Setter
@ToString
public class CreateTransportResult implements Serializable {

    private final String requestId;

    private final String organizationId;

    private boolean finished;

    private final List<String> createdTransportIds = new ArrayList<>();

    private final List<String> errorMessages = new ArrayList<>();

    public CreateTransportResult(String requestId, String organizationId) {
        this.requestId = requestId;
        this.organizationId = organizationId;
    }
}
